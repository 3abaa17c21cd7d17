/*
 * Brackets the armour layer's render call with writes to the shared static HitColor.wearerOverlay.
 * At the head the field gets the wearer's overlay from class_922.method_23622 when
 * HitColor.armourFlash() is on, or -1 otherwise. At return it is reset to -1, so readers see a
 * wearer value only while this armour render is running.
 */
package dev.vantage.mixin;

import dev.vantage.module.cosmetic.HitColor;

import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_922;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets the wearer's overlay while armour is rendered so the armour can flash along with the
 * wearer, and clears it afterwards.
 */
@Mixin(class_970.class)
public class HumanoidArmorLayerMixin {

    @Inject(method = "method_17157", at = @At("HEAD"))
    private void vantage$begin(class_4587 poseStack, class_11659 bufferSource, int light,
                               class_10034 state, float netHeadYaw, float netHeadPitch, CallbackInfo ci) {
        // The field is written even when flashing is off, so a value left by an earlier wearer
        // cannot carry into this render.
        HitColor.wearerOverlay = HitColor.armourFlash()
                ? class_922.method_23622(state, 0f) : -1;
    }

    @Inject(method = "method_17157", at = @At("RETURN"))
    private void vantage$end(class_4587 poseStack, class_11659 bufferSource, int light,
                             class_10034 state, float netHeadYaw, float netHeadPitch, CallbackInfo ci) {
        // The field is reset to the same -1 the head writes when flashing is off, so renders
        // outside armour see no wearer overlay.
        HitColor.wearerOverlay = -1;
    }
}
