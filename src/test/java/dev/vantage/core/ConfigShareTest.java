/*
 * Checks that ConfigShare sees HUD panel places that went through a save and load, that an import
 * replaces them, and that its private copy step splits a long code into the expected number of
 * messages.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.vantage.Host;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ConfigShareTest {
    @Test
    void panelsSavedBeforeARestartAreSharedAndAnImportReplacesThem() {
        Host.start();
        Config.PANELS.put("Old panel", new int[]{10, 20});
        Config.save();
        Config.load(); // as the next start reads it
        assertTrue(ConfigShare.liveHud().getAsJsonObject("panels").has("Old panel"));
        // An import whose hud.panels is empty must drop a panel it does not name, not merge with
        // the existing map.
        ConfigShare.applyExtras(JsonParser.parseString("{\"hud\": {\"panels\": {}}}").getAsJsonObject());
        assertFalse(Config.PANELS.containsKey("Old panel"));
    }

    @Test
    void aCodeOfExactlyTwoDiscordPartsIsSentAsTwo() throws Exception {
        Host.start();
        // A no-op setter keeps copy's output inside the test, and the finally puts the field back
        // to null.
        ConfigShare.clipSet = s -> {};
        try {
            Method copy = ConfigShare.class.getDeclaredMethod("copy", String.class, String.class);
            copy.setAccessible(true);
            // copy is private, so it is reached by reflection. The code is 2 * (DISCORD - 100)
            // characters long, and the reply must count two messages, not three.
            var r = (Profiles.Result) copy.invoke(null, "x", "a".repeat(2 * (ConfigShare.DISCORD - 100)));
            assertTrue(r.msg().contains("as 2 messages"), r.msg());
        } finally {
            ConfigShare.clipSet = null;
        }
    }
}
