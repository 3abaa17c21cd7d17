/*
 * Same pipeline as the name tag hook but for tab list entries: presence then friend decoration by
 * the entry profile's id and name, then streamer scrubbing.
 */
package dev.vantage.mixin;

import dev.vantage.core.Presence;
import dev.vantage.core.Streamer;
import dev.vantage.module.client.FriendsModule;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decorates tab list names with presence and friend marks, then scrubs them for streamer mode. */
@Mixin(class_355.class)
public class PresenceTabMixin {
    @Inject(method = "method_1918(Lnet/minecraft/class_640;)Lnet/minecraft/class_2561;", at = @At("RETURN"), cancellable = true)
    private void vantage$badge(class_640 info, CallbackInfoReturnable<class_2561> cir) {
        // Unlike the name tag hook, a null return value is still passed to both decorators here.
        class_2561 c = FriendsModule.decorate(info.method_2966().name(), Presence.decorate(info.method_2966().id(), cir.getReturnValue()));
        if (c != cir.getReturnValue()) {
            cir.setReturnValue(c);
            // Counted only when the reference changed, same rule as tagHits.
            Presence.tabHits++;
        }
        // Reads the possibly replaced value, so scrubbing sees the decorated text.
        class_2561 hidden = Streamer.scrub(cir.getReturnValue());
        if (hidden != cir.getReturnValue()) cir.setReturnValue(hidden);
    }
}
