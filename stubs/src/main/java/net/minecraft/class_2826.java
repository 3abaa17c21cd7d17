// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A 16-block cube of block states. */
public class class_2826 {
    private final class_2841<class_2680> states;

    public class_2826() { this(new class_2841<>(class_2246.field_10124.method_9564())); }

    private class_2826(class_2841<class_2680> states) { this.states = states; }

    public class_2680 method_12254(int x, int y, int z) { return states.get(x, y, z); }

    /** Host side: sets one block. */
    public void set(int x, int y, int z, class_2680 s) { states.set(x, y, z, s); }

    public class_2841<class_2680> method_12265() { return states; }

    public boolean method_38292() { return !states.holds(s -> !s.method_26215()); }

    public class_2826 method_61771() { return new class_2826(states.copy()); }
}
