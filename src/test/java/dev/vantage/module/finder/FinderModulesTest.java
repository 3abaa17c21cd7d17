package dev.vantage.module.finder;

import static dev.vantage.module.Rig.again;
import static dev.vantage.module.Rig.draw;
import static dev.vantage.module.Rig.line;
import static dev.vantage.Hook.press;
import static dev.vantage.module.Rig.resend;
import static dev.vantage.module.Rig.say;
import static dev.vantage.module.Rig.send;
import static dev.vantage.module.Rig.stone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2626;
import net.minecraft.class_2672;
import net.minecraft.class_2741;
import net.minecraft.class_2767;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6603;
import net.minecraft.class_6606;
import net.minecraft.class_6880;
import net.minecraft.class_745;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** The finders with a card of their own, switched on with .toggle as a user does. */
class FinderModulesTest {
    @Test
    void newChunksSquaresNewAndOldChunksUntilCleared() {
        class_310 mc = Host.start();
        NewChunks nc = Modules.get(NewChunks.class);
        class_2338 old = new class_2338(-20, -60, -20), fresh = new class_2338(20, -60, 20);
        var water = class_2246.field_10382.method_9564();
        say(".toggle new-chunks");
        try {
            press(nc, "Clear");
            mc.field_1687.method_2935().method_21730(-2, -2).set(old, water.with(class_2741.LEVEL, 2));
            resend(-2, -2); // arrives already flowing: someone was here before
            Main.send(new class_2626(fresh, water));
            Main.send(new class_2626(fresh.method_10069(0, 0, 1), water.with(class_2741.LEVEL, 1))); // starts to flow now
            assertEquals("1/1", nc.info());
            assertEquals(2, draw(nc)); // a filled square each
            press(nc, "Clear");
            assertEquals("0/0", nc.info());
            assertEquals(0, draw(nc));
        } finally {
            for (class_2338 at : List.of(old, fresh, fresh.method_10069(0, 0, 1))) Main.send(new class_2626(at, class_2246.field_10124.method_9564()));
            say(".toggle new-chunks");
        }
    }

    @Test
    void debrisFinderShowsBlocksAndThePalettesThatHideSome() {
        say("/setblock -10 -62 5 ancient_debris", "/setblock 20 -62 5 ancient_debris", "/setblock 20 -62 5 dirt");
        try {
            String alert = line(say(".toggle debris-finder"), "DEBRIS");
            assertTrue(alert.contains("1 debris  -10 -62 5"), alert);
            assertTrue(Toasts.last("Ancient Debris Finder").endsWith("found at -10, -62, 5"));
            // the block, and the section at x 20 whose palette still lists debris
            assertTrue(Modules.get(DebrisFinder.class).knownSections().containsAll(List.of("-1 -4 0", "1 -4 0")));
            assertTrue(Host.screenText().stream().anyMatch(t -> t.startsWith("Ancient debris  ")), "arrow");
            assertTrue(draw(Modules.get(DebrisFinder.class)) > 0);
        } finally {
            say(".toggle debris-finder", "/setblock -10 -62 5 dirt");
        }
    }

    @Test
    void seedOresPredictsCoalInStoneFromTheSeedAndDropsItWhereTheresAir() {
        class_310 mc = Host.start();
        class_2818 flat = mc.field_1687.method_2935().method_21730(2, 2), rock = stone(2, 2);
        SeedCoal ores = Modules.get(SeedCoal.class);
        try {
            say(".toggle seed-ores", ".set seed-ores seed 12345", ".set seed-ores range 128"); // coal lies above Y 0
            Main.send(new class_2672(2, 2, rock, new class_6603(), class_6606.empty()));
            for (int i = 0; i < 5 && ores.info().startsWith("0 "); i++) say();
            assertTrue(ores.info().matches("[1-9]\\d* unverified"), ores.info()); // this server's login hash is not 12345's
            assertEquals(-1, draw(ores)); // unverified: dimmed outlines, never filled boxes
            Main.send(new class_2672(2, 2, flat, new class_6603(), class_6606.empty()));
            for (int i = 0; i < 5 && !ores.info().startsWith("0 "); i++) say();
            assertEquals("0 unverified", ores.info());
        } finally {
            say(".reset seed-ores seed", ".reset seed-ores range", ".toggle seed-ores");
            Main.send(new class_2672(2, 2, flat, new class_6603(), class_6606.empty()));
        }
    }

    @Test
    void seedCrackerKeepsABuriedChestAsEvidenceButNotAnOpenOne() {
        say("/setblock 9 -63 9 chest", "/setblock 25 -61 9 chest", ".toggle seed-cracker");
        try {
            List<String> chat = send(again(0, 0));
            assertTrue(line(chat, "Buried treasure").contains("Buried treasure at chunk 0 0 saved: structure data 1/"), chat.toString());
            resend(1, 0); // a chest with open air above is no buried treasure
            assertTrue(say().stream().noneMatch(l -> l.contains("Buried treasure")));
        } finally {
            say(".crack clear", ".toggle seed-cracker", "/setblock 9 -63 9 air", "/setblock 9 -63 9 dirt", "/setblock 25 -61 9 air",
                    "/setblock 25 -61 9 grass_block");
        }
    }

    @Test
    void anchorFinderFlagsOnlyAnchorsStandingTogether() {
        say("/setblock -12 -60 -12 respawn_anchor", "/setblock -11 -60 -12 respawn_anchor", "/setblock -12 -60 -28 respawn_anchor");
        try {
            List<String> chat = say(".toggle anchor-finder");
            assertTrue(line(chat, "ANCHOR").contains("2 anchors  -1"), chat.toString());
            assertTrue(chat.stream().noneMatch(l -> l.contains("-28")), chat.toString());
            assertEquals("2", Modules.get(AnchorFinder.class).info());
            assertTrue(Host.screenText().stream().anyMatch(t -> t.startsWith("Respawn anchor  ")), "arrow");
            assertTrue(draw(Modules.get(AnchorFinder.class)) > 0);
        } finally {
            say(".toggle anchor-finder", "/setblock -12 -60 -12 air", "/setblock -11 -60 -12 air", "/setblock -12 -60 -28 air");
        }
    }

    @Test
    void soundDetectorRedFlagsAChestOpenedWithNobodyThere() {
        class_310 mc = Host.start();
        class_745 alex = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "Alex"));
        alex.method_5814(-30.5, -60, 30.5);
        mc.field_1687.method_53875(alex);
        say(".toggle sound-detector");
        try {
            List<String> chat = send(open(30.5, -59.5, -20.5));
            assertTrue(line(chat, "Sound Detector").endsWith("container opened, nobody there at 30 -59 -20"), chat.toString());
            say(":tick 60"); // red flags share a two-second gap
            assertTrue(send(open(-30.5, -59.5, 31.5)).stream().noneMatch(l -> l.contains("Sound Detector")), "Alex opened that one");
        } finally {
            say(".toggle sound-detector");
            mc.field_1687.remove(alex.method_5628());
        }
    }

    private static class_2767 open(double x, double y, double z) {
        var sound = new class_6880.class_6883<>(new class_3414(class_2960.method_60656("block.chest.open")));
        return new class_2767(sound, class_3419.field_15248, x, y, z);
    }

    @Test
    void waypointsDropOnePointWhereYouDieAndDrawIt() {
        class_310 mc = Host.start();
        Waypoints wp = Waypoints.get();
        float health = mc.field_1724.method_6032();
        try {
            mc.field_1724.setHealth(0);
            List<String> chat = say();
            assertTrue(line(chat, "waypoint Death ").endsWith(" at 8 -60 8"), chat.toString());
            say(); // still dead: no second point
            assertEquals(1, wp.list().stream().filter(w -> w.name.startsWith("Death ")).count());
            assertTrue(draw(wp) != 0); // beam, box and label
        } finally {
            mc.field_1724.setHealth(health);
            wp.list().removeIf(w -> w.name.startsWith("Death "));
            wp.save();
        }
    }
}
