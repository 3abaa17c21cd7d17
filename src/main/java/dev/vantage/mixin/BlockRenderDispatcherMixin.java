package dev.vantage.mixin;

import dev.vantage.module.donut.FarmOptimizer;
import dev.vantage.module.render.Xray;

import java.util.List;

import net.minecraft.class_10889;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_776;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips world tessellation while xray is on ({@link Xray#active()}): only blocks xray shows are emitted
 * (see {@link Xray#shows}) and fluids are skipped entirely. Blocks the farm optimizer hides are skipped
 * too. It only withholds drawing, never touches block state.
 */
@Mixin(class_776.class)
public class BlockRenderDispatcherMixin {

    @Inject(method = "method_3355", at = @At("HEAD"), cancellable = true)
    private void vantage$skipBlock(class_2680 state, class_2338 pos, class_1920 level, class_4587 pose,
                                   class_4588 out, boolean cull, List<class_10889> parts,
                                   CallbackInfo ci) {
        if ((Xray.active() && !Xray.shows(state)) || FarmOptimizer.hidesBlock(state)) ci.cancel();
    }

    @Inject(method = "method_3352", at = @At("HEAD"), cancellable = true)
    private void vantage$skipFluid(class_2338 pos, class_1920 level, class_4588 out,
                                   class_2680 state, class_3610 fluid, CallbackInfo ci) {
        if (Xray.active()) ci.cancel();
    }
}
