/*
 * Exercises render modules through the mixin hooks and draws they feed: NoRender's cancelled
 * overlays, HandView's swing and item size, Trajectories' landing plate and LogoutSpots' ghosts.
 * Hooks are invoked directly with Hook.cancels, and drawings are measured by their quad count from
 * Hook.draw. Each test undoes what it changed in finally, whether settings, the held item or fake
 * players, and turns its module off.
 */
package dev.vantage.module.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.mixin.BossHealthOverlayMixin;
import dev.vantage.mixin.GameRendererMixin;
import dev.vantage.mixin.ScreenEffectRendererMixin;
import dev.vantage.mixin.WeatherEffectRendererMixin;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.render.R3;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2716;
import net.minecraft.class_310;
import net.minecraft.class_745;
import net.minecraft.class_7828;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class RenderModulesTest {
    @Test
    void noRenderCancelsTheOverlaysItsTogglesHide() {
        Host.start();
        NoRender nr = Modules.get(NoRender.class);
        assertFalse(Hook.cancels(ScreenEffectRendererMixin.class, "vantage$fire")); // off: vanilla draws
        Hook.on(nr);
        try {
            assertTrue(Hook.cancels(ScreenEffectRendererMixin.class, "vantage$fire"));
            assertTrue(Hook.cancels(new GameRendererMixin(), "vantage$hurtCam"));
            assertTrue(Hook.cancels(new WeatherEffectRendererMixin(), "vantage$weather"));
            assertFalse(Hook.cancels(new BossHealthOverlayMixin(), "vantage$boss")); // its toggle starts off
            // The chat command flips only the boss-bar toggle; ".reset no-render" in finally
            // returns every toggle to its default.
            Host.say(".set no-render boss-bar on");
            assertTrue(Hook.cancels(new BossHealthOverlayMixin(), "vantage$boss"));
        } finally {
            Host.say(".reset no-render");
            nr.setEnabled(false);
        }
    }

    @Test
    void handViewRunByHandSlowsTheSwingAndSizesTheHeldItem() {
        Host.start();
        HandView hv = Modules.get(HandView.class);
        // HandView is found among BaseFinder's parts, and orElseThrow fails the test if no part
        // runs it.
        Module.Part part = Modules.get(BaseFinder.class).parts.stream().filter(p -> p.module() == hv).findFirst().orElseThrow();
        hv.speed.set(0.5);
        hv.size.set(1.5);
        assertEquals(6, HandView.swingTicks(6)); // off: vanilla's swing
        Modules.betaForTest(hv, false, true);
        // Setting the part's hand on is what enables HandView; finally turns it off before
        // clearing the beta flag.
        part.hand().set(true);
        try {
            assertTrue(hv.isEnabled());
            // Speed 0.5 makes the swing twice as long: 6 ticks become 12.
            assertEquals(12, HandView.swingTicks(6)); // as the swing mixin asks for the local player
            assertEquals(1.5f, HandView.itemSize());
        } finally {
            part.hand().set(false);
            Modules.betaForTest(hv, false, null);
            hv.speed.set(hv.speed.defaultValue());
            hv.size.set(hv.size.defaultValue());
        }
    }

    @Test
    void aHeldTridentShowsItsFlightDownToAHitMarkOnTheGround() {
        class_310 mc = Host.start();
        Trajectories t = Modules.get(Trajectories.class);
        Hook.on(t);
        try {
            assertTrue(Hook.draw(t).empty()); // empty hands: nothing to throw
            mc.field_1724.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8547));
            R3 r = Hook.draw(t);
            assertFalse(r.empty());
            assertEquals(6, r.quadCount()); // the flat plate where it lands
        } finally {
            // The main hand gets class_1802.field_8162 back rather than being left empty.
            mc.field_1724.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8162));
            t.setEnabled(false);
        }
    }

    @Test
    void aPlayerGoneFromWorldAndTabListLeavesAGhostUntilCleared() {
        class_310 mc = Host.start();
        LogoutSpots ls = Modules.get(LogoutSpots.class);
        Hook.on(ls);
        class_745 bob = Hook.player("Bob", 10.5, -60, 12.5);
        int chat = Hook.chatSize();
        try {
            // First the player leaves only the world: while the tab-list entry remains, no spot
            // may be recorded.
            Main.send(new class_2716(IntList.of(bob.method_5628()))); // out of view, still listed
            mc.field_1687.remove(bob.method_5628());
            Main.ticks(2);
            assertTrue(ls.spots().isEmpty());
            // Only once the player is also off the tab list is the logout announced and a spot
            // drawn.
            Main.send(new class_7828(List.of(bob.method_5667()))); // and off the tab list: logged out
            mc.method_1562().remove(bob.method_5667());
            // The chat line drops the fractions: 10.5, -60, 12.5 print as 10 -60 12.
            assertTrue(Hook.chatSince(chat).stream().anyMatch(l -> l.endsWith("Logout: Bob at 10 -60 12")), Hook.chatSince(chat).toString());
            assertTrue(Hook.draw(ls).quadCount() > 0);
            List<String> listed = Host.say(".logouts");
            assertTrue(listed.get(0).contains("1 logout spots:") && listed.get(0).contains("Bob  10 -60 12"), listed.toString());
            // Clear reports how many it forgot, after which spots() must be empty.
            assertTrue(Host.say(".logouts clear").get(0).contains("Forgot 1 logout spots"));
            assertTrue(ls.spots().isEmpty());
        } finally {
            Hook.leave(bob);
            ls.setEnabled(false);
        }
    }
}
