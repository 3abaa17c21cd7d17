/*
 * Hooks the end of the glyph page constructor and reports each non-coloured page to
 * Ui.markGlyphPage. The report carries the page's id and the value from its texture's
 * method_68004.
 */
package dev.vantage.mixin;

import net.minecraft.class_1044;
import net.minecraft.class_380;
import net.minecraft.class_8538;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers each non-coloured glyph page with the UI when it is created. */
@Mixin(class_380.class)
public abstract class FontTextureMixin {

    @Inject(method = "<init>(Ljava/util/function/Supplier;Lnet/minecraft/class_8538;Z)V",
            at = @At("TAIL"))
    private void vantage$markPage(java.util.function.Supplier<String> id, class_8538 storage,
                                  boolean colored, CallbackInfo ci) {
        // Pages built with colored true are skipped, and the id supplier is evaluated only for
        // pages that get registered.
        if (!colored) dev.vantage.core.Ui.markGlyphPage(id.get(), ((class_1044) (Object) this).method_68004());
    }
}
