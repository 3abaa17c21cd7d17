// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public final class class_2806 {
    public static final class_2806 field_12803 = new class_2806();
}
