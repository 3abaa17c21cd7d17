package dev.vantage.module.finder;

import static dev.vantage.module.Rig.draw;
import static dev.vantage.Hook.hud;
import static dev.vantage.module.Rig.line;
import static dev.vantage.module.Rig.part;
import static dev.vantage.Hook.press;
import static dev.vantage.module.Rig.resend;
import static dev.vantage.module.Rig.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2333;
import net.minecraft.class_2626;
import net.minecraft.class_2636;
import net.minecraft.class_2703;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_5900;
import net.minecraft.class_745;
import net.minecraft.class_8143;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Base Finder's bundled finders, each run as its part: switched on by Base Finder and the part's toggle. */
class FinderPartsTest {
    @Test
    void baseFinder2FlagsALitEndPortalInARescannedChunk() {
        say("/setblock 40 -60 -25 end_portal");
        try (var p = part("structures")) {
            String alert = line(p.chat, "PORTAL");
            assertTrue(alert.contains("40 -60 -25") && alert.endsWith("portal lit"), alert);
            assertNotEquals(0, draw(Modules.get(BaseFinder2.class))); // box and label on the find
        } finally {
            say("/setblock 40 -60 -25 air");
        }
    }

    @Test
    void baseFinder2NeedsFiveEyesInAFrameAndATorchBySpawner() {
        Host.start();
        var eye = class_2246.field_10398.method_9564().with(class_2333.field_10958, true);
        List<class_2338> placed = new ArrayList<>();
        try (var p = part("structures")) {
            for (int i = 0; i < 4; i++) place(placed, new class_2338(-24 + i, -60, -28), eye);
            resend(-2, -2);
            assertTrue(say().stream().noneMatch(l -> l.contains("eyes in the frame")));
            place(placed, new class_2338(-20, -60, -28), eye);
            resend(-2, -2);
            assertTrue(line(say(), "PORTAL").endsWith("5 eyes in the frame"));

            say("/setblock -28 -60 -20 spawner", "/setblock -27 -60 -20 torch");
            resend(-2, -2);
            assertTrue(line(say(), "SPAWNER").endsWith("torches around spawner"));
        } finally {
            for (class_2338 at : placed) Main.send(new class_2626(at, class_2246.field_10124.method_9564()));
            say("/setblock -28 -60 -20 air", "/setblock -27 -60 -20 air");
            press(Modules.get(BaseFinder2.class), "Clear finds"); // the finds would count as evidence in later visits here
        }
    }

    private static void place(List<class_2338> placed, class_2338 at, net.minecraft.class_2680 state) {
        Main.send(new class_2626(at, state)); // a block state /setblock can't name: the server sends it as an update
        placed.add(at);
    }

    @Test
    void amethystFinderAlertsAndPointsTheArrowAtAGrownCluster() {
        say("/setblock 14 -60 3 amethyst_cluster");
        try (var p = part("amethyst")) {
            String alert = line(p.chat, "AMETHYST");
            assertTrue(alert.contains("1 cluster  14 -60 3"), alert);
            assertTrue(Host.screenText().stream().anyMatch(t -> t.startsWith("Amethyst cluster  ")), "arrow on the HUD");
            assertNotEquals(0, draw(Modules.get(AmethystFinder.class)));
        } finally {
            say("/setblock 14 -60 3 air");
        }
    }

    @Test
    void stashFinderPingsAPackedHiddenChunkWithItsConfidence() {
        List<String> chests = new ArrayList<>(), dirt = new ArrayList<>();
        for (int x = 20; x < 25; x++)
            for (int z = 20; z < 23; z++) {
                if (x < 24) chests.add("/setblock " + x + " -62 " + z + " chest"); // under the grass: kept under cover
                dirt.add("/setblock " + x + " -62 " + z + " air"); // broken, not hidden behind dirt
                dirt.add("/setblock " + x + " -62 " + z + " dirt");
            }
        say(chests.toArray(String[]::new));
        StashFinder stash = Modules.get(StashFinder.class);
        stash.waypoint.set(true);
        try (var p = part("stash-finder")) {
            String alert = line(p.chat, "STASH");
            assertTrue(alert.contains("STASH 54%  21 -62 21  12 chests"), alert);
            assertTrue(alert.contains("12 containers in one chunk") && alert.contains("kept under cover"), alert);
            assertEquals(54, stash.pctAt(1, 1));
            assertNotEquals(0, draw(stash)); // column, box and label

            // Three more chests: the rescanned find's waypoint follows it.
            say("/setblock 24 -62 20 chest", "/setblock 24 -62 21 chest", "/setblock 24 -62 22 chest");
            resend(1, 1);
            say();
            assertEquals(List.of("Stash 15"), Waypoints.get().list().stream()
                    .map(w -> w.name).filter(n -> n.startsWith("Stash ")).toList());
        } finally {
            say(dirt.toArray(String[]::new));
            press(stash, "Clear finds");
            Waypoints.get().list().removeIf(w -> w.name.startsWith("Stash "));
            stash.waypoint.set(false);
        }
    }

    @Test
    void trailFinderFollowsARowOfOldChunksThroughNewLandWithAHudHint() throws Exception {
        class_310 mc = Host.start();
        var source = class_2246.field_10382.method_9564();
        var flowing = source.with(class_2741.LEVEL, 3);
        List<class_2338> water = new ArrayList<>();
        try (var p = part("trail-finder")) {
            press(Modules.get(NewChunks.class), "Clear"); // forget what earlier chunks said
            for (int cx = -2; cx <= 2; cx++)
                for (int cz = -2; cz <= 2; cz++) {
                    class_2338 at = new class_2338(cx * 16 + 3, -60, cz * 16 + 3);
                    water.add(at);
                    if (cz == 0) { // old land: the chunk arrives already holding flowing water
                        mc.field_1687.method_2935().method_21730(cx, cz).set(at, flowing);
                        resend(cx, cz);
                    } else { // new land: water starts to flow from its source after the chunk came
                        Main.send(new class_2626(at, source));
                        Main.send(new class_2626(at.method_10069(1, 0, 0), flowing));
                        water.add(at.method_10069(1, 0, 0));
                    }
                }
            List<String> chat = say();
            chat.addAll(say());
            chat.addAll(say());
            assertTrue(line(chat, "TRAIL").endsWith("TRAIL 5 chunks running E-W, nearest 8 8"), chat.toString());
            assertTrue(hud().stream().anyMatch(t -> t.startsWith("trail ")), "HUD hint");
            assertNotEquals(0, draw(Modules.get(TrailFinder.class)));
        } finally {
            for (class_2338 at : water) Main.send(new class_2626(at, class_2246.field_10124.method_9564()));
            press(Modules.get(NewChunks.class), "Clear");
        }
    }

    @Test
    void activatedSpawnersMarksAnOddDelayAndTorchesButNotAnUntouchedOne() {
        class_310 mc = Host.start();
        say("/setblock -20 -60 20 spawner", "/setblock -20 -60 26 spawner", "/setblock -19 -60 26 torch",
                "/setblock -26 -60 20 spawner");
        // the delay the block entity data carries: this one has spawned before
        ((class_2636) mc.field_1687.method_8321(new class_2338(-20, -60, 20))).method_11390().field_9154 = 5;
        try (var p = part("activated-spawners")) {
            List<String> chat = p.chat;
            line(chat, "SPAWNER -20 -60 20  spawner delay 5");
            line(chat, "SPAWNER -20 -60 26  torches around spawner");
            assertTrue(chat.stream().noneMatch(l -> l.contains("-26 -60 20")), chat.toString());
            assertEquals("2", Modules.get(ActivatedSpawners.class).info());
            assertNotEquals(0, draw(Modules.get(ActivatedSpawners.class)));
        } finally {
            say("/setblock -20 -60 20 air", "/setblock -20 -60 26 air", "/setblock -19 -60 26 air", "/setblock -26 -60 20 air");
        }
    }

    @Test
    void playerNotifierTellsWhenSomeoneComesIntoViewAndLeaves() {
        class_310 mc = Host.start();
        try (var p = part("player-notifier")) {
            Main.ticks(40); // the quiet spell after switching on
            class_745 steve = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "Steve"));
            steve.method_5814(13.5, -60, 8.5);
            mc.field_1687.method_53875(steve); // the server spawns the player near us
            assertTrue(line(say(), "Steve came into view").endsWith("5m  13 -60 8"));
            mc.field_1687.remove(steve.method_5628());
            line(say(), "Steve left view");
        }
    }

    @Test
    void entityScanCountsTypesOnTheHudAndFlagsAPlayerMadeOne() throws Exception {
        class_310 mc = Host.start();
        say("/summon fox 12 -60 12", "/summon fox 13 -60 12", "/summon armor_stand 4 -60 12");
        try (var p = part("entity-scan")) {
            String alert = line(p.chat, "armor stand");
            assertTrue(alert.contains("4 -60 12"), alert);
            List<String> hud = hud();
            assertEquals("2", hud.get(hud.indexOf("Fox") + 1), hud.toString());
            assertTrue(hud.contains("1 player-made"), hud.toString());
        } finally {
            removeNewest(mc, 3);
        }
    }

    /** The server removes the newest entities it spawned. */
    static void removeNewest(class_310 mc, int n) {
        List<Integer> ids = new ArrayList<>();
        for (class_1297 e : mc.field_1687.method_18112()) if (e != mc.field_1724 && !(e instanceof class_745)) ids.add(e.method_5628());
        ids.sort(null);
        for (int id : ids.subList(Math.max(0, ids.size() - n), ids.size())) mc.field_1687.remove(id);
    }

    @Test
    void hiddenPlayersMarksAnAttackerTheClientNeverSaw() {
        class_310 mc = Host.start();
        say("/summon fox 30 -60 30");
        class_1309 fox = null;
        for (class_1297 e : mc.field_1687.method_18112()) if (e instanceof class_1309 l && !(e instanceof class_745) && e != mc.field_1724) fox = l;
        try (var p = part("hidden-players")) {
            Main.send(new class_8143(fox.method_5628(), 9999, Optional.empty())); // hit by entity 9999, never spawned here
            say();
            assertTrue(Toasts.last("Hidden Players").startsWith("Unseen attacker hit fox at 30 -60 30"));
            assertEquals("1", Modules.get(HiddenPlayers.class).info());
            assertNotEquals(0, draw(Modules.get(HiddenPlayers.class)));
            // an attacker the client has spawned is no secret
            Main.send(new class_8143(fox.method_5628(), mc.field_1724.method_5628(), Optional.empty()));
            assertEquals("1", Modules.get(HiddenPlayers.class).info());
        } finally {
            mc.field_1687.remove(fox.method_5628());
        }
    }

    @Test
    void vanishWatchListsSomeoneOnlineButOffTheTabListAndTheirTeamJoin() {
        class_310 mc = Host.start();
        UUID id = UUID.randomUUID();
        try (var p = part("vanish-watch")) {
            Main.ticks(100); // the quiet spell after switching on
            // the server adds a player to the list without showing them
            Main.send(new class_2703(EnumSet.of(class_2703.class_5893.field_29136),
                    List.of(new class_2703.class_2705(id, new GameProfile(id, "Hider"), false, class_1934.field_9215))));
            say();
            assertEquals("Hider is online, hidden from tab", Toasts.last("Vanish Watch"));
            List<String> rows = Modules.get(VanishWatch.class).rows(); // what its panel lists
            assertTrue(rows.size() == 1 && rows.get(0).startsWith("Hider  survival"), rows.toString());
            Main.send(new class_5900("base", class_5900.class_5901.field_29155, List.of("Hider")));
            assertEquals("Hider joined a team while hidden", Toasts.last("Vanish Watch"));
        } finally {
            mc.method_1562().remove(id);
        }
    }
}
