// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The overlay texture: a 16x16 image whose top rows hold the hurt flash. */
public class class_4608 implements dev.vantage.mixin.OverlayTextureAccessor {
    /**
     * The image's pixels stay blank here; the game fills them when it builds the texture.
     */
    public class_1043 field_21013 = new class_1043(() -> "overlay", new class_1011(16, 16, false));
    public static int field_21444;

    /** What the mod's accessor mixin adds to this class in the woven game. */
    @Override
    public class_1043 vantage$texture() { return field_21013; }
}
