package dev.vantage.mixin;

import dev.vantage.module.render.Freecam;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseHandlerMixin {
    /**
     * While Freecam is active and no screen is open, the scroll wheel goes to Freecam instead of the
     * game.
     */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void vantage$speed(long window, double x, double y, CallbackInfo ci) {
        Freecam f = Freecam.active();
        // With a screen open, scrolling goes to vanilla as usual.
        if (f == null || class_310.method_1551().field_1755 != null) return;
        // Only vertical scroll reaches Freecam. A purely horizontal scroll (y == 0) is still
        // swallowed.
        if (y != 0) f.scroll(y);
        ci.cancel();
    }
}
