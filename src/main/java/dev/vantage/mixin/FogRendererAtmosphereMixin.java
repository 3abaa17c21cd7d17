/*
 * Wraps the fog renderer's call that computes the fog colour vector, so that AtmosphereSky.fog can
 * adjust or replace the result using the camera and level. Because the call is wrapped rather than
 * the method's return, the rest of the method already works with the adjusted colour.
 */
package dev.vantage.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Passes the vanilla fog colour through AtmosphereSky before it is used.
 */
@Mixin(class_758.class)
public class FogRendererAtmosphereMixin {

    @WrapOperation(method = "method_3211",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_758;method_62185(Lnet/minecraft/class_4184;FLnet/minecraft/class_638;IF)Lorg/joml/Vector4f;"))
    private org.joml.Vector4f vantage$fogColour(class_758 self, class_4184 camera, float partial, class_638 level, int distance,
                                              float darken, Operation<org.joml.Vector4f> original) {
        // The original call runs first with every argument unchanged, so the vanilla colour is
        // fully computed before AtmosphereSky sees it.
        org.joml.Vector4f c = original.call(self, camera, partial, level, distance, darken);
        // Whatever vector AtmosphereSky returns, whether the same one or a new one, becomes the
        // fog colour used by the surrounding method.
        return dev.vantage.module.cosmetic.AtmosphereSky.fog(c, camera, level);
    }
}
