// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) { super(world, profile); }

    /**
     * Null here; the game gives the skin textures.
     */
    public class_8685 method_52814() { return null; }
}
