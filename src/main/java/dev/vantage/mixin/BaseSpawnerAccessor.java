package dev.vantage.mixin;

import net.minecraft.class_1917;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the spawner's delay counter.
 */
@Mixin(class_1917.class)
public interface BaseSpawnerAccessor {
    @Accessor("field_9154") int vantage$spawnDelay();
}
