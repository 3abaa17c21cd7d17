package dev.vantage.mixin;

import dev.vantage.module.render.NoRender;

import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the boss bars outright when NoRender asks for it. */
@Mixin(class_337.class)
public class BossHealthOverlayMixin {
    @Inject(method = "method_1796", at = @At("HEAD"), cancellable = true)
    private void vantage$boss(CallbackInfo ci) {
        if (NoRender.hide(NoRender.BOSS_BAR)) ci.cancel();
    }
}
