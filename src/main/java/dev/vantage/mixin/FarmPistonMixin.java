/*
 * Cancels the piston renderer's draw call while FarmOptimizer.hidesPistonMotion() is true, and
 * increments FarmOptimizer.pistonsSkipped once per cancelled draw. The check takes no arguments,
 * so it hides all pistons at once rather than choosing individual ones.
 */
package dev.vantage.mixin;

import net.minecraft.class_11659;
import net.minecraft.class_11968;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_835;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the piston renderer while the farm optimizer hides piston motion, counting each skip.
 */
@Mixin(class_835.class)
public class FarmPistonMixin {

    @Inject(method = "method_3576", at = @At("HEAD"), cancellable = true)
    private void vantage$skip(class_11968 state, class_4587 poseStack, class_11659 bufferSource,
                             class_12075 cameraRenderState, CallbackInfo ci) {
        if (dev.vantage.module.donut.FarmOptimizer.hidesPistonMotion()) {
            dev.vantage.module.donut.FarmOptimizer.pistonsSkipped++;
            // Cancelling at the head means nothing from this renderer call is drawn for this
            // frame.
            ci.cancel();
        }
    }
}
