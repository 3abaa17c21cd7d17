/*
 * Checks what the mod keeps under its config folder by using it as a user would (chat commands,
 * ticks and the calls the screens make) and then reading the files back as JSON or text. Module
 * settings, profiles, friends and the config folder outlast each test, so every test puts back
 * what it changed in a finally block. Writes are batched, so a test either calls Stores.flush or
 * ticks and polls before it reads a file. Only the rolling-log test works in its own temporary
 * folder.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.vantage.Host;
import dev.vantage.core.log.RollingFile;
import dev.vantage.core.store.Stores;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.finder.SeedCoal;
import dev.vantage.module.render.Radar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_2703;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod keeps on disk under config/vantage, reached as the user reaches it. */
class SavedDataTest {
    /**
     * Resolved under Config.dir, so the paths follow wherever the host put the game folder.
     */
    private static Path cfg(String name) {
        return Config.dir().resolve(name);
    }

    private static JsonObject json(Path p) throws Exception {
        // Throws if the file is not a JSON object, which fails the test.
        return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
    }

    @Test
    void aChangeReachesConfigJsonWithinASecond() throws Exception {
        Host.start();
        Radar radar = Modules.get(Radar.class);
        // Saved so the finally block can give later tests the range they expect.
        double was = radar.range.get().doubleValue();
        try {
            Host.say(".set radar range 136");
            JsonObject radarEntry = null;
            // 40 passes of 50 ms give about two seconds, twice the write limit; each pass ticks
            // once, because the write happens on a tick.
            for (int i = 0; i < 40; i++) { // Config.tick writes at most once a second
                Thread.sleep(50);
                Main.ticks(1);
                radarEntry = json(cfg("config.json")).getAsJsonObject("modules").getAsJsonObject("Radar");
                // Stops as soon as 136 is on disk; otherwise the last read is what the asserts
                // below check.
                if (radarEntry.getAsJsonObject("settings").get("Range").getAsDouble() == 136) break;
            }
            assertEquals(136, radarEntry.getAsJsonObject("settings").get("Range").getAsDouble());
            // The bind and enabled state are written in the same entry as the settings.
            assertEquals(radar.bind, radarEntry.get("bind").getAsInt());
            assertEquals(radar.isEnabled(), radarEntry.get("enabled").getAsBoolean());
        } finally {
            radar.range.set(was);
        }
    }

    @Test
    void anOldModuleNameInAProfileLoadsIntoTheRenamedModule() throws Exception {
        Host.start();
        SeedCoal ores = Modules.get(SeedCoal.class);
        double was = ores.chunks.get().doubleValue();
        Path file = Profiles.dir().resolve("zz-old.json");
        Files.createDirectories(file.getParent());
        // Written by hand under the old module name "Seed Coal"; loading must put its "Chunk
        // radius" of 3 into SeedCoal's chunks setting.
        Files.writeString(file, "{\"name\":\"Zz Old\",\"v\":1,\"modules\":{\"Seed Coal\":{\"settings\":{\"Chunk radius\":3}}}}");
        try {
            Host.say(".config list");
            assertTrue(Host.say(".config load Zz Old").get(0).contains("Loaded Zz Old"));
            assertEquals(3, ores.chunks.get().doubleValue());
        } finally {
            Files.deleteIfExists(file);
            Profiles.forget();
            ores.chunks.set(was);
        }
    }

    @Test
    void aRenamedProfileMovesToItsNewFileAndLoadsUnderItsNewName() throws Exception {
        Host.start();
        Radar radar = Modules.get(Radar.class);
        double was = radar.range.get().doubleValue();
        try {
            radar.range.set(72.0);
            Host.say(".config save Zzmine");
            // The file name is the profile name in lower case, so "Zzmine" lives in zzmine.json
            // and moves to zzyours.json.
            assertTrue(Profiles.rename("Zzmine", "Zzyours").ok()); // the Configs page's rename
            assertFalse(Files.exists(Profiles.dir().resolve("zzmine.json")));
            JsonObject yours = json(Profiles.dir().resolve("zzyours.json"));
            assertEquals("Zzyours", yours.get("name").getAsString());
            assertEquals(72, yours.getAsJsonObject("modules").getAsJsonObject("Radar").getAsJsonObject("settings").get("Range").getAsDouble());
            // Set away from 72 so the load below has to read the saved value back from the file.
            radar.range.set(200.0);
            Host.say(".config load Zzyours");
            assertEquals(72, radar.range.get().doubleValue());
            // config.json records the active profile by name under "profile".
            assertEquals("Zzyours", json(cfg("config.json")).getAsJsonObject("profile").get("name").getAsString());
        } finally {
            Host.say(".config delete Zzyours");
            // Removes the old file as well, in case the rename did not move it.
            Files.deleteIfExists(Profiles.dir().resolve("zzmine.json"));
            Profiles.forget();
            radar.range.set(was);
        }
    }

    @Test
    void aCodeCarriesOnlyTheAskedForPartsAndSurvivesAChatPaste() {
        class_310 mc = Host.start();
        Host.say(".config export hud theme");
        // The export's code is read back through mc.field_1774.
        String code = mc.field_1774.method_1460();
        assertTrue(code.startsWith("VNT1:"), code);
        // pasted back out of a chat: quoted, broken over two lines, a word after it
        ConfigShare.Decoded d = ConfigShare.decode("> " + code.substring(0, 40) + "\n> " + code.substring(40) + " thanks!");
        assertTrue(d.ok(), d.error());
        // Module settings come along even though only hud and theme were asked for.
        assertTrue(d.modules().has("Radar"));
        assertEquals(List.of("HUD layout", "theme"), d.extraParts()); // no keybinds unless asked for
        int at = code.length() / 2;
        // Changes the middle character to 'A', or to 'B' if it already was 'A', so the code keeps
        // its length but is damaged and must be refused.
        String damaged = code.substring(0, at) + (code.charAt(at) == 'A' ? 'B' : 'A') + code.substring(at + 1);
        assertTrue(ConfigShare.decode(damaged).error().startsWith("The code is damaged"));
    }

    @Test
    void aFriendIsWrittenByNameAndByTheIdTheTabListGives() throws Exception {
        class_310 mc = Host.start();
        UUID id = UUID.randomUUID();
        // The tab entry gives the name an id, which the friend store writes next to the name.
        mc.method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136, class_2703.class_5893.field_29138),
            List.of(new class_2703.class_2705(id, new GameProfile(id, "Zedfriend"), true, class_1934.field_9215))));
        try {
            Host.say(".friend Zedfriend");
            // Forces the batched writes out so the files can be read at once.
            Stores.flush();
            assertTrue(Files.readString(cfg("friends.json")).contains("\"Zedfriend\""));
            assertEquals(id.toString(), json(cfg("friend-ids.json")).get("Zedfriend").getAsString());
            Host.say(".friend Zedfriend");
            Stores.flush();
            assertFalse(Files.readString(cfg("friends.json")).contains("Zedfriend"));
        } finally {
            // Toggles only if the friend is still set, because toggle flips the state and would
            // otherwise add the friend back.
            if (Friends.is("Zedfriend")) Friends.toggle("Zedfriend");
            mc.method_1562().remove(id);
        }
    }

    @Test
    void theAnswersLeaveTheirMarkers() throws Exception {
        Host.start();
        // Confirm on the terms screen: the terms, presence yes and the auto update default
        assertEquals("confirmed " + Terms.VERSION, Files.readString(cfg("terms-answer")).trim());
        assertEquals("yes", Files.readString(cfg("presence-answer")).trim());
        assertEquals(String.valueOf(PresenceConsent.VERSION), Files.readString(cfg("presence-answer-version")).trim());
        assertTrue(Files.exists(cfg("auto-update-default")));

        ClickGuiModule gui = Modules.get(ClickGuiModule.class);
        // Read before the flip so the finally block can put back the file's earlier state.
        boolean beta = Files.exists(cfg("beta"));
        try {
            gui.betaFeatures.toggle(); // the ClickGUI switch; read at the next start
            // The switch writes or deletes the beta file at once, not on the next save.
            assertEquals(!beta, Files.exists(cfg("beta")));
            Config.save();
            assertFalse(json(cfg("config.json")).toString().contains("Beta features")); // the file is its only store
        } finally {
            gui.betaFeatures.set(beta);
        }
    }

    @Test
    void theMainLogTakesTheModsLines() throws Exception {
        Host.start();
        // The {} placeholder must come out formatted, so the log is searched for the finished
        // text.
        Vantage.LOG.warn("saved data check {}", 4711);
        Stores.flush();
        String log = Files.readString(cfg("logs/vantage.log"));
        // A line from the start, logged when the terms were found confirmed.
        assertTrue(log.contains("Terms confirmed (version " + Terms.VERSION + ")"));
        assertTrue(log.lines().anyMatch(l -> l.contains("WARN") && l.contains("saved data check 4711")), log);
    }

    @Test
    void aLogRollsOverAtItsSizeAndKeepsItsGenerations(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("x.log");
        // A 20-byte limit, two kept generations, and Runnable::run so each write happens on this
        // thread. Each line is 11–12 bytes with its newline, so every append after the first would
        // pass 20 and rolls first: x.log moves to .1 and .1 to .2. By the fourth line, x.log holds
        // "fourth", .1 "third", .2 "second", and "first" is dropped.
        RollingFile log = new RollingFile(f, 20, 2, System::currentTimeMillis, Runnable::run, true, p -> {});
        for (String l : List.of("first line", "second line", "third line", "fourth line")) log.append(l);
        assertEquals("fourth line\n", Files.readString(f));
        assertEquals("third line\n", Files.readString(dir.resolve("x.log.1")));
        assertEquals("second line\n", Files.readString(dir.resolve("x.log.2")));
        assertFalse(Files.exists(dir.resolve("x.log.3"))); // the oldest generation is gone
    }

    @Test
    void scanCountsAreRememberedPerServer() throws Exception {
        Host.start();
        // Counts are kept per server, so the host's localhost server writes them to
        // scans/localhost.json under the given key.
        ScanMemory.remember("base test 4 5", Map.of("chest", 3));
        ScanMemory.save();
        Stores.flush();
        assertEquals(3, json(cfg("scans/localhost.json")).getAsJsonObject("base test 4 5").get("chest").getAsInt());
    }
}
