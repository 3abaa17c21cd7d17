// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A spawner's logic; a fresh one waits the 20 ticks the game starts it with. */
public class class_1917 implements dev.vantage.mixin.BaseSpawnerAccessor {
    public int field_9154 = 20;

    /** What the mod's accessor mixin adds to this class in the woven game. */
    @Override
    public int vantage$spawnDelay() { return field_9154; }
}
