// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A mouse click at GUI coordinates with its button. */
public record class_11909(double comp_4798, double comp_4799, int button) {
    public int method_74245() { return button; }
}
