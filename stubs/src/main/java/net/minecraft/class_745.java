// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Another player seen by the client. */
public class class_745 extends class_742 {
    public class_745(class_638 world, GameProfile profile) { super(world, profile); }
}
