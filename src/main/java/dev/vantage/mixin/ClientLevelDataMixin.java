package dev.vantage.mixin;

import dev.vantage.module.cosmetic.TimeChanger;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Client-side time of day, purely visual: keeps the day count and replaces the time within the day. */
@Mixin(class_638.class_5271.class)
public class ClientLevelDataMixin {
    @Inject(method = "method_217", at = @At("RETURN"), cancellable = true)
    private void vantage$time(CallbackInfoReturnable<Long> cir) {
        long t = TimeChanger.override();
        if (t >= 0) cir.setReturnValue((cir.getReturnValue() - (cir.getReturnValue() % 24000L) + t));
    }
}
