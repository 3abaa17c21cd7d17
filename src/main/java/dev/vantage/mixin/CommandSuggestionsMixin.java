package dev.vantage.mixin;

import com.mojang.brigadier.suggestion.Suggestions;

import dev.vantage.core.ChatCompletion;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_342;
import net.minecraft.class_4717;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the pending command suggestions with the client's own completions whenever it has some for
 * the current line and cursor position.
 */
@Mixin(class_4717.class)
public class CommandSuggestionsMixin {
    @Shadow @Final class_342 field_21599;
    @Shadow private CompletableFuture<Suggestions> field_21611;

    @Inject(method = "method_23934", at = @At("RETURN"))
    private void vantage$commands(CallbackInfo ci) {
        CompletableFuture<Suggestions> ours = ChatCompletion.forLine(
                field_21599.method_1882(), field_21599.method_1881());
        if (ours == null) return;
        field_21611 = ours;
    }
}
