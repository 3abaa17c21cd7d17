// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_407 extends class_437 {
    public static void method_61033(class_437 a0, java.net.URI a1) {}
}
