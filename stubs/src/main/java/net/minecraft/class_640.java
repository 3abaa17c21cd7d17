// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A tab-list entry. */
public class class_640 {
    private final GameProfile profile;
    /**
     * Never changed here; the game updates these from packets.
     */
    private class_1934 mode = class_1934.field_9215;
    private int latency;

    public class_640(GameProfile profile) { this.profile = profile; }

    public GameProfile method_2966() { return profile; }

    public class_1934 method_2958() { return mode; }

    public int method_2959() { return latency; }
}
