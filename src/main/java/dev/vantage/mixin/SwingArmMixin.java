package dev.vantage.mixin;

import dev.vantage.module.cosmetic.SwingAnimation;

import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla arm swing transform with the active {@link SwingAnimation} for the arms it applies to.
 * Other arms keep vanilla's swing.
 */
@Mixin(class_759.class)
public class SwingArmMixin {

    /**
     * The descriptor pins the overload taking a float, a pose stack, an int and an arm.
     */
    @Inject(method = "method_65816(FLnet/minecraft/class_4587;ILnet/minecraft/class_1306;)V", at = @At("HEAD"), cancellable = true)
    private void vantage$swing(float progress, class_4587 pose, int side, class_1306 arm, CallbackInfo ci) {
        var s = SwingAnimation.active();
        // No active animation, or one that does not apply to this arm, leaves vanilla's swing
        // untouched.
        if (s == null || !s.applies(arm)) return;
        // Fully take over this arm's swing: apply ours and skip vanilla's transform.
        s.swing(progress, pose, side, arm);
        ci.cancel();
    }
}
