// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Block behaviour shared by blocks and their states. */
public abstract class class_4970 {
    public abstract static class class_4971 {
        protected final class_2248 block;
        protected final Map<class_2769<?>, Comparable<?>> props;

        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> props) {
            this.block = block;
            this.props = props;
        }

        public class_2248 method_26204() { return block; }

        public boolean method_27852(class_2248 b) { return block == b; }

        public boolean method_26215() { return block.air; }

        public boolean method_26164(class_6862<class_2248> tag) { return tag.contains(class_7923.field_41175.method_10221(block)); }

        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T method_11654(class_2769<T> p) {
            Comparable<?> v = props.get(p);
            // A property the state lacks yields that property's first value here; the game throws
            // instead.
            return v != null ? (T) v : p.values().get(0);
        }

        public boolean method_28498(class_2769<?> p) { return props.containsKey(p); }

        /** Host side: this state with one property changed. */
        public <T extends Comparable<T>> class_2680 with(class_2769<T> p, T value) {
            Map<class_2769<?>, Comparable<?>> m = new HashMap<>(props);
            m.put(p, value);
            return new class_2680(block, m);
        }

        public boolean method_26225() { return !block.air && !block.fluid; }

        public boolean method_26216() { return method_26225(); }

        public boolean method_51366() { return method_26225(); }

        public boolean method_45474() { return block.air || block.fluid; }

        public int method_26193() { return method_26225() ? 15 : 0; }

        public int method_26213() { return block.luminance; }

        public boolean method_31709() { return block.blockEntity; }

        public float method_26214(class_1922 world, class_2338 pos) { return block.hardness; }

        public float method_26210(class_1922 world, class_2338 pos) { return method_26225() ? 0.2f : 1f; }

        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) { return method_26225(); }

        public class_3610 method_26227() { return block.fluid ? class_3610.of(method_11654(class_2741.LEVEL)) : class_3610.EMPTY; }

        public class_2464 method_26217() { return block.air ? class_2464.field_11455 : class_2464.field_11458; }

        /**
         * Whether the block is air is the only thing that chooses the value here; the game gives
         * each block its own.
         */
        public class_265 method_26218(class_1922 world, class_2338 pos) { return block.air ? class_265.EMPTY : class_265.FULL; }

        public class_265 method_26220(class_1922 world, class_2338 pos) { return method_26218(world, pos); }

        public class_3620 method_26205(class_1922 world, class_2338 pos) { return class_3620.NONE; }

        /**
         * States compare by block and properties here because with() builds new ones; the game
         * keeps one shared instance for each combination.
         */
        @Override
        public boolean equals(Object o) { return o instanceof class_4971 s && s.block == block && s.props.equals(props); }

        @Override
        public int hashCode() { return block.hashCode() * 31 + props.hashCode(); }

        @Override
        public String toString() { return "Block{" + class_7923.field_41175.method_10221(block) + "}" + (props.isEmpty() ? "" : props); }
    }
}
