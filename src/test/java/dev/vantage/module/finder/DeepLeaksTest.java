package dev.vantage.module.finder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Modules;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2626;
import net.minecraft.class_2672;
import net.minecraft.class_2818;
import net.minecraft.class_6603;
import net.minecraft.class_6606;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class DeepLeaksTest {
    @Test
    void aRevealedGuessedFillLeavesTheCountedFillsCounted() {
        var mc = Host.start();
        DeepLeaks d = Modules.get(DeepLeaks.class);
        boolean was = d.isEnabled();
        if (!was) d.setEnabled(true);
        class_2818 old = mc.field_1687.method_2935().method_21730(2, 2);
        class_2818 c = new class_2818(mc.field_1687, old.method_12004());
        for (int i = 0; i < c.method_12006().length; i++) c.method_12006()[i] = old.method_12006()[i].method_61771();
        // section y -3 all stone (a fill the server sent), section y -2 stone but for one block
        for (int y = -48; y < -16; y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) c.set(new class_2338(x, y, z), class_2246.field_10340.method_9564());
        c.set(new class_2338(0, -17, 0), class_2246.field_10124.method_9564());
        try {
            Main.send(new class_2672(2, 2, c, new class_6603(), class_6606.empty()));
            assertTrue(DeepLeaks.anyFill(2, 2));
            // eight changes in section y -2: its fill is guessed, then revealed
            for (int i = 0; i < 8; i++)
                Main.send(new class_2626(new class_2338(32 + i, -20, 32), class_2246.field_10124.method_9564()));
            assertTrue(DeepLeaks.anyFill(2, 2));
        } finally {
            if (!was) d.setEnabled(false);
            Main.send(new class_2672(2, 2, old, new class_6603(), class_6606.empty()));
        }
    }
}
