/*
 * Checks the HUD modules by the text they put on screen: Radar's compass letter and player names,
 * ModuleList's sliding entries, and TargetHud's health card. Fake players come from Hook.player
 * and are removed with Hook.leave in finally. Each module is also switched off there, so the next
 * test starts from a quiet screen.
 */
package dev.vantage.module.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Friends;
import dev.vantage.core.Modules;
import dev.vantage.module.cosmetic.TimeChanger;

import java.util.List;

import net.minecraft.class_745;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class HudModulesTest {
    @Test
    void theRadarShowsNorthAndANamedDotForAPlayerInRange() {
        Host.start();
        Radar radar = Modules.get(Radar.class);
        class_745 bob = Hook.player("Bob", 20.5, -60, 30.5);
        try {
            // The name must be absent before Radar is on, so the later match can only come from
            // the radar.
            assertFalse(Host.screenText().contains("Bob"));
            Hook.on(radar);
            List<String> hud = Hook.hud();
            assertTrue(hud.contains("N") && hud.contains("Bob"), hud.toString());
        } finally {
            radar.setEnabled(false);
            Hook.leave(bob);
        }
    }

    @Test
    void theModuleListSlidesInWhatIsOnButNeverClientModules() {
        Host.start();
        ModuleList list = Modules.get(ModuleList.class);
        TimeChanger time = Modules.get(TimeChanger.class);
        boolean listWasOn = list.isEnabled();
        Hook.on(list);
        try {
            assertFalse(Host.screenText().contains("Time Changer"));
            Hook.on(time);
            List<String> hud = Host.screenText();
            assertTrue(hud.contains("Time Changer"), hud.toString());
            assertFalse(hud.contains("ClickGUI")); // on, but a client module
            time.setEnabled(false);
            // The entry leaves by an animation drawn over frames, so 40 frames are rendered before
            // the name must be gone.
            for (int i = 0; i < 40; i++) Main.frame(); // slides back out
            assertFalse(Host.screenText().contains("Time Changer"));
        } finally {
            time.setEnabled(false);
            // The list goes back to its state from before the test rather than simply off.
            list.setEnabled(listWasOn);
        }
    }

    @Test
    void aPlayerInFrontGetsAHealthCardWithDistance() {
        Host.start();
        TargetHud card = Modules.get(TargetHud.class);
        class_745 bob = Hook.player("Bob", 8.5, -60, 11.5); // 3 blocks ahead of the player, who looks along +z
        try {
            Hook.on(card);
            List<String> hud = Hook.hud();
            // The match depends on the exact text: health with one decimal, three spaces, then
            // whole metres.
            assertTrue(hud.contains("Bob") && hud.contains("20.0 hp   3m"), hud.toString());
        } finally {
            card.setEnabled(false);
            Hook.leave(bob);
        }
    }

    @Test
    void theCardSkipsFriendsAndPlayersOutsideTheViewCone() {
        Host.start();
        TargetHud card = Modules.get(TargetHud.class);
        class_745 ann = Hook.player("Ann", 8.5, -60, 12.5); // ahead, but a friend
        class_745 cy = Hook.player("Cy", 12.5, -60, 8.5); // close, but off to the side
        Host.say(".friend Ann");
        try {
            Hook.on(card);
            // " hp " with its spaces matches any card line, whatever the name.
            assertTrue(Hook.hud().stream().noneMatch(t -> t.contains(" hp ")), "no card for either");
        } finally {
            // Toggle flips friendship, so it runs only while Ann is still a friend.
            if (Friends.is("Ann")) Friends.toggle("Ann");
            card.setEnabled(false);
            Hook.leave(ann);
            Hook.leave(cy);
        }
    }
}
