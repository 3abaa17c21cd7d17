/*
 * Intercepts particle creation at its head. When FarmOptimizer.hidesParticle accepts the particle
 * parameters, the spawn is cancelled and the shared static counter FarmOptimizer.particlesSkipped
 * goes up by one. Other particles are created as usual.
 */
package dev.vantage.mixin;

import net.minecraft.class_2394;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips spawning particles the farm optimizer hides, counting each skipped particle.
 */
@Mixin(class_702.class)
public class FarmParticleMixin {

    @Inject(method = "method_3056", at = @At("HEAD"), cancellable = true)
    private void vantage$explosion(class_2394 parameters, double x, double y, double z, double xSpeed, double ySpeed,
                                  double zSpeed, CallbackInfoReturnable<class_703> cir) {
        if (dev.vantage.module.donut.FarmOptimizer.hidesParticle(parameters)) {
            // Counted before cancelling, so every skipped spawn is included even though no
            // particle ever exists.
            dev.vantage.module.donut.FarmOptimizer.particlesSkipped++;
            // Returning null as the created particle cancels the method before any particle object
            // is made.
            cir.setReturnValue(null);
        }
    }
}
