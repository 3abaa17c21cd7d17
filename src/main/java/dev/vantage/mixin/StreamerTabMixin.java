package dev.vantage.mixin;

import dev.vantage.core.Streamer;

import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_332;
import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scrubs coordinates out of the tab list header and footer as it draws. We rewrite the two fields for the
 * duration of the draw and put them back in the RETURN inject, so the real tab text is always restored.
 */
@Mixin(class_355.class)
public class StreamerTabMixin {

    @Shadow private class_2561 field_2153;
    @Shadow private class_2561 field_2154;

    /**
     * Copies of the real header and footer, overwritten at every HEAD, so they always match the
     * current draw.
     */
    @Unique private class_2561 vantage$header;
    @Unique private class_2561 vantage$footer;

    @Inject(method = "method_1919", at = @At("HEAD"))
    private void vantage$scrubIn(class_332 g, int w, class_269 sb, class_266 o, CallbackInfo ci) {
        // Save the truth first so the RETURN inject knows what to restore.
        vantage$header = field_2153;
        vantage$footer = field_2154;
        // The save happens before this return, so the RETURN inject restores the right values even
        // when streamer mode is off.
        if (!Streamer.active()) return;
        // A null header or footer stays null; scrub is only called on present text.
        if (field_2153 != null) field_2153 = Streamer.scrub(field_2153);
        if (field_2154 != null) field_2154 = Streamer.scrub(field_2154);
        // Compare by reference: only count draws where scrubbing changed something.
        if (field_2153 != vantage$header || field_2154 != vantage$footer) Streamer.tabScrubbed++;
    }

    @Inject(method = "method_1919", at = @At("RETURN"))
    private void vantage$scrubOut(class_332 g, int w, class_269 sb, class_266 o, CallbackInfo ci) {
        // Restores by plain assignment, even when nothing was scrubbed.
        field_2153 = vantage$header;
        field_2154 = vantage$footer;
    }
}
