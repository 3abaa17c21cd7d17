/*
 * Rewrites the name tag text vanilla returns for players: Presence.decorate runs first,
 * FriendsModule.decorate wraps its result, and Streamer.scrub runs last on whatever text remains,
 * decorated or not. Non-player entities and null text are left alone.
 */
package dev.vantage.mixin;

import dev.vantage.core.Presence;
import dev.vantage.core.Streamer;
import dev.vantage.module.client.FriendsModule;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decorates player name tags with presence and friend marks, then scrubs them for streamer mode. */
@Mixin(class_897.class)
public class PresenceNameTagMixin {
    @Inject(method = "method_62426(Lnet/minecraft/class_1297;)Lnet/minecraft/class_2561;", at = @At("RETURN"), cancellable = true)
    private void vantage$badge(class_1297 entity, CallbackInfoReturnable<class_2561> cir) {
        if (entity instanceof class_1657 p && cir.getReturnValue() != null) {
            // The player's profile name goes to the friend check, the entity UUID to presence.
            class_2561 c = FriendsModule.decorate(p.method_7334().name(), Presence.decorate(p.method_5667(), cir.getReturnValue()));
            // A reference comparison: the decorators are expected to return the same object when
            // they add nothing, so tagHits counts only real changes.
            if (c != cir.getReturnValue()) {
                cir.setReturnValue(c);
                Presence.tagHits++;
            }
            // Scrub always runs last, so streamer mode also hides any marks just added.
            class_2561 hidden = Streamer.scrub(cir.getReturnValue());
            if (hidden != cir.getReturnValue()) cir.setReturnValue(hidden);
        }
    }
}
