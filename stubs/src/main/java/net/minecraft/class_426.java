// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The language screen; closing it goes back to the screen that opened it. */
public class class_426 extends class_437 {
    private final class_437 parent;

    public class_426(class_437 parent, class_315 a1, class_1076 a2) { this.parent = parent; }
    protected class_426() { this(null, null, null); }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
