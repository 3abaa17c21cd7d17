// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A loaded chunk of a world. */
public class class_2818 extends class_2791 {
    private final class_1937 world;

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos);
        this.world = world;
    }

    public class_1937 method_12200() { return world; }
}
