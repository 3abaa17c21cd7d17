/*
 * Tests LightScan's glow shell in two ways: once in the running game, by placing a torch and
 * waiting for the module to list its cell, and once by feeding shellOf a hand-built glow map. The
 * game test saves the module's enabled state, shell toggle and range before changing them. Its
 * finally block restores all three and the block, so later tests find the module as it was.
 */
package dev.vantage.module.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Modules;

import net.minecraft.class_2338;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LightScanTest {
    @Test
    void theGlowShellFindsABuriedLightAtNegativeX() {
        Host.start();
        LightScan ls = Modules.get(LightScan.class);
        boolean was = ls.isEnabled(), shell = ls.shell.on();
        double range = ls.shellRange.get();
        ls.shell.set(true);
        ls.shellRange.set(2.0);
        if (!was) ls.setEnabled(true);
        Host.say("/setblock -5 -62 -5 torch");
        try {
            long at = class_2338.method_10064(-5, -62, -5);
            // The scan gets up to six rounds of 20 ticks, 120 ticks in all, and the loop stops as
            // soon as the cell shows.
            for (int i = 0; i < 6 && !ls.shellCells().contains(at); i++) Host.say(":tick 20");
            assertTrue(ls.shellCells().contains(at), ls.shellCells().toString());
        } finally {
            Host.say("/setblock -5 -62 -5 dirt");
            ls.shell.set(shell);
            ls.shellRange.set(range);
            if (!was) ls.setEnabled(false);
        }
    }

    @Test
    void aFaintSourceInATorchsGlowKeepsTheGlowInTheShell() {
        // A source of 6 at x=5 fades to 2 at x=1; a faint source of 3 at x=0 peaks two above the floor of 1.
        Map<Long, Integer> glow = new HashMap<>();
        int[] level = {3, 2, 3, 4, 5, 6};
        for (int x = 0; x < level.length; x++) glow.put(class_2338.method_10064(x, -60, 0), level[x]);
        assertEquals(6, LightScan.shellOf(glow, 1, 100).size());
    }
}
