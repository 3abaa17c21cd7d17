package dev.vantage.mixin;

import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks motion blur into the end of hand rendering.
 */
@Mixin(value = class_757.class, priority = 1100)
public class GameRendererMotionBlurMixin {

    /** Notifies MotionBlur once the hands have been rendered. */
    @Inject(method = "method_3172(FZLorg/joml/Matrix4f;)V", at = @At("TAIL"))
    private void vantage$blurHands(float partialTicks, boolean sleeping, Matrix4f projection, CallbackInfo ci) {
        // Like HandAura, this runs only when hand rendering reaches its end. An early return or a
        // cancelled hand render skips it.
        dev.vantage.module.cosmetic.MotionBlur.afterHands();
    }
}
