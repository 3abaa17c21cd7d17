// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The title screen. */
public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Minecraft")); }

    public class_442(boolean fade) { this(); }
}
