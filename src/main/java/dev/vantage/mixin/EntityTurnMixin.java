package dev.vantage.mixin;

import dev.vantage.module.render.FreeLook;
import dev.vantage.module.render.Freecam;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the local player's mouse look to {@link Freecam} or {@link FreeLook} while one is active, instead
 * of turning the player. Freecam is asked first.
 */
@Mixin(class_1297.class)
public class EntityTurnMixin {
    @Inject(method = "method_5872", at = @At("HEAD"), cancellable = true)
    private void vantage$turn(double dx, double dy, CallbackInfo ci) {
        if ((Object) this != class_310.method_1551().field_1724) return; // only the local player's look
        Freecam f = Freecam.active();
        if (f != null) { f.turn(dx, dy); ci.cancel(); return; }       // fly free, the avatar stays put
        FreeLook l = FreeLook.active();
        if (l != null) { l.turn(dx, dy); ci.cancel(); }               // the body keeps the way it was heading
    }
}
