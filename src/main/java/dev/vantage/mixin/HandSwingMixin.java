/*
 * Post-processes the living-entity swing duration getter. For the local player only, the vanilla
 * tick count is passed through HandView.swingTicks, and that result is returned instead.
 */
package dev.vantage.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the hand view module change the local player's hand swing duration.
 */
@Mixin(class_1309.class)
public class HandSwingMixin {

    @Inject(method = "method_6028", at = @At("RETURN"), cancellable = true)
    private void vantage$swing(CallbackInfoReturnable<Integer> cir) {
        // This is an identity check against the client's player. Other entities keep the vanilla
        // duration, and so does any call while the player field is null.
        if ((Object) this == class_310.method_1551().field_1724)
            cir.setReturnValue(dev.vantage.module.render.HandView.swingTicks(cir.getReturnValue()));
    }
}
