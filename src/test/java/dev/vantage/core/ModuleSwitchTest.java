/*
 * Checks that a module which switches itself off while starting ends off. With the RTP target set
 * to the player's own spot, starting reports "Already within" and "did not start" as its last
 * line, claims no arrival, and the module stays disabled.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.module.donut.RtpLoop;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModuleSwitchTest {
    @Test
    void aModuleThatSwitchesItselfOffInOnEnableEndsOff() {
        Host.start();
        RtpLoop rtp = Modules.get(RtpLoop.class);
        // The targets are remembered and set back at the end, because .rtp here overwrites them.
        double x = rtp.targetX.get(), z = rtp.targetZ.get();
        // Stopping first makes sure that start really runs the enable path.
        if (rtp.isEnabled()) Host.say(".rtp stop");
        Host.say(".rtp here");
        List<String> out = Host.say(".rtp start");
        assertTrue(out.stream().anyMatch(l -> l.contains("Already within")), out.toString());
        assertTrue(out.get(out.size() - 1).contains("RTP loop did not start"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("arrived")), out.toString());
        assertFalse(rtp.isEnabled());
        rtp.targetX.set(x);
        rtp.targetZ.set(z);
    }
}
