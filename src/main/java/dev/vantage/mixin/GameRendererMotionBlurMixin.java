package dev.vantage.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks motion blur into the world render: the camera and matrices once they are set, the world
 * before the hands are drawn, and the end of hand rendering.
 */
@Mixin(value = class_757.class, priority = 1100)
public class GameRendererMotionBlurMixin {

    /** Records this frame's camera, view and projection as the world render receives them. */
    @Inject(method = "method_3188", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_22710"))
    private void vantage$blurCapture(CallbackInfo ci, @Local(ordinal = 1) Matrix4f view, @Local(ordinal = 0) Matrix4f projection) {
        dev.vantage.module.cosmetic.MotionBlur.capture(((class_757) (Object) this).method_19418(), view, projection);
    }

    /** Blurs the finished world before the hands are drawn (or keeps its depth for afterHands). */
    @Inject(method = "method_3188", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_3172(FZLorg/joml/Matrix4f;)V"))
    private void vantage$blurWorld(CallbackInfo ci) {
        dev.vantage.module.cosmetic.MotionBlur.afterWorld();
    }

    /** Notifies MotionBlur once the hands have been rendered. */
    @Inject(method = "method_3172(FZLorg/joml/Matrix4f;)V", at = @At("TAIL"))
    private void vantage$blurHands(float partialTicks, boolean sleeping, Matrix4f projection, CallbackInfo ci) {
        // Like HandAura, this runs only when hand rendering reaches its end. An early return or a
        // cancelled hand render skips it.
        dev.vantage.module.cosmetic.MotionBlur.afterHands();
    }
}
