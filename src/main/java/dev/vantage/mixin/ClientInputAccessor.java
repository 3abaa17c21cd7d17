package dev.vantage.mixin;

import net.minecraft.class_241;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Writes the input's private movement vector, so a vector set from elsewhere lands on the field the
 * input itself uses.
 */
@Mixin(class_744.class)
public interface ClientInputAccessor {
    @Accessor("field_55868") void vantage$setMoveVector(class_241 moveVector);
}
