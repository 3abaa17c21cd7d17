/*
 * Exercises the client modules end to end, by typing chat commands, calling mixin hooks and
 * reading the HUD text pieces. It covers the HUD, the ClickGUI theme and presence switch, Relog,
 * friend stars and streamer names in the tab list, Find Log, Frame Budget, Vantage Online against
 * a local presence service, Fast XP's cooldown and the service demo. The helpers unlock beta
 * modules, add players to the tab list, render tab names through the tab hook, rejoin a server,
 * and read or restore Presence's private timers. The client and the modules are shared by every
 * test, so each test puts settings, players, blocks and the joined server back in finally.
 */
package dev.vantage.module.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.FindLog;
import dev.vantage.core.Friends;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Perf;
import dev.vantage.core.Presence;
import dev.vantage.core.ScanBudget;
import dev.vantage.core.Theme;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.mixin.PresenceTabMixin;
import dev.vantage.module.Rig;
import dev.vantage.module.finder.BaseFinder;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_412;
import net.minecraft.class_642;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stub.PresenceService;

/** The client modules: HUD, menu settings, relog, friends, and the beta and developer tools. */
class ClientModulesTest {

    /** A beta module switched on from chat with beta unlocked, as a tester's start has it. */
    private static void beta(Module m) {
        // With beta unlocked, the chat toggle has to turn the module on; the assert names the
        // module if it stays off.
        Modules.betaForTest(m, true, true);
        Host.say(".toggle " + m.id);
        assertTrue(m.isEnabled(), m.name);
    }

    private static void unbeta(Module m) {
        // This is the reverse of beta(): the module is turned off first, then betaForTest gets
        // null where beta() passed true.
        m.setEnabled(false);
        Modules.betaForTest(m, true, null);
    }

    /** Another player in the tab list only. */
    private static UUID listed(String name) {
        // nameUUIDFromBytes gives the same id for the same name on every call, so tab() and the
        // cleanup can find this player again.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes());
        Host.start().method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136),
            List.of(new class_2703.class_2705(id, new GameProfile(id, name), true, class_1934.field_9215))));
        return id;
    }

    /** The name the tab list shows for a listed player, through the tab-name hook. */
    private static String tab(UUID id) {
        var info = Host.start().method_1562().method_2871(id);
        // The return value starts as the profile name, so the string read back is the plain name
        // unless the hook replaced it.
        var cir = new CallbackInfoReturnable<class_2561>("method_1918", true, class_2561.method_43470(info.method_2966().name()));
        Hook.call(new PresenceTabMixin(), "vantage$badge", info, cir);
        return cir.getReturnValue().getString();
    }

    /** Joins the server again as a rejoin does: the world back, and every chunk sent again. */
    private static void rejoin(class_310 mc, class_638 world, class_746 player, class_634 net, class_642 server) {
        // The join restores the saved world, player, connection and server. Passing null to
        // method_1507 closes whatever screen is open. The 5 by 5 chunks from −2 to 2 are then
        // resent so the world is filled again.
        mc.join(world, player, net, server);
        mc.method_1507(null);
        for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) Rig.resend(cx, cz);
    }

    /** Presence's minute and half-minute timers, read or put back, so a service a later test sets is asked at once. */
    private static long[] presenceTimers(long[] put) throws ReflectiveOperationException {
        // The fields are static, so they are read and written with a null instance. Passing null
        // only reads them; passing an array writes its values back in this same order.
        String[] names = {"lastPing", "lastCount", "lastOwner"};
        long[] was = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            Field f = Presence.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            was[i] = f.getLong(null);
            if (put != null) f.setLong(null, put[i]);
        }
        return was;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The check is polled up to 100 times, each with a 50 ms sleep and one tick, about 5
        // seconds in all; the final assert fails if it never became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Main.ticks(1);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void theHudShowsPositionFacingFpsAndTheWatermarkBar() {
        class_310 mc = Host.start();
        HudModule hud = Modules.get(HudModule.class);
        assertTrue(hud.isEnabled()); // on by default
        List<String> shown = Hook.hud();
        // Each label and value is a separate HUD text piece, which is why "XYZ " and "9 -60 9" are
        // checked as separate entries.
        assertTrue(shown.containsAll(List.of("Vantage", "60 fps", "XYZ ", "9 -60 9", "Nether ", "1 1", "Facing ", "South +Z", "FPS ", "60")),
            shown.toString());
        float yaw = mc.field_1724.method_36454();
        try {
            mc.field_1724.method_36456(-90); // looking east
            Host.say(".set hud nether-coords off");
            shown = Hook.hud();
            assertTrue(shown.contains("East +X") && !shown.contains("Nether "), shown.toString());
        } finally {
            mc.field_1724.method_36456(yaw);
            // Both the yaw and the nether-coordinates option are restored, so later HUD checks see
            // the default facing and pieces.
            hud.otherDim.reset();
        }
    }

    @Test
    void clickGuiThemeRecoloursTheClientAndPresenceFollowsItsSwitch() throws Exception {
        Host.start();
        ClickGuiModule gui = Modules.get(ClickGuiModule.class);
        // The presence switch's current state is kept so finally restores it rather than forcing
        // it on.
        boolean presence = gui.presence.on();
        try {
            Host.say(".set clickgui theme Crimson");
            // The accent changes as soon as the theme setting changes; after the theme is reset,
            // the check after finally expects the accent to be back.
            assertEquals(0xFFE4556A, Theme.accent());
            Host.say(".set clickgui presence off");
            assertFalse(Presence.enabled());
            // The presence switch writes its answer to the config directory: "no" when off and
            // "yes" when back on.
            assertEquals("no", Files.readString(Config.dir().resolve("presence-answer")).trim());
            Host.say(".set clickgui presence on");
            assertEquals("yes", Files.readString(Config.dir().resolve("presence-answer")).trim());
        } finally {
            gui.theme.reset();
            gui.presence.set(presence);
        }
        assertEquals(0xFF7B6BFF, Theme.accent());
    }

    @Test
    void relogLeavesTheServerAndRejoinsItAfterTheDelay() {
        class_310 mc = Host.start();
        Relog relog = Modules.get(Relog.class);
        var world = mc.field_1687;
        var player = mc.field_1724;
        var net = mc.method_1562();
        var server = mc.method_1558();
        // A delay of 0 means leaving and the joining screen both happen within the one step of the
        // toggle command.
        Host.say(".set relog delay 0");
        try {
            Host.say(".toggle relog");
            assertNull(mc.field_1687); // left
            assertEquals("localhost", assertInstanceOf(class_412.class, mc.field_1755).server().field_3761); // joining again
            // The module turns itself back off after acting, so one toggle makes exactly one
            // relog.
            assertFalse(relog.isEnabled()); // one press, not a switch
        } finally {
            // rejoin runs even if an assert failed, because every later test needs the world,
            // player and chunks back.
            rejoin(mc, world, player, net, server);
            relog.delay.reset();
        }
    }

    @Test
    void aFriendWearsAStarInTheTabListWhileTheStarIsOn() {
        Host.start();
        UUID sue = listed("Sue_4");
        try {
            // The star appears only once the player is a friend and goes again when the star
            // option is off, even while the player is still a friend.
            assertEquals("Sue_4", tab(sue));
            Host.say(".friend Sue_4");
            assertEquals("\u2605 Sue_4", tab(sue));
            Host.say(".set friends star off");
            assertEquals("Sue_4", tab(sue));
        } finally {
            Modules.get(FriendsModule.class).mark.reset();
            // Friends.toggle flips the state, so it is only called when the player is still a
            // friend.
            if (Friends.is("Sue_4")) Friends.toggle("Sue_4");
            Host.start().method_1562().remove(sue);
        }
    }

    @Test
    void streamerModeHidesCoordinatesAndNames() {
        Host.start();
        StreamerMode streamer = Modules.get(StreamerMode.class);
        UUID bob = listed("Bob_8");
        beta(streamer);
        try {
            List<String> shown = Hook.hud();
            assertTrue(shown.contains("hidden") && !shown.contains("9 -60 9") && !shown.contains("Nether "), shown.toString());
            // Other players' names become numbered placeholders, and your own entry shows "You".
            assertEquals("Player 1", tab(bob));
            assertEquals("You", tab(Host.start().field_1724.method_5667()));
            Host.say(".set streamer-mode hide-other-players-names off");
            assertEquals("Bob_8", tab(bob));
        } finally {
            streamer.others.reset();
            unbeta(streamer);
            Host.start().method_1562().remove(bob);
        }
    }

    @Test
    void theFindLogCountsTheBasesBaseFinderMarks() throws Exception {
        class_310 mc = Host.start();
        FindLogModule log = Modules.get(FindLogModule.class);
        BaseFinder bf = Modules.get(BaseFinder.class);
        var server = mc.method_1558();
        boolean bfWas = bf.isEnabled();
        // Five hoppers in a row at z 20 and three chests at z 22, all at y −60.
        List<String> base = List.of("-28 -60 20 hopper", "-27 -60 20 hopper", "-26 -60 20 hopper", "-25 -60 20 hopper",
            "-24 -60 20 hopper", "-28 -60 22 chest", "-26 -60 22 chest", "-24 -60 22 chest");
        beta(log);
        // The count is read first so the assert expects exactly one more base, whatever earlier
        // tests logged.
        int bases = FindLog.count("Base");
        try {
            for (String b : base) Host.say("/setblock " + b);
            // a server of its own, so no earlier visit is remembered
            mc.join(mc.field_1687, mc.field_1724, mc.method_1562(), new class_642("Find Log test", "find-log-" + System.nanoTime(), null));
            bf.setEnabled(true);
            // 40 ticks give Base Finder time to scan the chunks of the new server and log the
            // base.
            List<String> chat = Host.say(":tick 40");
            assertEquals(bases + 1, FindLog.count("Base"), chat.toString());
            // The newest entry is the last one in the list.
            FindLog.Entry e = FindLog.list().get(FindLog.list().size() - 1);
            assertEquals("Base", e.kind());
            assertTrue(Hook.hud().contains("Bases found: " + (bases + 1)));
        } finally {
            bf.setEnabled(bfWas);
            mc.join(mc.field_1687, mc.field_1724, mc.method_1562(), server);
            // The block name after the last space is cut off and "air" put in its place, so "-28
            // -60 20 hopper" becomes "-28 -60 20 air".
            for (String b : base) Host.say("/setblock " + b.substring(0, b.lastIndexOf(' ')) + " air");
            unbeta(log);
        }
    }

    @Test
    void frameBudgetMeasuresSetsTheScanBudgetAndNamesTheHeaviestModule() {
        Host.start();
        FrameBudget fb = Modules.get(FrameBudget.class);
        // The scan budget is 2,000,000 ns without Frame Budget and 3,000,000 ns once it is on.
        assertEquals(2_000_000, ScanBudget.limitNs());
        beta(fb);
        try {
            assertTrue(Perf.track);
            assertEquals(3_000_000, ScanBudget.limitNs());
            // A target of 120 fps is above the 60 fps the HUD reports.
            Host.say(".set frame-budget fps-target 120"); // the stand-in runs at 60
            // A 5.0 ms reading for Radar is put into TEST_MS, so Radar is named as the heaviest
            // and shown with two decimals.
            Perf.TEST_MS.put("Radar", 5.0);
            List<String> shown = Hook.hud();
            assertTrue(shown.contains("fps 60  -  heaviest: Radar 5.00 ms"), shown.toString());
        } finally {
            Perf.TEST_MS.remove("Radar");
            fb.target.reset();
            unbeta(fb);
        }
        // Turning Frame Budget off also stops Perf tracking.
        assertFalse(Perf.track);
    }

    @Test
    void vantageOnlineShowsTheTotalAndWhoIsOnThisServer(@TempDir Path dir) throws Exception {
        class_310 mc = Host.start();
        VantageOnline online = Modules.get(VantageOnline.class);
        PresenceService svc = new PresenceService(0, dir.resolve("feedback"), Set.of());
        // The property points Presence at the local service until finally clears it.
        System.setProperty(Presence.PROPERTY, svc.url());
        UUID other = listed("Vee_7");
        long[] timers = presenceTimers(null);
        try {
            // The same place string is used for both pings, so both players count as being on this
            // server.
            String place = (String) Hook.call(Presence.class, "place", mc);
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(svc.url() + "/ping")) // the other client's ping
                .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + other + "\",\"name\":\"Vee_7\",\"server\":\"" + place + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
            ((CompletableFuture<?>) Hook.call(Presence.class, "ping", mc.field_1724.method_5667(), "Player", place)).join(); // ours, once a minute
            beta(online);
            // The poll waits until the service reports two players in total and at least one
            // nearby.
            await(() -> Presence.total() == 2 && !Presence.onVantageNear().isEmpty());
            List<String> shown = Hook.hud();
            assertTrue(shown.containsAll(List.of("VANTAGE ONLINE", "2", "On this server", "1", "Vee_7", "far")), shown.toString());
        } finally {
            unbeta(online);
            mc.method_1562().remove(other);
            System.clearProperty(Presence.PROPERTY);
            svc.stop();
            presenceTimers(timers);
        }
    }

    @Test
    void fastXpShortensTheUseCooldownOnlyForAHeldBottleWithUseDown() {
        class_310 mc = Host.start();
        FastXp fast = Modules.get(FastXp.class);
        var player = mc.field_1724;
        class_1799 held = player.method_6047();
        beta(fast);
        int use = -99; // the use key, right mouse button
        try {
            player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8287));
            // adjust takes the current cooldown of 4 and returns what it becomes: 4 with the use
            // key up, 0 at delay 1, and 2 at delay 3.
            assertEquals(4, FastXp.adjust(mc, 4)); // use key up: untouched, as the tick hook asks
            class_304.set(use, true);
            assertEquals(0, FastXp.adjust(mc, 4)); // Delay 1: a throw every tick
            Host.say(".set fast-xp delay 3");
            assertEquals(2, FastXp.adjust(mc, 4));
            player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8162));
            // With a field_8162 item held instead of field_8287, the cooldown stays 4 even with
            // the use key down.
            assertEquals(4, FastXp.adjust(mc, 4)); // no bottle
        } finally {
            class_304.set(use, false);
            // The key is released and the held item restored, so later tests do not start with use
            // held down.
            player.method_5673(class_1304.field_6173, held);
            fast.delay.reset();
            unbeta(fast);
        }
    }

    @Test
    void serviceDemoDrawsTilesAndAHudPanelForMarkedChunks() throws Exception {
        Host.start();
        ServiceDemo demo = Modules.get(ServiceDemo.class);
        // The finally block passes null to devForTest, reversing this unlock.
        Modules.devForTest(true);
        try {
            Host.say(".toggle service-demo");
            await(() -> Chunks.pending(demo) == 0); // the first look at the chunks around you is done
            String count = Hook.hud().stream().filter(t -> t.matches("Demo: \\d+ chunks?")).findFirst().orElseThrow();
            // The chunk count is parsed from the HUD: "Demo: 3 chunks" splits to "3", so n is 4,
            // the count expected once the chest adds a chunk.
            int n = Integer.parseInt(count.split(" ")[1]) + 1;
            // Block x 24, z −8 lies in chunk x 1, z −1.
            Host.say("/setblock 24 -60 -8 chest");
            // The expected text uses "chunk" for exactly one and "chunks" otherwise, matching the
            // pattern above.
            await(() -> Hook.hud().contains("Demo: " + n + (n == 1 ? " chunk" : " chunks")));
            assertFalse(Hook.draw(demo).empty()); // the marked chunk's tile
        } finally {
            // The chest is removed in finally so later tests do not see a marked chunk.
            Host.say("/setblock 24 -60 -8 air");
            demo.setEnabled(false);
            Modules.devForTest(null);
        }
    }
}
