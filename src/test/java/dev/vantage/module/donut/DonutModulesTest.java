/*
 * Drives the server-specific modules the way the user and the server would: commands through
 * Host.say, packets through Main.send, game text through the GAME listeners, with ticks and sleeps
 * where timing matters. Commands the mod sends to the server are read from the connection's
 * commands list. mark and sent bracket each test's share of that list and wait out the pacing
 * between sends. Settings and module state are shared across tests, so each test resets what it
 * changed in finally or through the AutoCloseable that Rig.part returns.
 */
package dev.vantage.module.donut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.Modules;
import dev.vantage.core.command.ServerCommands;
import dev.vantage.mixin.FarmEntityMixin;
import dev.vantage.mixin.FarmParticleMixin;
import dev.vantage.mixin.FarmSoundMixin;
import dev.vantage.module.Rig;
import dev.vantage.module.render.EspStyle;
import dev.vantage.module.render.Radar;
import dev.vantage.setting.Setting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5894;
import net.minecraft.class_5900;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The Donut SMP modules, driven as the user and the server drive them. */
class DonutModulesTest {
    /** A line of game text arriving from the server, handed to the mod's GAME listeners as the host does. */
    private static void game(String text) {
        // Passes literal text and false, the same call the GAME event makes for a server line.
        for (var l : ClientReceiveMessageEvents.GAME.listeners()) l.onReceiveGameMessage(class_2561.method_43470(text), false);
    }


    /** Drops commands other tests left waiting; the index the next command this test sends will get. */
    private static int mark(class_310 mc) {
        // The queue is cleared first, so no leftover command from an earlier test lands after the
        // returned index.
        ServerCommands.clear();
        // The size of the commands list at this moment is the index this test's first send will
        // get.
        return mc.method_1562().commands().size();
    }

    /** The server commands sent from index {@code from} on, once the 250 ms pacing has let them out. */
    private static List<String> sent(class_310 mc, int from, int n) throws InterruptedException {
        // Polls at most 20 times, 60 ms and one tick each, about 1.2 s in all, until from + n
        // commands are there; on timeout it returns whatever came, and the list comparison catches
        // a short count.
        var all = mc.method_1562().commands();
        for (int i = 0; i < 20 && all.size() < from + n; i++) {
            Thread.sleep(60);
            Main.ticks(1);
        }
        // The result is copied, because subList is a view of the live list that further sends
        // would change.
        return new ArrayList<>(all.subList(from, all.size()));
    }

    /** Joins the server again as a rejoin does: the world back, and every chunk sent again. */
    private static void rejoin(class_310 mc, class_638 world, class_746 player, class_634 net, class_642 server) {
        // Restores the saved world, player, connection and server entry, clears the screen, and
        // resends the 5 × 5 chunks from -2 to 2, so those 25 chunks arrive again as after a real
        // join.
        mc.join(world, player, net, server);
        mc.method_1507(null);
        for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) Rig.resend(cx, cz);
    }

    /**
     * Puts each setting back to its default; the tests call it from finally.
     */
    private static void reset(Setting<?>... settings) {
        for (Setting<?> s : settings) s.reset();
    }

    @Test
    void regionMapShowsTheCellAndRegionOfThePosition() {
        Host.start();
        DonutRegions map = Modules.get(DonutRegions.class);
        Hook.on(map);
        try {
            // x -100000 and z 100000 fall in the 50k-wide ranges -125k..-75k and 75k..125k, which
            // the HUD lists along with cell 18.
            Host.say("/tp -100000 -60 100000"); // column C, row 7
            List<String> hud = Hook.hud();
            assertTrue(hud.containsAll(List.of("DONUT REGIONS", "18", "-125k..-75k  75k..125k")), hud.toString());
            assertEquals(2, Collections.frequency(hud, "EU West")); // in the legend and as your region
            Host.say("/tp 300000 -60 0");
            hud = Hook.hud();
            // 300000 lies past the map's east edge, so the panel reports the spot as unmapped.
            assertTrue(hud.containsAll(List.of("Unmapped", "Past the east edge, no map data")), hud.toString());
        } finally {
            Host.say("/tp 8.5 -60 8.5");
            map.setEnabled(false);
        }
    }

    @Test
    void baseEspBoxesAStorageClusterBelowZero() throws Exception {
        class_310 mc = Host.start();
        BaseEsp esp = Modules.get(BaseEsp.class);
        var cam = mc.field_1773.method_19418();
        class_243 camAt = cam.method_71156();
        float yaw = cam.yaw(), pitch = cam.pitch();
        // Rig.part opens a base-esp scope that the try closes at the end.
        try (AutoCloseable part = Rig.part("base-esp")) {
            for (int x = 5; x < 11; x++) Host.say("/setblock " + x + " -60 30 hopper"); // 6 hoppers score 24, ahead of you
            Host.say(":tick 20");
            // After 20 ticks the six hoppers form a single group, worth 6 × 4 = 24.
            assertEquals(1, esp.groups().size());
            BaseEsp.Group g = esp.groups().get(0);
            assertEquals(List.of(24, 6, "Likely intact"), List.of(g.score(), g.hoppers(), g.state()));
            assertTrue(Rig.draw(esp) > 0);
            // The camera is placed at the eyes for the HUD pass; its saved position and angles are
            // written back in finally.
            cam.method_19321(mc.field_1687, mc.field_1724, false, false, 1f); // the frame's camera, at your eyes
            Modules.betaForTest(Modules.get(EspStyle.class), false, true); // ESP Style's Declutter (on) takes effect
            List<String> hud = Hook.hud(); // but Base Finder is on, and its own Declutter, off, is the one that counts
            assertTrue(hud.containsAll(List.of("BASE ESP", "Likely intact", "24 score", "6 hoppers")), hud.toString());
            Host.say(".set base-finder declutter on"); // Base Finder's one card instead
            assertFalse(Hook.hud().contains("BASE ESP"));
            Host.say(".set base-finder declutter off");
            Host.say("/setblock 10 -60 30 air"); // 20 is under Min Blocks
            Host.say(":tick 20");
            // With five hoppers the score is 5 × 4 = 20, below Min Blocks, so the group drops out.
            assertTrue(esp.groups().isEmpty());
        } finally {
            // EspStyle's flag is handed back by passing null where true was passed.
            Modules.betaForTest(Modules.get(EspStyle.class), false, null);
            for (int x = 5; x < 11; x++) Host.say("/setblock " + x + " -60 30 air");
            cam.method_19327(camAt.field_1352, camAt.field_1351, camAt.field_1350);
            cam.method_19325(yaw, pitch);
        }
    }

    @Test
    void farmOptimizerHidesCrowdedItemsExplosionsAndRepeatingSounds() throws Exception {
        class_310 mc = Host.start();
        FarmOptimizer farm = Modules.get(FarmOptimizer.class);
        List<class_1297> lying = new ArrayList<>(), items = new ArrayList<>();
        // Items already lying in the world are recorded, so only the three new ones are checked
        // against a limit set two above that count.
        for (class_1297 e : mc.field_1687.method_18112()) if (e instanceof class_1542) lying.add(e);
        Hook.on(farm);
        Host.say(".set farm-fps-optimizer item-limit " + (lying.size() + 2));
        try {
            for (int i = 0; i < 3; i++) {
                Host.say("/summon item 10 -60 " + (10 + i));
                for (class_1297 e : mc.field_1687.method_18112()) if (e instanceof class_1542 && !lying.contains(e) && !items.contains(e)) items.add(e);
                // as the entity render dispatcher's visibility check asks
                var cir = new CallbackInfoReturnable<Boolean>("method_3950", true, true);
                Hook.call(new FarmEntityMixin(), "vantage$hide", items.get(items.size() - 1), null, 0.0, 0.0, 0.0, cir);
                // The first two new items fit within the limit and stay visible; the third goes
                // over it, and the handler sets false.
                assertEquals(i < 2, cir.getReturnValue(), "with " + (i + 1) + " more items");
            }
            int skipped = FarmOptimizer.particlesSkipped;
            var particle = new CallbackInfoReturnable<Object>("method_3056", true, new Object());
            // The explosion particle handler replaces the return value with null and counts one
            // skipped particle.
            Hook.call(new FarmParticleMixin(), "vantage$explosion", class_2398.field_11236, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, particle);
            assertNull(particle.getReturnValue());
            assertEquals(skipped + 1, FarmOptimizer.particlesSkipped);

            class_2960 id = class_2960.method_60655("minecraft", "block.piston.extend");
            // The spam handler only needs a sound that reports its id.
            class_1113 sound = new class_1113() { public class_2960 method_4775() { return id; } };
            List<Boolean> muted = new ArrayList<>();
            for (int i = 0; i < 5; i++) { // Sound Spam 4: the fifth quick repeat is muted
                var cir = new CallbackInfoReturnable<class_1140.class_11518>("method_4873", true);
                Hook.call(new FarmSoundMixin(), "vantage$spam", sound, cir);
                // A mute is counted when the return value equals
                // class_1140.class_11518.field_60956.
                muted.add(cir.getReturnValue() == class_1140.class_11518.field_60956);
            }
            assertEquals(List.of(false, false, false, false, true), muted);
        } finally {
            // Only the items this test summoned are removed; the ones lying there before stay.
            for (class_1297 e : items) mc.field_1687.remove(e.method_5628());
            reset(farm.itemLimit);
            farm.setEnabled(false);
        }
    }

    @Test
    void profitTrackerCountsSalesFromServerMessagesIntoItsPanelAndLog() throws Exception {
        Host.start();
        ProfitTracker pt = Modules.get(ProfitTracker.class);
        // Toggling from chat also replies with the start line.
        assertTrue(Host.say(".toggle profit-tracker").contains("[Vantage] Profit Tracker started: sell something and it counts"));
        try {
            game("You sold 64 Diamond for $12,500");
            List<String> hud = Hook.hud();
            // 12,500 shows on the 10 min panel as $12.5K.
            assertTrue(hud.containsAll(List.of("PROFIT", "10 min", "$12.5K")), hud.toString());
            Path log = Config.dir().resolve("profit/" + Config.serverKey() + ".log");
            // The log line can appear only after some ticks, so the check polls up to 50 times, 50
            // ms and one tick each, about 2.5 s.
            for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("+12500 You sold 64 Diamond for $12,500")); i++) {
                Thread.sleep(50);
                Main.ticks(1);
            }
            assertTrue(Files.readString(log).contains("+12500 You sold 64 Diamond for $12,500"));
            List<String> off = Host.say(".toggle profit-tracker");
            // Toggling off reports the session total as the first reply line.
            assertTrue(off.get(0).startsWith("[Vantage] Profit $12.5K last 10 min"), off.toString());
        } finally {
            pt.setEnabled(false);
        }
    }

    @Test
    void profitTrackerCountsOnlyMoneyThatCameToThisPlayerOnce() {
        Host.start();
        ProfitTracker pt = Modules.get(ProfitTracker.class);
        Host.say(".toggle profit-tracker");
        try {
            // 2k is read as 2000.
            Main.send(new class_5894(class_2561.method_43470("+$2k"))); // a bare amount on the action bar
            assertEquals(2000, pt.session());
            game("You received $2,000"); // the same receipt in chat a moment later
            game("Steve: you sold it for $900"); // a shout
            game("Alex_5 sold 3 Iron for $700"); // someone else's sale
            game("You bought a Sword for $300"); // money leaving
            game("Your items sold for $1.5k");
            // 2000 + 1500 = 3500; the repeated receipt, the shout, another player's sale and the
            // purchase add nothing.
            assertEquals(3500, pt.session());
        } finally {
            pt.setEnabled(false);
        }
    }

    @Test
    void shardWatchNamesPlayersTheServerOnlyTellsAboutOnYourShard() throws Exception {
        class_310 mc = Host.start();
        UUID ann = UUID.randomUUID();
        GameProfile profile = new GameProfile(ann, "Ann_2");
        try (AutoCloseable part = Rig.part("shard-watch")) {
            int before = Hook.chatSize();
            // A team add with one member is announced, along with the part of the team name after
            // the dash.
            Main.send(new class_5900("09-media", class_5900.class_5901.field_29155, List.of("Zed_1")));
            Main.send(new class_5900("red", class_5900.class_5901.field_29156, List.of("Gone_3"))); // a removal proves nothing
            // The first entry list goes straight to method_11113 and raises no chat line; only the
            // second, sent through Main.send, produces one.
            mc.method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136),
                List.of(new class_2703.class_2705(ann, profile, true, class_1934.field_9215))));
            Main.send(new class_2703(EnumSet.of(class_2703.class_5893.field_29137),
                List.of(new class_2703.class_2705(ann, profile, true, class_1934.field_9216))));
            List<String> chat = Hook.chatSince(before);
            // Exactly two lines arrive, in this order; the removal from the other team adds none.
            assertEquals(List.of("[Vantage] Zed_1 (media) is on your shard: team 09-media", "[Vantage] Ann_2 is on your shard: game mode update"), chat);
            List<String> hud = Hook.hud();
            assertTrue(hud.containsAll(List.of("ON YOUR SHARD", "Zed_1", "media", "Ann_2", "now")), hud.toString());
            assertFalse(hud.contains("Gone_3"));
        } finally {
            // The profile is removed by UUID so it does not remain for later tests.
            mc.method_1562().remove(ann);
        }
    }

    @Test
    void aWheelRtpSliceShowsTheWaitCardAndAToggleSliceTogglesItsModule() throws Exception {
        class_310 mc = Host.start();
        DonutWheel wheel = Modules.get(DonutWheel.class);
        Radar radar = Modules.get(Radar.class);
        boolean was = radar.isEnabled();
        // The index is taken before the part opens, so the slice's command falls after it.
        int from = mark(mc);
        try (AutoCloseable part = Rig.part("donut-wheel")) {
            wheel.run(new DonutWheel.Node("EU West", "/rtp eu west")); // as the wheel runs the slice let go on
            // The leading slash is dropped from the command sent.
            assertEquals(List.of("rtp eu west"), sent(mc, from, 1));
            List<String> hud = Hook.hud();
            assertTrue(hud.containsAll(List.of("Waiting for RTP", "EU West")), hud.toString());
            wheel.run(new DonutWheel.Node("Radar", "toggle:Radar"));
            // A toggle: slice flips the named module; finally restores its saved state.
            assertEquals(!was, radar.isEnabled());
        } finally {
            radar.setEnabled(was);
        }
    }

    @Test
    void theRtpLoopStopsWithAnArrivalLineOnceTheServerPutsYouInsideTheRadius() throws Exception {
        class_310 mc = Host.start();
        RtpLoop rtp = Modules.get(RtpLoop.class);
        int from = mark(mc);
        // Sets target x 1000, target z 0 and radius 50; finally resets all three.
        Host.say(".rtp 1000 0 50");
        try {
            Host.say(".rtp start");
            // Starting the loop sends one bare rtp.
            assertEquals(List.of("rtp"), sent(mc, from, 1));
            List<String> out = Host.say("/tp 1000.5 -60 0.5"); // where the server's random teleport put you
            // Half a block off in both x and z is reported as 1 m after one teleport, well inside
            // the radius of 50, so the loop switches itself off.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[Vantage] RTP loop: arrived, 1 m from the target after 1 teleports")), out.toString());
            assertFalse(rtp.isEnabled());
            assertTrue(Hook.hud().stream().anyMatch(l -> l.startsWith("Arrived: 1 m from the target")));
        } finally {
            Host.say("/tp 8.5 -60 8.5");
            rtp.setEnabled(false);
            reset(rtp.targetX, rtp.targetZ, rtp.radius);
        }
    }

    @Test
    void theMacroRepeatsItsCommandUntilItsTriesAreUsedOrYouAreTeleported() throws Exception {
        class_310 mc = Host.start();
        Macro macro = Modules.get(Macro.class);
        Host.say(".macro /home 2");
        // Delay 1, together with the 1100 ms wait below, lets the second send come due.
        Host.say(".macro delay 1");
        Host.say(".macro tries 2");
        int from = mark(mc);
        try {
            Host.say(".toggle macro");
            Thread.sleep(1100);
            // The tick after the wait makes the second send, which uses up both tries and switches
            // the macro off.
            List<String> out = Host.say(":tick 1");
            assertEquals(List.of("home 2", "home 2"), sent(mc, from, 2));
            assertTrue(out.contains("[Vantage] Macro off after 2 sends"), out.toString());
            assertFalse(macro.isEnabled());

            // With tries 0, the teleport is the only stop this part relies on.
            Host.say(".macro tries 0");
            Host.say(".toggle macro");
            out = Host.say("/tp 100 -60 8.5");
            assertTrue(out.contains("[Vantage] Macro: you were teleported, stopping"), out.toString());
            assertFalse(macro.isEnabled());
        } finally {
            Host.say("/tp 8.5 -60 8.5");
            macro.setEnabled(false);
            reset(macro.command, macro.minDelay, macro.maxDelay, macro.tries);
        }
    }

    @Test
    void voidRescueSendsRtpAndThenLeavesWhileYouKeepFalling() throws Exception {
        class_310 mc = Host.start();
        VoidRescue rescue = Modules.get(VoidRescue.class);
        var world = mc.field_1687;
        var player = mc.field_1724;
        var net = mc.method_1562();
        var server = mc.method_1558();
        int from = mark(mc);
        // Wait 1 goes into leaveAfter, which finally resets.
        Host.say(".set void-rescue wait 1");
        try {
            assertTrue(rescue.isEnabled()); // on by default
            // At y -100 with velocity (0, -3, 0), one tick is enough for the module to act.
            Host.say("/tp 8.5 -100 8.5");
            player.method_18799(new class_243(0, -3, 0));
            List<String> out = Host.say(":tick 1");
            assertTrue(out.contains("[Vantage] Void: sent /rtp"), out.toString());
            assertEquals(List.of("rtp"), sent(mc, from, 1));
            // Sleeping past the one-second wait while still falling makes the next tick leave the
            // server.
            Thread.sleep(1100);
            out = Host.say(":tick 1");
            assertTrue(out.contains("[Vantage] Void: still falling, leaving the server"), out.toString());
            // After leaving, field_1687 is null.
            assertNull(mc.field_1687);
        } finally {
            // The velocity is zeroed and the saved world rejoined, so later tests have a world
            // again.
            player.method_18799(class_243.field_1353);
            rejoin(mc, world, player, net, server);
            Host.say("/tp 8.5 -60 8.5");
            reset(rescue.leaveAfter);
        }
    }
}
