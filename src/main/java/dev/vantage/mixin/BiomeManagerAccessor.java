package dev.vantage.mixin;

import net.minecraft.class_4543;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the zoom seed a BiomeManager keeps private.
 */
@Mixin(class_4543.class)
public interface BiomeManagerAccessor {
    @Accessor("field_20641") long vantage$biomeZoomSeed();
}
