package dev.vantage.module.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.Modules;
import dev.vantage.core.notify.Notify;
import dev.vantage.module.cosmetic.FindEvents;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_642;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test plays on a server of its own, so nothing from an earlier visit is remembered unless it says so. */
class BaseFinderTest {
    /** Five hoppers and three chests on the ground of chunk 1,1. */
    private static final List<String> BASE = List.of("20 -60 20 hopper", "21 -60 20 hopper", "22 -60 20 hopper",
            "23 -60 20 hopper", "24 -60 20 hopper", "20 -60 22 chest", "22 -60 22 chest", "24 -60 22 chest");

    private class_310 mc;
    private class_642 server;
    private BaseFinder bf;
    private boolean was;
    private final String address = "base-finder-test-" + System.nanoTime();

    @BeforeEach
    void start() {
        mc = Host.start();
        server = mc.method_1558();
        bf = Modules.get(BaseFinder.class);
        was = bf.isEnabled();
        bf.setEnabled(false);
    }

    @AfterEach
    void stop() {
        bf.setEnabled(was);
        mc.join(mc.field_1687, mc.field_1724, mc.method_1562(), server);
    }

    private void visit() {
        Notify.worldLeft(); // the last server left, as a disconnect does: its pings no longer hold these back
        mc.join(mc.field_1687, mc.field_1724, mc.method_1562(), new class_642("Base Finder test", address, null));
        bf.setEnabled(true);
    }

    @Test
    void aBaseChunkIsScoredPingedListedAndKeptInTheLedger() throws Exception {
        for (String b : BASE) Host.say("/setblock " + b);
        try {
            int marked = FindEvents.marked;
            visit();
            List<String> chat = Host.say(":tick 40");
            BaseFinder.View v = view(1, 1);
            assertNotNull(v, bf.lines().toString());
            assertEquals(79, v.points(), v.reasons().toString()); // 44 for the player blocks, 35 for the containers
            assertTrue(chat.stream().anyMatch(l -> l.contains("BASE Storage 64%  24 -56 24")), chat.toString());
            assertEquals(marked + 1, FindEvents.marked);
            assertTrue(bf.lines().stream().anyMatch(l -> l.startsWith("Storage 64% 79pts at 24 -56 24")), bf.lines().toString());
            bf.flushOnExit();
            assertTrue(Files.readString(Config.dir().resolve("bases/" + address + ".json")).contains("\"minecraft:overworld 1 1\""));
        } finally {
            for (String b : BASE) Host.say("/setblock " + b.substring(0, b.lastIndexOf(' ')) + " air");
        }
    }

    @Test
    void aSquarePingsOnlyOnceItReachesTheThreshold() {
        double at = bf.threshold.get();
        List<String> hoppers = List.of("-30 -60 -30", "-29 -60 -30", "-28 -60 -30", "-27 -60 -30", "-26 -60 -30");
        visit();
        try {
            for (String h : hoppers) Host.say("/setblock " + h + " hopper");
            List<String> quiet = Host.say(":tick 40");
            assertEquals(44, view(-2, -2).points()); // shown, but under the 60 it takes to ping
            assertTrue(quiet.stream().noneMatch(l -> l.contains("BASE")), quiet.toString());
            bf.threshold.set(40.0);
            assertTrue(Host.say(":tick 40").stream().anyMatch(l -> l.contains("BASE Base 44%  -24 -56 -24")));
        } finally {
            bf.threshold.set(at);
            for (String h : hoppers) Host.say("/setblock " + h + " air");
        }
    }

    @Test
    void blocksThatChangedSinceTheLastVisitLeadWithAPlus() throws Exception {
        // the last visit to this server saw one hopper in chunk 1,-2
        Files.createDirectories(Config.dir().resolve("scans"));
        Files.writeString(Config.dir().resolve("scans/" + address + ".json"), "{\"base minecraft:overworld 1 -2\": {\"hopper\": 1}}");
        visit();
        try {
            for (int x = 20; x < 23; x++) Host.say("/setblock " + x + " -60 -20 hopper");
            Host.say(":tick 40");
            BaseFinder.Reason plus = view(1, -2).reasons().stream().filter(r -> r.text().startsWith("+")).findFirst().orElseThrow();
            assertEquals("+2 player blocks changed since your last visit", plus.text());
            assertEquals(BaseLogic.CHANGED, BaseLogic.kindOf(plus.text()));
        } finally {
            for (int x = 20; x < 23; x++) Host.say("/setblock " + x + " -60 -20 air");
        }
    }

    private BaseFinder.View view(int cx, int cz) {
        for (BaseFinder.View v : bf.views()) if (v.cx() == cx && v.cz() == cz) return v;
        return null;
    }
}
