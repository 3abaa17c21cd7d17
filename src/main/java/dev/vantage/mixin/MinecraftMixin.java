/*
 * Blocks four client actions while Freecam is active by cancelling their entry points at HEAD, and
 * drains two key bindings' pending presses each time method_1508 runs. Each hook checks
 * Freecam.active() on its own, so the block lifts as soon as it returns null.
 */
package dev.vantage.mixin;

import dev.vantage.module.render.Freecam;

import net.minecraft.class_310;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public class MinecraftMixin {
    /**
     * The target returns a boolean, so setReturnValue(false) both cancels it and makes it report
     * that nothing was done.
     */
    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void vantage$attack(CallbackInfoReturnable<Boolean> ci) {
        // No attacking, mining, using or picking while Freecam is active.
        if (Freecam.active() != null) ci.setReturnValue(false);
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void vantage$mine(boolean down, CallbackInfo ci) {
        if (Freecam.active() != null) ci.cancel();
    }

    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void vantage$use(CallbackInfo ci) {
        if (Freecam.active() != null) ci.cancel();
    }

    @Inject(method = "method_1511", at = @At("HEAD"), cancellable = true)
    private void vantage$pick(CallbackInfo ci) {
        if (Freecam.active() != null) ci.cancel();
    }

    /** Consumes the pending presses of these two keys while Freecam is active. */
    @Inject(method = "method_1508", at = @At("HEAD"))
    private void vantage$keys(CallbackInfo ci) {
        if (Freecam.active() == null) return;
        class_315 o = ((class_310) (Object) this).field_1690;
        // Each true result from method_1436 removes one pending press; looping until false leaves
        // none pending, whatever number had queued up.
        while (o.field_1869.method_1436()) { }
        while (o.field_1831.method_1436()) { }
    }
}
