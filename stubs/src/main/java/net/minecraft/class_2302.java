// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2302 extends class_2248 {
    public static final class_2758 field_10835 = class_2758.of("age", 0, 7);

    public class_2302(String id) { super(id); }

    public int method_9829(class_2680 state) { return state.method_11654(field_10835); }

    public boolean method_9825(class_2680 state) { return method_9829(state) >= method_9827(); }

    public int method_9827() { return 7; }
}
