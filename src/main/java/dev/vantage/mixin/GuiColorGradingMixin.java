/*
 * Calls ColorGrading.frame() at the head of the HUD's main render method, before any HUD element
 * is drawn. The mixin is declared with priority 900.
 */
package dev.vantage.mixin;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the colour grading frame at the start of HUD rendering.
 */
@Mixin(value = class_329.class, priority = 900)
public class GuiColorGradingMixin {

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("HEAD"))
    private void vantage$grade(class_332 g, class_9779 delta, CallbackInfo ci) {
        // Neither the draw context nor the frame delta is passed on; frame() takes no arguments.
        dev.vantage.module.cosmetic.ColorGrading.frame();
    }
}
