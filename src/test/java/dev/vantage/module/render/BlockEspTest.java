package dev.vantage.module.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.module.Rig;
import dev.vantage.render.R3;
import dev.vantage.render.RenderStyle;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class BlockEspTest {
    @Test
    void outlinesTheListedBlocksTheWorldHolds() {
        class_310 mc = Host.start();
        Host.say("/setblock 3 -60 5 chest");
        Host.say("/setblock 12 -57 2 chest");
        Host.say("/setblock 4 -60 4 obsidian");
        BlockEsp esp = Modules.get(BlockEsp.class);
        esp.blocks.set(List.of("chest"));
        try (var part = Rig.part("block-esp")) { // Base Finder's part: scans the loaded chunks on the next ticks
            Main.ticks(20);
            for (int i = 0; i < 20 && Chunks.pending(esp) > 0; i++) Main.ticks(20); // queued behind the other parts' scans
            assertEquals("2", esp.info()); // the two chests, not the obsidian or the ground
            assertEquals(12, draw(mc, esp)); // a filled box each

            // switched off in the picker: still listed, no longer drawn
            esp.colors.toggleOff("chest");
            Main.ticks(20);
            assertEquals(0, draw(mc, esp));
        } finally {
            esp.colors.toggleOff("chest");
            esp.blocks.reset();
            for (String p : List.of("3 -60 5", "12 -57 2", "4 -60 4")) Host.say("/setblock " + p + " air");
        }
    }

    /** Quads the module adds to a frame, as the Render3D dispatch calls it. */
    private static int draw(class_310 mc, BlockEsp esp) {
        RenderStyle style = EspStyle.snapshot();
        style.reveal = false; // no fade-in, so the first frame has its fills
        R3 r = new R3(mc.field_1773.method_19418(), 1f, style);
        r.from(esp);
        esp.onRender3D(r);
        return r.quadCount();
    }
}
