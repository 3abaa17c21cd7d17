package dev.vantage.mixin;

import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Removes vanilla GUI overlays for no-render and optional crosshair replacement. */
@Mixin(class_329.class)
public class GuiMixin {

    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true)
    private void vantage$crosshair(CallbackInfo ci) {
        // Cancelled only while Crosshair replaces the vanilla one, so at most one crosshair is
        // drawn.
        if (dev.vantage.module.cosmetic.Crosshair.replacesVanilla()) ci.cancel();
    }

    /** Removes the dark screen-edge vignette overlay. */
    @Inject(method = "method_1735", at = @At("HEAD"), cancellable = true)
    private void vantage$vignette(CallbackInfo ci) {
        // Each overlay is cancelled at its own head, so hiding one leaves the others alone, apart
        // from the shared PORTAL flag.
        if (dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.VIGNETTE)) ci.cancel();
    }

    /** Hides the purple portal distortion. */
    @Inject(method = "method_1746", at = @At("HEAD"), cancellable = true)
    private void vantage$portal(CallbackInfo ci) {
        // Portal distortion and nausea share NoRender's PORTAL flag, so they can only be hidden together.
        if (dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.PORTAL)) ci.cancel();
    }

    /** Hides the confusion/nausea overlay rendered directly by the in-game HUD. */
    @Inject(method = "method_61980", at = @At("HEAD"), cancellable = true)
    private void vantage$nausea(CallbackInfo ci) {
        if (dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.PORTAL)) ci.cancel();
    }

    /** Removes the pumpkin head overlay. */
    @Inject(method = "method_31977", at = @At("HEAD"), cancellable = true)
    private void vantage$pumpkin(CallbackInfo ci) {
        if (dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.PUMPKIN)) ci.cancel();
    }

    /** Hides the server scoreboard sidebar. */
    @Inject(method = "method_55803", at = @At("HEAD"), cancellable = true)
    private void vantage$scoreboard(CallbackInfo ci) {
        if (dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.SCOREBOARD)) ci.cancel();
    }
}
