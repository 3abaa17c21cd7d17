/*
 * Types chat commands through Host.say on the one shared client and compares the replies read back
 * from chat. Each test puts back the settings, module states, flags and files it changed, mostly
 * in finally blocks, because all tests share one client and its saved state. Work finished off the
 * client thread or on later ticks, such as log, leak and evidence files or commands sent to the
 * server, is waited for with await. await keeps ticking the client until its condition holds.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.VantageClient;
import dev.vantage.core.command.CommandLine;
import dev.vantage.core.command.Commands;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.ServiceDemo;
import dev.vantage.module.client.VantageOnline;
import dev.vantage.module.cosmetic.Zoom;
import dev.vantage.module.donut.Macro;
import dev.vantage.module.donut.RtpLoop;
import dev.vantage.module.render.Radar;
import dev.vantage.setting.Setting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_4543;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat commands, typed as a user types them; each reply is read back from chat. */
class ChatCommandsTest {
    /**
     * Fails unless the command added exactly one chat line, then removes every "[Vantage] " tag.
     * For example, "[Vantage] Saved Mine" becomes "Saved Mine".
     */
    private static String one(String line) {
        List<String> out = Host.say(line);
        assertEquals(1, out.size(), line + " -> " + out);
        return out.get(0).replace("[Vantage] ", "");
    }

    private static String file(String name) throws Exception {
        Path p = Config.dir().resolve(name);
        // A missing file reads as an empty string, so await conditions polling for a file stay
        // false instead of throwing until the file is written.
        return Files.exists(p) ? Files.readString(p) : "";
    }

    /** Waits for what the client's writers hand over on its ticks. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep plus one client tick, about five seconds in all. The
        // final assertion fails if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); Main.ticks(1); }
        assertTrue(done.getAsBoolean());
    }

    /** The n-th command the server got, waiting out the 250 ms kept between two. */
    static String serverGot(class_310 mc, int n) throws InterruptedException {
        // Waiting until the size exceeds n guarantees that index n exists when it is read.
        var commands = mc.method_1562().commands();
        await(() -> commands.size() > n);
        return commands.get(n);
    }

    private static void reset(Setting<?>... settings) {
        for (Setting<?> s : settings) s.reset();
    }

    @Test
    void aLineIsParsedAndAWrongOneExplained() {
        Host.start();
        assertEquals("Unknown command .toggel. Did you mean .toggle?", one(".toggel radar"));
        assertTrue(one(".set radar").startsWith("Missing <setting>: the setting to change. Usage: .set <module> <setting>"));
        assertTrue(one(".toggle radar extra").startsWith("Too many arguments: 'extra' is not expected"));
        assertTrue(one(".toggle \"radar").contains("the quote is never closed"));
        assertTrue(one(".toggle nosuch").contains("there is no module called 'nosuch'"));
        assertTrue(one(".help toggle").contains("<module>: the module to switch"));
        assertTrue(one(".modules Cosmetic").startsWith("Cosmetic: 3D Hand ["));
        // a prefix not followed by a letter is chat for the server
        assertTrue(VantageClient.chatCommand(".5 blocks"));
        assertTrue(VantageClient.chatCommand("..."));
        // A prefix followed by a letter is taken as a command, even an unknown one, so it is
        // answered locally rather than sent.
        assertFalse(VantageClient.chatCommand(".toggel"));
    }

    @Test
    void typingACommandIsCompleted() {
        Host.start();
        Commands c = Commands.main();
        // The second argument is the cursor index. Here 4 is the end of ".tog".
        assertTrue(c.suggest(".tog", 4).items().contains("toggle"));
        assertEquals(List.of("radar"), c.suggest(".toggle rad", 11).items());
        assertTrue(c.suggest(".set zoom ", 10).items().contains("cinematic-camera"));
        // Cursor 29 is the end of the line. The typed "of" narrows the boolean's values to off.
        assertEquals(List.of("off"), c.suggest(".set zoom cinematic-camera of", 29).items());
        // An unknown setting name yields no value suggestions at all, rather than an error.
        assertEquals(List.of(), c.suggest(".set zoom nosuch ", 17).items());
        // the chat hook takes our suggestions only for command lines
        assertTrue(ChatCompletion.forLine(".tog", 4).join().list().contains("toggle"));
        assertNull(ChatCompletion.forLine("hello", 5));
    }

    @Test
    void setKeepsTheClosestValueAndRefusesAWrongOne() {
        Host.start();
        Zoom zoom = Modules.get(Zoom.class);
        Macro macro = Modules.get(Macro.class);
        Radar radar = Modules.get(Radar.class);
        try {
            // 4.3 is not accepted as given, so the nearest accepted value, 4.5, is stored and
            // named in the reply.
            assertEquals("Zoom Zoom is now 4.5 (the closest value it accepts)", one(".set zoom zoom 4.3"));
            assertEquals(4.5, zoom.zoom.get().doubleValue());
            // Module and setting names match regardless of case and separators, so "Zoom
            // CinematicCamera" reaches the cinematic-camera setting completed above.
            assertEquals("Zoom Cinematic camera is now on", one(".set Zoom CinematicCamera on"));
            // The quotes keep "bottom right" as one argument.
            assertEquals("Radar Corner is now Bottom Right", one(".set radar corner \"bottom right\""));
            // A string setting takes the rest of the line, so "/home 2" needs no quotes.
            assertEquals("Macro Command is now /home 2", one(".set macro command /home 2"));
            assertTrue(one(".set zoom zoom abc").startsWith("Wrong <value>: 'abc' is not a number. Expected a number from 1.5 to 20"));
            assertTrue(one(".set radar corner middle").contains("'middle' is not one of the choices"));
            // The refused 'middle' left the earlier value in place.
            assertEquals("Bottom Right", radar.corner.get());
        } finally {
            reset(zoom.zoom, zoom.cinematic, radar.corner, macro.command);
        }
    }

    @Test
    void resetPutsOneOrEverySettingBackButKeepsTheUpdateAndPresenceChoices() {
        Host.start();
        Zoom zoom = Modules.get(Zoom.class);
        ClickGuiModule gui = Modules.get(ClickGuiModule.class);
        boolean auto = gui.auto.on();
        try {
            Host.say(".set zoom zoom 8");
            Host.say(".set zoom smoothness 20");
            // The zoom setting goes back to 4.0 alone. The next full reset therefore only has
            // smoothness left, which is 1 setting, and a third reset finds nothing to change.
            assertEquals("Zoom Zoom is back to 4.0", one(".reset zoom zoom"));
            assertEquals("Reset 1 setting of Zoom to the defaults", one(".reset zoom"));
            assertEquals("Zoom was already on its defaults", one(".reset zoom"));

            // The auto-update choice is flipped before the module reset, to show that reset leaves
            // it as the user set it while menu-size returns to 1.0.
            Host.say(".set clickgui auto-update " + (auto ? "off" : "on"));
            Host.say(".set clickgui menu-size 1.2");
            assertTrue(one(".reset clickgui").endsWith(" of ClickGUI to the defaults"));
            assertEquals(1.0, gui.size.get().doubleValue());
            assertEquals(!auto, gui.auto.on());
        } finally {
            reset(zoom.zoom, zoom.smoothness);
            // auto is restored with set rather than reset, because reset keeps this choice.
            gui.auto.set(auto);
        }
    }

    @Test
    void versionNamesBothVersions() {
        Host.start();
        assertEquals("Vantage 1.0.0 for Minecraft 1.21.11", one(".version"));
    }

    @Test
    void debugWritesAModulesLinesToTheLogUntilSwitchedOff() throws Exception {
        Host.start();
        ServiceDemo demo = Modules.get(ServiceDemo.class);
        // The debug target and the ServiceDemo commands need developer mode. devForTest(null) in
        // the finally block is how this is undone.
        Modules.devForTest(true);
        try {
            assertEquals("Debug for service-demo is now on", one(".debug servicedemo on"));
            assertEquals("Debug is on for: service-demo", one(".debug list"));
            demo.setEnabled(true); // scans the chunks around the player off the client thread
            Host.say(":tick 20");
            await(() -> {
                // The log file is read from under Config.dir() and polled until the job's line
                // appears, since the scan runs off the client thread.
                try { return file("logs/vantage.log").contains("job chunk 0, 0 has no Chest"); }
                catch (Exception e) { return false; }
            });
            assertEquals("Say on or off: .debug service-demo on", one(".debug service-demo"));
            assertEquals("Debug is off again for 1 source", one(".debug off"));
            assertEquals("Debug is off everywhere", one(".debug list"));
            assertTrue(one(".debug nosuch on").contains("there is no module or core source called 'nosuch'"));
        } finally {
            demo.setEnabled(false);
            Modules.devForTest(null);
            Host.say(".debug off");
        }
        // With debug off everywhere, the saved config.json must contain no "debug" text at all.
        Config.save();
        assertFalse(file("config.json").contains("debug"));
    }

    @Test
    void hudListsHidesShowsMovesAndResetsPanels() {
        Host.start();
        try {
            // Each list line gives the panel id, its name, its placement with "(default)" when
            // unchanged, its visibility, then more detail.
            assertTrue(one(".hud list").contains("\nradar: Radar, in the top-left stack (default), shown, module "));
            assertEquals("Radar is now hidden", one(".hud hide radar"));
            assertTrue(one(".hud list").contains("radar: Radar, in the top-left stack (default), hidden"));
            assertTrue(one(".hud show radar").startsWith("Radar is now shown"));
            assertEquals("Radar is now in the bottom-right stack", one(".hud move radar bottom-right"));
            // center is a pinned position, not one of the stacks, so the reply says pinned rather
            // than naming a stack.
            assertEquals("Radar is now pinned at center", one(".hud move radar center"));
            assertTrue(one(".hud hide").startsWith("Say which panel: .hud hide <panel>"));
            assertTrue(one(".hud move radar").startsWith("Say which panel and where"));
            assertEquals("Radar is back in its default place and shown", one(".hud reset radar"));
            assertTrue(one(".hud list").contains("radar: Radar, in the top-left stack (default), shown"));
        } finally {
            // Reset again here so that a failed assertion does not leave Radar hidden or moved for
            // later tests.
            Host.say(".hud reset radar");
        }
    }

    @Test
    void configsAreSavedListedLoadedAndDeleted() throws Exception {
        Host.start();
        Radar radar = Modules.get(Radar.class);
        boolean was = radar.on();
        try {
            assertEquals("Saved Mine", one(".config save Mine"));
            // The profile file name is the lower-cased name, so Mine is stored as mine.json.
            assertTrue(Files.exists(Profiles.dir().resolve("mine.json")));
            // The number in parentheses is the count of modules switched on in the profile. The
            // active profile follows after a "  ·  " separator.
            assertTrue(one(".configs").matches(".*Mine \\(\\d+ on\\).*  ·  active: Mine"));
            // Any change after saving marks the active profile as edited, and loading it again
            // puts Radar back to its saved state.
            radar.toggle();
            assertTrue(one(".config list").endsWith("active: Mine (edited)"));
            assertEquals("Loaded Mine", one(".config load Mine"));
            assertEquals(was, radar.on());
            assertEquals("No config called Nosuch", one(".config load Nosuch"));
            assertEquals("Deleted Mine", one(".config delete Mine"));
            assertFalse(Files.exists(Profiles.dir().resolve("mine.json")));
        } finally {
            radar.setEnabled(was);
        }
    }

    @Test
    void aConfigGoesOutAsACodeOnTheClipboardAndComesBackIn() {
        class_310 mc = Host.start();
        try {
            assertTrue(one(".config export keys").matches("Copied current setup \\(\\d+ characters\\)"));
            // The exported code is read straight from the clipboard through
            // field_1774.method_1460().
            String code = mc.field_1774.method_1460();
            assertTrue(code.startsWith("VNT1:"), code);
            assertTrue(one(".config import").endsWith("Save it with .config import save <name>"));
            assertEquals("Saved Shared from the code. Click it to load it", one(".config import save Shared"));
            assertTrue(one(".config list").contains("Shared ("));
            // A code is saved only once. After the save above, nothing is held, so a second save
            // is refused.
            assertEquals("Nothing to save: import a code first", one(".config import save Other"));

            // The last six characters are replaced, so the code no longer matches what was
            // exported, and import must not offer to save it.
            mc.field_1774.method_1455(code.substring(0, code.length() - 6) + "AAAAAA");
            assertFalse(one(".config import").contains("Save it"));
            assertEquals("Import dropped", one(".config import cancel"));
        } finally {
            // The imported profile is deleted even on failure, so later .config list checks do not
            // see it.
            Host.say(".config delete Shared");
        }
    }

    @Test
    void seedIsCheckedAgainstTheLoginHash() throws Exception {
        class_310 mc = Host.start();
        class_4543 biomes = mc.field_1687.method_22385();
        // The world's field_20641 is kept here and put back in finally, because the client and its
        // world are shared with every later test.
        long hash = biomes.field_20641;
        biomes.field_20641 = class_4543.method_27984(42); // the server's login hash for seed 42
        try {
            assertEquals("Seed 42 matches this world's login hash", one(".seed 42"));
            assertEquals("Seed 99162322 does not match this world's login hash (results with it are unverified on this server)",
                one(".seed hello"));
            // The confirmed-seed line reaches leaks/localhost.log on later ticks, so the ticks are
            // run and the file is polled.
            Host.say(":tick 40");
            await(() -> {
                try { return file("leaks/localhost.log").contains("SEED 42 (42) confirmed by the login hash"); }
                catch (Exception e) { return false; }
            });
        } finally {
            biomes.field_20641 = hash;
        }
    }

    @Test
    void friendsAreAddedRemovedAndListed() {
        Host.start();
        assertEquals("Zed_12 added as a friend", one(".friend Zed_12"));
        assertTrue(one(".friends").contains("Zed_12"));
        // .f on an existing friend removes them. Names match regardless of case, and the reply
        // echoes the name as it was typed.
        assertEquals("zed_12 removed from friends", one(".f zed_12"));
        assertEquals("Zed_12 is not a friend", one(".unfriend Zed_12"));
        Host.say(".friend Zed_12");
        assertEquals("Zed_12 removed from friends", one(".unfriend Zed_12"));
        assertFalse(Friends.is("Zed_12"));
        // A one-letter name is refused before anything is added.
        assertEquals("That's not a player name", one(".friend a"));
    }

    @Test
    void thePrefixChangesButNeverToALetterASpaceOrSlash() {
        Host.start();
        try {
            assertEquals("Commands now start with !. Type !help for the list, !prefix . to go back to the dot", one(".prefix !"));
            assertEquals("Vantage 1.0.0 for Minecraft 1.21.11", one("!version"));
            // After the change, a line with the old prefix goes to the server as plain chat.
            assertTrue(VantageClient.chatCommand(".version")); // the old prefix is plain chat now
            assertEquals("The prefix was not changed: the prefix cannot be a letter or a digit", one("!prefix a"));
            assertEquals("The prefix was not changed: the prefix cannot be / because that starts a server command", one("!prefix /"));
            assertEquals("The prefix was not changed: the prefix is one character", one("!prefix ab"));
            assertTrue(one("!prefix .").startsWith("Commands now start with ."));
        } finally {
            // The prefix is stored in ClickGuiModule's commandPrefix setting, so resetting that
            // setting restores the dot.
            Modules.get(ClickGuiModule.class).commandPrefix.reset();
        }
        assertEquals('.', CommandLine.prefix());
    }

    @Test
    void crackCollectsEvidenceChecksASeedAndClears() throws Exception {
        Host.start();
        // Clearing first means evidence saved by an earlier run cannot change the counts checked
        // below.
        Host.say(".crack clear");
        assertTrue(one(".crack types").endsWith(", trial_chambers, village"));
        assertEquals("Saved village at chunk 10 20: structure data 1/4 pieces, 9 of 36 bits", one(".crack add village 10 20"));
        // The same type at the same chunk is refused as a duplicate, leaving the count at 1/4.
        assertEquals("already have that village", one(".crack add village 10 20"));
        assertTrue(one(".crack").startsWith("structure data: 1/4 pieces (9 of 36 bits)"));
        Host.say(":tick 20");
        // The evidence file is written on later ticks, so it is polled for the village entry.
        await(() -> {
            try { return file("crack/localhost-evidence.json").contains("\"name\":\"village\""); }
            catch (Exception e) { return false; }
        });
        // This test did not set the login hash to 42's, so the check reports a mismatch and still
        // gives its results.
        assertTrue(one(".crack check 42").startsWith("Seed 42: login hash does not match (unverified on this server). Coal: "));
        assertTrue(one(".crack add bogus 1 2").startsWith("unknown type bogus. Known: treasure, ancient_city"));
        assertEquals("numbers expected", one(".crack add village x y"));
        assertEquals("Evidence cleared", one(".crack clear"));
        assertTrue(one(".crack status").startsWith("No structure data yet"));
    }

    @Test
    void macroSetsItsCommandDelaysAndTriesAndRuns() throws Exception {
        class_310 mc = Host.start();
        Macro m = Modules.get(Macro.class);
        try {
            assertTrue(one(".macro").startsWith("Macro off: /tpa, every 1.0 to 2.0 s, 20 tries."));
            assertEquals("Commands start with a slash: .macro /tpa Name", one(".macro home 1"));
            assertEquals("Macro command set to /home 1. .macro start when ready", one(".macro /home 1"));
            // The two delays are stored smaller first, so "3 2" becomes 2.0 to 3.0 s.
            assertEquals("Delay 2.0 to 3.0 s", one(".macro delay 3 2"));
            // 0 lies outside 1 to 120, so the reply gives the range and no delay is changed.
            assertEquals("Delays must be 1 to 120 seconds", one(".macro delay 0"));
            assertEquals("That's not a number", one(".macro tries x"));
            assertEquals("2 tries", one(".macro tries 2"));
            // The server's command count is taken before starting, so serverGot reads the first
            // command this macro sends.
            int sent = mc.method_1562().commands().size();
            List<String> out = Host.say(".macro start"); // the first send goes out at once
            assertTrue(out.contains("[Vantage] Macro started"), out.toString());
            // The server receives the command without its leading slash.
            assertEquals("home 1", serverGot(mc, sent));
            assertTrue(one(".macro").startsWith("Macro on (1 sent): /home 1, every 2.0 to 3.0 s, 2 tries."));
            // Stopping adds two chat lines, so Host.say is compared directly instead of using one.
            assertEquals(List.of("[Vantage] Macro off after 1 send", "[Vantage] Macro stopped"), Host.say(".macro stop"));
            assertEquals("Macro is already off", one(".macro stop"));
        } finally {
            m.setEnabled(false);
            reset(m.command, m.minDelay, m.maxDelay, m.tries);
        }
    }

    @Test
    void rtpSetsTheTargetAndRadiusAndStartsAndStopsTheLoop() throws Exception {
        class_310 mc = Host.start();
        RtpLoop rtp = Modules.get(RtpLoop.class);
        int sent = mc.method_1562().commands().size();
        try {
            assertTrue(one(".rtp").startsWith("RTP loop off: target 0 0, radius 1.0 km, 12 m away."));
            // The target is rounded to steps of 100: 1234 becomes 1200 and -5678 becomes -5700.
            // The radius of 2000 m is shown as 2.0 km.
            assertEquals("Target 1200 -5700, radius 2.0 km. .rtp start when ready", one(".rtp 1234 -5678 2000"));
            // 40 is below the lower limit of 50, so the radius stays at 2.0 km until the next line
            // sets 500.
            assertEquals("Radius must be 50 to 25000", one(".rtp radius 40"));
            assertEquals("Radius 500 m", one(".rtp radius 500"));
            assertEquals("That's not a number: .rtp X Z [radius]", one(".rtp x y"));
            assertEquals("Coordinates must be within ±300000", one(".rtp 400000 0"));
            assertTrue(Host.say(".rtp start").contains("[Vantage] RTP loop started"));
            assertTrue(serverGot(mc, sent).startsWith("rtp"));
            // The player stands about 12 m from 0 0, and √(1200² + 5700²) ≈ 5825 m, shown as 5.8
            // km.
            assertTrue(one(".rtp").startsWith("RTP loop on: target 1200 -5700, radius 500 m, 5.8 km away."));
            assertTrue(Host.say(".rtp stop").contains("[Vantage] RTP loop stopped"));
            // The player's position rounds to 0 0.
            assertEquals("Target set to 0 0", one(".rtp here")); // the target keeps steps of 100 blocks
        } finally {
            rtp.setEnabled(false);
            reset(rtp.targetX, rtp.targetZ, rtp.radius);
        }
    }

    @Test
    void demoCountsListsAndForgetsMarkedChunksForDevelopersOnly() {
        Host.start();
        ServiceDemo demo = Modules.get(ServiceDemo.class);
        // Before developer mode is on, .demo is not a known command.
        assertTrue(one(".demo").startsWith("Unknown command .demo."));
        Modules.devForTest(true);
        try {
            assertEquals("Service Demo is off. Turn it on with .toggle service-demo", one(".demo"));
            demo.setEnabled(true);
            // A chest at x 3, z 20 lies in chunk 0, 1, because 3 >> 4 is 0 and 20 >> 4 is 1. That
            // is the chunk the list names.
            Host.say("/setblock 3 -60 20 chest");
            assertEquals("Demo: 1 chunk", one(".demo count"));
            assertTrue(one(".demo list").startsWith("1. chunk 0, 1: "));
            assertEquals("Demo: forgot 1 chunks in this dimension", one(".demo clear"));
            assertEquals("Demo: 0 chunks", one(".demo"));
        } finally {
            // The chest is removed again so that the shared world is left as it was found.
            Host.say("/setblock 3 -60 20 air");
            demo.setEnabled(false);
            Modules.devForTest(null);
        }
    }

    @Test
    void vantageCountsTheUsersOnlineAndOnThisServer(@TempDir Path dir) throws Exception {
        class_310 mc = Host.start();
        VantageOnline online = Modules.get(VantageOnline.class);
        UUID me = mc.field_1724.method_5667();
        // betaForTest(online, true, null) in the finally block undoes this call.
        Modules.betaForTest(online, true, true);
        // try-with-resources closes the rig before the finally block switches the module off and
        // undoes the beta flag.
        try (PresenceRig rig = new PresenceRig(dir, Set.of(me))) {
            assertEquals("Vantage Online is off. Turn it on with .toggle vantage-online", one(".vantage"));
            online.setEnabled(true);
            rig.ping(mc, me);
            assertEquals("Vantage online: 1. On this server: nobody else", one(".vantage"));
            await(Presence::isOwner); // the service hands the owner list to an owner
            List<String> all = Host.say(".vantage all");
            // The first line carries the header and at least one more line must follow it.
            assertTrue(all.get(0).startsWith("[Vantage] Vantage online: ") && all.size() > 1, all.toString());
        } finally {
            online.setEnabled(false);
            Modules.betaForTest(online, true, null);
        }
    }
}
