/*
 * Hooks the entity render dispatcher's per-entity visibility check, which takes the frustum and
 * camera position, so that entities FarmOptimizer.hides accepts are reported as not visible. All
 * other entities go on to the vanilla check.
 */
package dev.vantage.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells the render dispatcher not to render entities the farm optimizer hides.
 */
@Mixin(class_898.class)
public class FarmEntityMixin {

    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void vantage$hide(class_1297 entity, class_4604 frustum, double camX, double camY, double camZ,
                              CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at the head cancels the call, so the frustum test never runs for
        // a hidden entity.
        if (dev.vantage.module.donut.FarmOptimizer.hides(entity)) cir.setReturnValue(false);
    }
}
