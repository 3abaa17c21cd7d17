package dev.vantage.mixin;

import dev.vantage.gui.Screens;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets {@link Screens} swap a requested screen for another one, given the screen currently open.
 */
@Mixin(class_310.class)
public class ScreenSwapMixin {
    /**
     * At HEAD, so the rest of method_1507 sees only the returned screen. The requested one is
     * dropped unless swap returns it.
     */
    @ModifyVariable(method = "method_1507", at = @At("HEAD"), argsOnly = true)
    private class_437 vantage$swap(class_437 screen) {
        // field_1755 is read before vanilla replaces it, so it is still the screen open before the
        // switch.
        return Screens.swap(screen, ((class_310) (Object) this).field_1755);
    }
}
