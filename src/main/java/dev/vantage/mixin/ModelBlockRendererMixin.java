/*
 * Forces the block face visibility check to return true while Xray is active, skipping vanilla's
 * culling logic.
 */
package dev.vantage.mixin;

import dev.vantage.module.render.Xray;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_778;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While Xray is active, every block face is rendered, including the ones that would be culled. */
@Mixin(class_778.class)
public class ModelBlockRendererMixin {
    /**
     * The target is static, so the handler must be static too, and it receives the same level,
     * state, cull flag, direction and position arguments as the target.
     */
    @Inject(method = "method_68826", at = @At("HEAD"), cancellable = true)
    private static void vantage$allFaces(class_1920 level, class_2680 state, boolean cull, class_2350 dir,
                                         class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // When Xray is off the handler returns without touching cir, so vanilla decides as usual.
        if (Xray.active()) cir.setReturnValue(true);
    }
}
