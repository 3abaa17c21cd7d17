/*
 * The order of the two modules matters, because Zoom works on the value CustomFov has already
 * produced. For example, if CustomFov turns a vanilla 70 into 90, Zoom then starts from 90, not
 * 70.
 */
package dev.vantage.mixin;

import dev.vantage.module.cosmetic.CustomFov;
import dev.vantage.module.cosmetic.Zoom;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies {@link CustomFov} and then {@link Zoom} to the computed field of view. Calls with
 * {@code applyEffects=false} are left untouched.
 */
@Mixin(class_757.class)
public class FovMixin {

    @Inject(method = "method_3196(Lnet/minecraft/class_4184;FZ)F", at = @At("RETURN"), cancellable = true)
    private void vantage$fov(class_4184 camera, float tick, boolean applyEffects, CallbackInfoReturnable<Float> cir) {
        if (!applyEffects) return;
        float fov = cir.getReturnValue();
        // A null from active() leaves fov as it is, so either module can be absent without
        // affecting the other.
        CustomFov custom = CustomFov.active();
        if (custom != null) fov = custom.apply(fov);
        Zoom zoom = Zoom.active();
        if (zoom != null) fov = zoom.apply(fov);
        // The value is always written back; when neither module is active, it is simply the
        // vanilla value.
        cir.setReturnValue(fov);
    }
}
