// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public interface class_4597 {
    default class_4588 method_73477(class_1921 a0) { return null; }
    public static class class_4598 implements class_4597 {
        public void method_22993() {}
        public void method_22994(class_1921 a0) {}
    }

}
