package dev.vantage.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.vantage.module.cosmetic.BlockOutline;
import dev.vantage.render.EspOutline;

import java.util.Set;

import net.minecraft.class_10151;
import net.minecraft.class_11658;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public class LevelRendererMixin {
    /**
     * Can be null. The ESP hook below leaves vanilla alone while it is.
     */
    @Shadow private @Nullable class_276 field_53080;

    /** The vanilla post chain that draws the glowing entity outlines. */
    private static final class_2960 VANTAGE$OUTLINE_CHAIN = class_2960.method_60656("entity_outline");

    /** Skip vanilla's block-outline drawing when our own is active. */
    @Inject(method = "method_62210", at = @At("HEAD"), cancellable = true)
    private void vantage$outline(class_4597.class_4598 src, class_4587 ps, boolean translucent, class_11658 state, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla method, not only part of it.
        if (BlockOutline.active()) ci.cancel();
    }

    /**
     * While the ESP outline is active, the lookup of the vanilla outline chain returns null, so that
     * chain is not run.
     */
    @WrapOperation(method = "method_22710", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_10151;method_62941(Lnet/minecraft/class_2960;Ljava/util/Set;)Lnet/minecraft/class_279;"))
    private class_279 vantage$rawSilhouettes(class_10151 shaders, class_2960 id, Set<class_2960> targets, Operation<class_279> original) {
        // Only the outline chain id is intercepted. Every other chain goes through unchanged.
        if (EspOutline.active() && VANTAGE$OUTLINE_CHAIN.equals(id)) {
            // Counts every skipped lookup, one per call.
            EspOutline.chainsSkipped++;
            return null;
        }
        return original.call(shaders, id, targets);
    }

    /** Draws the ESP outlines in place of vanilla's when that succeeds. */
    @Inject(method = "method_3254", at = @At("HEAD"), cancellable = true)
    private void vantage$shaderEsp(CallbackInfo ci) {
        // Both the ESP toggle and the shadowed target are needed before anything is drawn.
        if (!EspOutline.active() || field_53080 == null) return;

        class_310 mc = class_310.method_1551();
        // Leave vanilla alone while rendering a panorama or without a player.
        if (mc.field_1773.method_35765() || mc.field_1724 == null) return;
        // When draw returns false, nothing is cancelled and vanilla's method runs as usual.
        if (EspOutline.draw(field_53080, mc.method_1522())) ci.cancel();
    }
}
