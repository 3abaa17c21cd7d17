package dev.vantage.mixin;

import dev.vantage.core.Streamer;

import java.util.Collection;
import java.util.List;

import net.minecraft.class_11615;
import net.minecraft.class_11617;
import net.minecraft.class_11621;
import net.minecraft.class_11623;
import net.minecraft.class_11630;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scrubs the coordinates out of the debug screen (F3). We wrap the sink every debug string passes through, so
 * each line is run through {@link Streamer#debugLine} before it is shown.
 */
@Mixin({class_11621.class, class_11623.class, class_11615.class, class_11617.class})
public class StreamerDebugMixin {

    // Wrapping the sink argument catches all four ways a line can reach the screen, whatever entry sends it.
    @ModifyVariable(method = "method_72751", at = @At("HEAD"), argsOnly = true)
    private class_11630 vantage$hide(class_11630 real) {
        // With hiding off the real sink is used directly and no wrapper is created.
        if (!Streamer.hidesCoords()) return real;
        // A new wrapper on each call. Every method rewrites the text and then forwards it to the
        // real sink.
        return new class_11630() {
            @Override
            public void method_72745(String line) {
                real.method_72745(Streamer.debugLine(line));
            }

            @Override
            public void method_72747(String line) {
                real.method_72747(Streamer.debugLine(line));
            }

            @Override
            public void method_72744(class_2960 entryId, Collection<String> lines) {
                // The lines are copied before mapping, and a new unmodifiable list is handed on.
                // The caller's collection is never changed, and a null line throws.
                real.method_72744(entryId, List.copyOf(lines).stream().map(Streamer::debugLine).toList());
            }

            @Override
            public void method_72743(class_2960 entryId, String group) {
                // The group string is scrubbed too. The entry id is passed on as is.
                real.method_72743(entryId, Streamer.debugLine(group));
            }
        };
    }
}
