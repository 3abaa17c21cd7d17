/*
 * Hooks the level renderer's extraction method so that, once vanilla finishes it, Pet.extract
 * receives the same render state targets plus a value read from the frame's delta object.
 */
package dev.vantage.mixin;

import dev.vantage.module.cosmetic.Pet;

import net.minecraft.class_11658;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Extracts the pets during the entity state extraction phase for the renderer. */
@Mixin(class_761.class)
public class LevelRendererPetMixin {
    /**
     * Injected at TAIL, so pet extraction runs after vanilla has done its own work on the targets
     * for this frame.
     */
    @Inject(method = "method_72917", at = @At("TAIL"))
    private void vantage$pet(class_4184 camera, class_4604 frustum, class_9779 delta,
                             class_11658 targets, CallbackInfo ci) {
        Pet.extract(targets, delta.method_60637(true));
    }
}
