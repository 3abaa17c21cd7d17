// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The extra data a block keeps at one position. */
public class class_2586 {
    private final class_2591<?> type;
    private final class_2338 pos;
    private final class_2680 state;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.pos = pos;
        this.state = state;
    }

    public class_2591<?> method_11017() { return type; }

    public class_2338 method_11016() { return pos; }

    public class_2680 method_11010() { return state; }
}
