package dev.vantage.mixin;

import dev.vantage.module.cosmetic.SwingAnimation;

import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Changes how fast the local player swings, not what the swing looks like: the swing duration is passed through
 * the active {@link SwingAnimation}.
 */
@Mixin(class_1309.class)
public class SwingTempoMixin {

    @Inject(method = "method_6028()I", at = @At("RETURN"), cancellable = true)
    private void vantage$tempo(CallbackInfoReturnable<Integer> cir) {
        // Only the local player's swing duration changes; every other living entity keeps
        // vanilla's. With no local player, this check always returns.
        if ((Object) this != class_310.method_1551().field_1724) return;
        var s = SwingAnimation.active();
        // At RETURN, ticks receives vanilla's computed duration as its input.
        if (s != null) cir.setReturnValue(s.ticks(cir.getReturnValue()));
    }
}
