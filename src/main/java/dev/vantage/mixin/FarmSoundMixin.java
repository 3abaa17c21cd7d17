/*
 * Checks each sound's identifier against FarmOptimizer.muteSound before the sound manager plays
 * it. Muted sounds are short-circuited with a fixed result value, and the play method never runs.
 */
package dev.vantage.mixin;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stops sounds from playing when the farm optimizer mutes them. */
@Mixin(class_1144.class)
public class FarmSoundMixin {

    @Inject(method = "method_4873", at = @At("HEAD"), cancellable = true)
    private void vantage$spam(class_1113 sound, CallbackInfoReturnable<class_1140.class_11518> cir) {
        if (dev.vantage.module.donut.FarmOptimizer.muteSound(sound.method_4775())) {
            // field_60956 is handed back as the play result, so the caller still receives a result
            // even though the play method was cut off at its head.
            cir.setReturnValue(class_1140.class_11518.field_60956);
        }
    }
}
