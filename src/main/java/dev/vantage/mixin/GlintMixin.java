package dev.vantage.mixin;

import dev.vantage.module.cosmetic.CustomGlint;

import net.minecraft.class_12250;
import net.minecraft.class_156;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the glint texture transform with one driven by the module's speed and pattern scale.
 */
@Mixin(class_12250.class)
public class GlintMixin {

    @Inject(method = "method_76031(F)Lorg/joml/Matrix4f;", at = @At("HEAD"), cancellable = true)
    private static void vantage$glint(float scale, CallbackInfoReturnable<Matrix4f> cir) {
        CustomGlint g = CustomGlint.active();
        if (g == null) return;

        // Clock scaled by the glint speed option and the module's own speed.
        long m = (long) (class_156.method_658() * class_310.method_1551().field_1690.method_48580()
                .method_41753() * 8.0 * g.speed.get().doubleValue());
        // u and v wrap on different periods, 110000 and 30000 clock units, so each cycles through
        // 0..1 separately. For example, m = 140000 gives u ≈ 0.27 and v ≈ 0.67.
        float u = m % 110000L / 110000.0f;
        float v = m % 30000L / 30000.0f;

        CustomGlint.applied++;
        // 0.17453292 rad is 10 degrees. Dividing scale by the pattern value means a pattern of 2
        // halves the texture-coordinate scale.
        cir.setReturnValue(new Matrix4f().translation(-u, v, 0.0f).rotateZ(0.17453292f)
                .scale(scale / g.pattern.f()));
    }
}
