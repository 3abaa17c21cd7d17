// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The pause menu; with showMenu false it is only the "paused" overlay. */
public class class_433 extends class_437 {
    private boolean showMenu;
    /**
     * No buttons are added here, unlike the game's pause menu.
     */
    public class_433(boolean showMenu) { super(class_2561.method_43471("menu.game")); this.showMenu = showMenu; }
    protected class_433() {}
    public boolean method_53558() { return showMenu; }
}
