/*
 * Each screen overlay method is cancelled at HEAD when NoRender hides its toggle; with the toggle
 * off the handler does nothing and vanilla draws.
 */
package dev.vantage.mixin;

import dev.vantage.module.render.NoRender;

import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the burning/wall/water/totem screen overlays based on the {@link NoRender} toggles. */
@Mixin(class_4603.class)
public class ScreenEffectRendererMixin {
    /**
     * Three of the targets are static, so their handlers must be static as well.
     */
    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true)
    private static void vantage$fire(CallbackInfo ci) {
        if (NoRender.hide(NoRender.FIRE)) ci.cancel();
    }

    @Inject(method = "method_23069", at = @At("HEAD"), cancellable = true)
    private static void vantage$water(CallbackInfo ci) {
        if (NoRender.hide(NoRender.WATER)) ci.cancel();
    }

    @Inject(method = "method_23068", at = @At("HEAD"), cancellable = true)
    private static void vantage$inWall(CallbackInfo ci) {
        if (NoRender.hide(NoRender.IN_WALL)) ci.cancel();
    }

    /**
     * The totem target is an instance method, so this handler is not static, unlike the other
     * three.
     */
    @Inject(method = "method_70939", at = @At("HEAD"), cancellable = true)
    private void vantage$totem(CallbackInfo ci) {
        if (NoRender.hide(NoRender.TOTEM)) ci.cancel();
    }
}
