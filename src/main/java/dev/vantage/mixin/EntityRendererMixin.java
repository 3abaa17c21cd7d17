package dev.vantage.mixin;

import dev.vantage.module.render.EntityEsp;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** ESP glow: a non-zero colour from EntityEsp becomes the render state's fully opaque outline colour;
 * zero leaves vanilla's value untouched. */
@Mixin(class_897.class)
public class EntityRendererMixin {
    @Inject(method = "method_62354", at = @At("TAIL"))
    private void vantage$glow(class_1297 entity, class_10017 state, float partial, CallbackInfo ci) {
        int c = EntityEsp.glowColor(entity);
        if (c != 0) state.field_61821 = 0xFF000000 | c;
    }
}
