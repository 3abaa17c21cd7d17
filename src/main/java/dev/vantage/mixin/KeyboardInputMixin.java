package dev.vantage.mixin;

import dev.vantage.module.render.Freecam;

import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While Freecam is active the keyboard input is cleared after vanilla has set it, so the player
 * stays put while the camera moves.
 */
@Mixin(class_743.class)
public class KeyboardInputMixin {
    /**
     * Runs at TAIL so vanilla has already set this tick's input. Clearing it any earlier would
     * just be overwritten.
     */
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void vantage$freeze(CallbackInfo ci) {
        // A null from Freecam.active() means Freecam is off, and vanilla's input stays as set.
        if (Freecam.active() == null) return;
        ((class_744) (Object) this).field_54155 = class_10185.field_54098;
        ((ClientInputAccessor) this).vantage$setMoveVector(class_241.field_1340);
    }
}
