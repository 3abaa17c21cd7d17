// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Hands out a vertex consumer per render layer. */
public interface class_4597 {
    class_4588 method_73477(class_1921 layer);

    class class_4598 implements class_4597 {
        private int vertices;

        @Override
        public class_4588 method_73477(class_1921 layer) { return (x, y, z) -> { vertices++; return null; }; }

        /**
         * This draws nothing here; the game flushes the buffered vertices.
         */
        public void method_22993() {}

        public void method_22994(class_1921 layer) {}

        public int vertices() { return vertices; }
    }
}
