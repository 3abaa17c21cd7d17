package dev.vantage.mixin;

import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the texture held by the overlay texture. */
@Mixin(class_4608.class)
public interface OverlayTextureAccessor {
    /**
     * Getter only. It returns the field's own reference.
     */
    @Accessor("field_21013") class_1043 vantage$texture();
}
