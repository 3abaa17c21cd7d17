/*
 * Replaces the vanilla reload overlay's drawing with VantageLoading.render, feeding it the
 * shadowed client, reload progress, flag and two timestamps. The vanilla draw is cancelled only
 * when that call returns normally. When it reports done, the overlay is handed off through the
 * client.
 */
package dev.vantage.mixin;

import dev.vantage.core.log.Log;
import dev.vantage.gui.VantageLoading;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the Vantage loading screen in place of the vanilla reload overlay. When off, or when drawing
 * it fails, the vanilla overlay is untouched.
 */
@Mixin(class_425.class)
public abstract class LoadingOverlayMixin {
    /**
     * The client instance; VantageLoading draws with it and it is also the target of the hand-off
     * once loading is done.
     */
    @Shadow @Final private class_310 field_18217;
    @Shadow @Final private class_4011 field_17767;
    @Shadow @Final private boolean field_18219;
    @Shadow private long field_17771;
    @Shadow private long field_18220;

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
    private void vantage$render(class_332 g, int mx, int my, float delta, CallbackInfo ci) {
        if (!VantageLoading.enabled()) return;

        // A time of -1 means not yet stamped; once the flag is set it is stamped with method_658
        // on the first such frame, so later frames pass a fixed time.
        if (field_18219 && field_18220 == -1L) {
            field_18220 = class_156.method_658();
        }

        boolean done;
        // Any Throwable, including errors, is caught and the method returns without cancelling, so
        // vanilla draws that frame. The log key keeps the trace to a single report.
        try {
            done = VantageLoading.render(g, field_18217,
                    field_17767.method_18229(), field_18219, field_18220, field_17771, delta);
        } catch (Throwable t) {
            Log.core("loading").once("render-failed", t,
                    () -> "Loading screen failed, vanilla one instead (every later frame is only counted)");
            return;
        }

        // Reached only after render returned normally, so vanilla's drawing is skipped for this
        // frame.
        ci.cancel();
        if (done) {
            // Only a completed render leads here; null is passed to method_18502 on the client.
            field_18217.method_18502(null);
        }
    }
}
