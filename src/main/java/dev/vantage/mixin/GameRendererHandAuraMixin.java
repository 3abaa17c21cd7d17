/*
 * Calls HandAura.frame() after each hand render. None of the render's arguments (partial ticks,
 * first-person flag or projection) are passed to it.
 */
package dev.vantage.mixin;

import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the HandAura frame update after the hand has been rendered. */
@Mixin(class_757.class)
public class GameRendererHandAuraMixin {

    @Inject(method = "method_3172(FZLorg/joml/Matrix4f;)V", at = @At("TAIL"))
    private void vantage$aura(float partialTicks, boolean firstPerson, Matrix4f projection, CallbackInfo ci) {
        // Because this runs at TAIL, it is not reached when another head injection cancels hand
        // rendering, such as freecam's hide-hand option.
        dev.vantage.module.cosmetic.HandAura.frame();
    }
}
