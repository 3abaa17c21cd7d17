package dev.vantage.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.vantage.module.donut.FarmOptimizer;
import dev.vantage.module.render.Xray;

import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_9810;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Decides block by block, while a chunk section is compiled, what gets drawn. Blocks hidden by
 * {@link dev.vantage.module.render.Xray} or {@link dev.vantage.module.donut.FarmOptimizer} get the invisible
 * render shape, and under Xray every fluid is treated as empty.
 */
@Mixin(class_9810.class)
public class SectionCompilerMixin {

    /**
     * && binds tighter than ||, so FarmOptimizer hides its blocks whether or not Xray is active.
     * The choice is baked into the compiled section, so it only takes effect when the section is
     * compiled again.
     */
    @WrapOperation(
            method = "method_60904",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2680;method_26217()Lnet/minecraft/class_2464;")
    )
    private class_2464 vantage$hideBlock(class_2680 state, Operation<class_2464> original) {
        // Xray draws only the blocks it shows; FarmOptimizer hides the blocks it picks. Both are decided during compile.
        if (Xray.active() && !Xray.shows(state) || FarmOptimizer.hidesBlock(state)) return class_2464.field_11455;
        return original.call(state);
    }

    /**
     * Wraps the is-empty check on each fluid state. Under Xray the original check is never called.
     */
    @WrapOperation(
            method = "method_60904",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3610;method_15769()Z")
    )
    private boolean vantage$hideFluid(class_3610 fluid, Operation<Boolean> original) {
        // Under Xray, no fluid gets baked in at all: reporting it as empty skips it.
        if (Xray.active()) return true;
        // With Xray off, vanilla's answer passes through unchanged.
        return original.call(fluid);
    }

}
