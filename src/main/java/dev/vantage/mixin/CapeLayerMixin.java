package dev.vantage.mixin;

import dev.vantage.module.cosmetic.HitColor;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_922;
import net.minecraft.class_972;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the cape layer carry its wearer's hit flash: the wearer's overlay is recorded for the duration of
 * the layer's submit, and HitColor picks the overlay used where the layer would otherwise use none.
 */
@Mixin(class_972.class)
public class CapeLayerMixin {
    // Parts drawn here take the wearer's hit flash when HitColor's armour flash is on.
    @Inject(method = "method_4177", at = @At("HEAD"))
    private void vantage$begin(class_4587 pose, class_11659 collector, int light,
                               class_10055 state, float a, float b, CallbackInfo ci) {
        HitColor.wearerOverlay = HitColor.armourFlash() ? class_922.method_23622(state, 0f) : -1;
    }

    @Inject(method = "method_4177", at = @At("RETURN"))
    private void vantage$end(class_4587 pose, class_11659 collector, int light,
                             class_10055 state, float a, float b, CallbackInfo ci) {
        HitColor.wearerOverlay = -1;
    }

    @Redirect(method = "method_4177", at = @At(value = "FIELD",
            target = "Lnet/minecraft/class_4608;field_21444:I"),
            expect = 1)
    private int vantage$overlay() { return HitColor.overlayFor(class_4608.field_21444); }
}
