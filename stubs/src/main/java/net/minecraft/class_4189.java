// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The accessibility screen; closing it goes back to the screen that opened it. */
public class class_4189 extends class_437 {
    private final class_437 parent;

    public class_4189(class_437 parent, class_315 a1) { this.parent = parent; }
    protected class_4189() { this(null, null); }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
