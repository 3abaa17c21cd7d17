package dev.vantage.mixin;

import dev.vantage.module.render.NoRender;

import net.minecraft.class_761;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Newly built chunk sections fade in. When {@link NoRender} hides that fade, the value handed to the
 * section is 0 instead, so the section shows fully from the start.
 */
@Mixin(class_761.class)
public abstract class LevelRendererChunkFadeMixin {
    /**
     * require = 1 makes applying the mixin fail when this call is not found, rather than dropping
     * the hook without notice.
     */
    @Redirect(method = "method_3269(Lnet/minecraft/class_4184;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_846$class_851;method_76548(J)V"),
            require = 1)
    private void vantage$noChunkFade(class_846.class_851 section, long millis) {
        // Only the argument changes. The call itself still always happens, whether or not the fade
        // is hidden.
        section.method_76548(NoRender.hide(NoRender.CHUNK_FADE) ? 0L : millis);
    }
}
