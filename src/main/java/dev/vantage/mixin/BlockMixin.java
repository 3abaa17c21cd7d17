package dev.vantage.mixin;

import dev.vantage.module.donut.FarmOptimizer;
import dev.vantage.module.render.Xray;

import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces faces to render while xray is on, and faces next to a block the farm optimizer hides, so no
 * side is culled against a neighbour that is never drawn.
 */
@Mixin(class_2248.class)
public class BlockMixin {
    @Inject(method = "method_9607", at = @At("HEAD"), cancellable = true)
    private static void vantage$allFaces(class_2680 state, class_2680 neighbor, class_2350 dir,
                                         CallbackInfoReturnable<Boolean> cir) {
        if (Xray.active() || FarmOptimizer.hidesBlock(neighbor)) cir.setReturnValue(true);
    }
}
