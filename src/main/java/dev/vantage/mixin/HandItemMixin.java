package dev.vantage.mixin;

import net.minecraft.class_11659;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales held items in first-person contexts by the hand view item size. The pose is pushed
 * before the item is drawn and popped again on return.
 */
@Mixin(class_759.class)
public class HandItemMixin {

    @Inject(method = "method_3233", at = @At("HEAD"))
    private void vantage$grow(class_1309 entity, class_1799 stack, class_811 transform, class_4587 poseStack,
                              class_11659 buffer, int light, CallbackInfo ci) {
        // The push happens on every call, even when no scaling applies, so the unconditional pop
        // at RETURN always has a matching push.
        poseStack.method_22903();
        if (transform.method_29998()) {
            float s = dev.vantage.module.render.HandView.itemSize();
            // Uniform scaling keeps item proportions; for example, an itemSize of 0.5 draws items
            // at half size.
            poseStack.method_22905(s, s, s);
        }
    }

    @Inject(method = "method_3233", at = @At("RETURN"))
    private void vantage$restore(class_1309 entity, class_1799 stack, class_811 transform, class_4587 poseStack,
                                 class_11659 buffer, int light, CallbackInfo ci) {
        poseStack.method_22909();
    }
}
