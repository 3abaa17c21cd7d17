/*
 * Makes the mob effect fog environment report false when NoRender hides blindness, cancelling the
 * vanilla check.
 */
package dev.vantage.mixin;

import dev.vantage.module.render.NoRender;

import net.minecraft.class_7286;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7286.class)
public class MobEffectFogEnvironmentMixin {
    /** Keeps the mob effect fog from applying when {@link NoRender} hides it. */
    @Inject(method = "method_42593", at = @At("HEAD"), cancellable = true)
    private void vantage$blind(CallbackInfoReturnable<Boolean> cir) {
        // The returned false replaces vanilla's result, whatever the player's effects are.
        if (NoRender.hide(NoRender.BLINDNESS)) cir.setReturnValue(false);
    }
}
