// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The options screen; it remembers the screen it was opened over. */
public class class_429 extends class_437 implements dev.vantage.mixin.OptionsScreenAccessor {
    public class_437 field_2501;
    public class_429(class_437 parent, class_315 a1) { super(class_2561.method_43471("options.title")); field_2501 = parent; }
    protected class_429() {}

    /** What the mod's accessor mixin adds to this class in the woven game. */
    @Override
    public class_437 vantage$lastScreen() { return field_2501; }

    /** Done goes back to the screen it was opened over. */
    @Override
    public void method_25419() { field_22787.method_1507(field_2501); }
}
