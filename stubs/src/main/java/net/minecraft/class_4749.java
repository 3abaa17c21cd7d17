// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The multiplayer warning: Proceed opens the server list, Back goes back. */
public class class_4749 extends class_437 {
    private final class_437 parent;

    public class_4749(class_437 parent) {
        super(class_2561.method_43471("multiplayerWarning.header"));
        this.parent = parent;
    }

    protected class_4749() { this(null); }

    @Override
    protected void method_25426() {
        // There is no don't-show-again checkbox here; the game's Proceed can also save that
        // choice.
        fabricButtons().add(class_4185.method_46430(class_2561.method_43471("gui.proceed"),
            b -> field_22787.method_1507(new class_500(parent instanceof class_442 t ? t : null))).method_46434(field_22789 / 2 - 155, 100, 150, 20).method_46431());
        fabricButtons().add(class_4185.method_46430(class_2561.method_43471("gui.back"), b -> field_22787.method_1507(parent))
            .method_46434(field_22789 / 2 + 5, 100, 150, 20).method_46431());
    }
}
