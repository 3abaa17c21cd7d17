package dev.vantage.mixin;

import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels hurt-camera tilt and adjusts targeting and hand rendering for freecam. */
@Mixin(class_757.class)
public class GameRendererMixin {

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void vantage$hurtCam(CallbackInfo ci) {
        // Cancelling at the head drops the hurt tilt for the whole frame while NoRender's HURT_CAM flag is
        // set.
        if (dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.HURT_CAM)) ci.cancel();
    }

    /** While freecam is active, clears the targeted entity and points the hit result at the player's own block. */
    @Inject(method = "method_3190", at = @At("TAIL"))
    private void vantage$noTarget(float partial, CallbackInfo ci) {
        if (dev.vantage.module.render.Freecam.active() == null) return;
        class_310 mc = class_310.method_1551();
        // Runs at the tail, so it overrides whatever vanilla picked this frame. The hit result is
        // rebuilt on the player's own block, facing field_11036.
        mc.field_1692 = null;
        mc.field_1765 = class_3965.method_17778(mc.field_1724.method_73189(), class_2350.field_11036,
                mc.field_1724.method_24515());
    }

    /**
     * Skips first-person hand rendering while freecam's hide-hand option is on.
     */
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void vantage$hand(CallbackInfo ci) {
        dev.vantage.module.render.Freecam f = dev.vantage.module.render.Freecam.active();
        if (f != null && f.hideHand.on()) ci.cancel();
    }
}
