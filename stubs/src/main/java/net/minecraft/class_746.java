// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The client's own player. */
public class class_746 extends class_742 {
    public final class_634 field_3944;

    public class_746(class_638 world, GameProfile profile, class_634 network) {
        super(world, profile);
        field_3944 = network;
    }

    /**
     * Null here; the game returns the player's stat handler.
     */
    public class_3469 method_3143() { return null; }
}
