// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The create-world screen. */
public class class_525 extends class_437 {
    /** Opens the creator. */
    public static void method_31130(class_310 client, Runnable onClose) { client.method_1507(new class_525()); }
}
