package dev.vantage.mixin;

import dev.vantage.module.render.NoRender;

import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides rain and snow when {@link NoRender} hides weather, with a single HEAD cancel of the weather draw.
 */
@Mixin(class_9976.class)
public class WeatherEffectRendererMixin {

    // Cancel at the head so the weather simply isn't drawn, without affecting any other render pass.
    @Inject(method = "method_62320", at = @At("HEAD"), cancellable = true)
    private void vantage$weather(CallbackInfo ci) {
        // When NoRender.hide(WEATHER) is true, the whole weather draw is skipped for this call, rain
        // and snow alike.
        if (NoRender.hide(NoRender.WEATHER)) ci.cancel();
    }
}
