package dev.vantage.mixin;

import dev.vantage.core.event.KeyPressEvent;

import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bridges raw keyboard actions into the event bus. Runs at the head so listeners observe the key
 * before any vanilla key-binding consumes it.
 */
@Mixin(class_309.class)
public class KeyPressMixin {

    @Inject(method = "method_1466", at = @At("HEAD"))
    private void vantage$keyPress(long window, int action, class_11908 input, CallbackInfo ci) {
        // Every action value is passed through unfiltered, and this hook cannot cancel, so vanilla
        // key handling always runs afterwards.
        KeyPressEvent.fire(input.comp_4795(), input.comp_4796(), action, input.comp_4797());
    }
}
