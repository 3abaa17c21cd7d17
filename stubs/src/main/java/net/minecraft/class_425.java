// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The loading overlay. */
public class class_425 extends class_4071 {
    public class_4011 field_17767;
    public long field_17771, field_18220;
    public class_310 field_18217;
    public boolean field_18219;
}
