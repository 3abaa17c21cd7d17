// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The integrated (singleplayer) server. */
public abstract class class_1132 extends net.minecraft.server.MinecraftServer {
    public abstract int method_3788();

    public abstract boolean method_3860();
}
