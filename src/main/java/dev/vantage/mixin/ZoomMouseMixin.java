package dev.vantage.mixin;

import dev.vantage.module.cosmetic.Zoom;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lowers mouse sensitivity while zoomed by scaling the accumulated cursor deltas, and lets zoom take the scroll
 * wheel when no screen is open.
 */
@Mixin(class_312.class)
public class ZoomMouseMixin {

    @Shadow private double field_1789;
    @Shadow private double field_1787;

    /**
     * Both accumulators are scaled by the same factor. For example, 0.25 turns a delta of 40 into
     * 10.
     */
    @Inject(method = "method_1606(D)V", at = @At("HEAD"))
    private void vantage$slow(double delta, CallbackInfo ci) {
        // We scale the accumulated delta before it turns the camera.
        var z = Zoom.active();
        if (z == null) return;
        double s = z.sensitivity();
        // A factor of exactly 1.0 leaves the fields untouched.
        if (s != 1.0) {
            field_1789 *= s;
            field_1787 *= s;
        }
    }

    @Inject(method = "method_1598(JDD)V", at = @At("HEAD"), cancellable = true)
    private void vantage$wheel(long window, double x, double y, CallbackInfo ci) {
        // Only with no screen open, so scrolling in a gui stays vanilla; the wheel is swallowed only if zoom used it.
        var z = Zoom.active();
        if (z == null || class_310.method_1551().field_1755 != null) return;
        // Only the vertical scroll value goes to zoom; the horizontal one is ignored.
        if (z.wheel(y)) ci.cancel();
    }
}
