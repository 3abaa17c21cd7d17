// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Texts the screens share. */
public class class_5244 {
    public static class_2561 field_24335 = class_2561.method_43471("gui.cancel");
    /** The pause menu's leave button: back to the title from a local world, else disconnect. */
    public static class_2561 method_71951(boolean local) { return class_2561.method_43471(local ? "menu.returnToMenu" : "menu.disconnect"); }
}
