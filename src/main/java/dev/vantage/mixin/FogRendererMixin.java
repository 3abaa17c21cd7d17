package dev.vantage.mixin;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets NoRender push all fog distances out to the maximum and tint the fog colour.
 */
@Mixin(class_758.class)
public abstract class FogRendererMixin {

    /**
     * This body never runs; calls reach the target class's own method_71110.
     */
    @Shadow private void method_71110(java.nio.ByteBuffer buffer, int offset, org.joml.Vector4f color,
                              float envStart, float envEnd, float rdStart, float rdEnd, float sky, float cloud) {}

    /** Sets the fog colour to dark red when the dimension flag is set and NoRender hides fog. */
    @Inject(method = "method_3211", at = @At("RETURN"))
    private void vantage$sky(CallbackInfoReturnable<org.joml.Vector4f> cir) {
        class_638 world = class_310.method_1551().field_1687;
        // The tint and the distance override both use NoRender's FOG flag, so clearing that flag
        // restores vanilla colour and distances together.
        if (world != null && world.method_8597().comp_643() && dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.FOG)) {
            // The returned vector is modified in place, not replaced.
            cir.getReturnValue().set(0.08f, 0.02f, 0.02f, 1f);
        }
    }

    @Redirect(method = "method_3211",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_758;method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V"))
    private void vantage$fog(class_758 self, java.nio.ByteBuffer buf, int byteOffset, org.joml.Vector4f color,
                              float environmentalStart, float environmentalEnd, float renderDistanceStart, float renderDistanceEnd,
                              float skyEnd, float cloudEnd) {
        if (dev.vantage.module.render.NoRender.hide(dev.vantage.module.render.NoRender.FOG)) {
            // Float.MAX_VALUE for both starts and ends pushes fog past any visible distance. Sky
            // and cloud ends pass through unchanged.
            float f = Float.MAX_VALUE;
            method_71110(buf, byteOffset, color, f, f, f, f, skyEnd, cloudEnd);
            return;
        }
        method_71110(buf, byteOffset, color, environmentalStart, environmentalEnd, renderDistanceStart, renderDistanceEnd, skyEnd, cloudEnd);
    }
}
