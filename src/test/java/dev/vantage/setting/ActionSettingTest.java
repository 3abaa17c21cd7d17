/*
 * Checks that CustomFov's reset action is left out of the saved config and ignored on load, while
 * the fov setting round-trips. The test saves fov 90 and adds a hand-edited value for the button
 * to the file. It then loads over fov 100 and expects 90, an empty button value and no reported
 * problems. Running the action afterwards restores the default. Finally puts the old fov back and
 * saves, so the file is left as found.
 */
package dev.vantage.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.Modules;
import dev.vantage.module.cosmetic.CustomFov;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ActionSettingTest {
    @Test
    void settingsRoundTripThroughTheFileWithoutTheirActions() throws Exception {
        Host.start();
        CustomFov m = Modules.get(CustomFov.class);
        double before = m.fov.get().doubleValue();
        Path file = Config.dir().resolve("config.json");
        try {
            m.fov.set(90.0);
            Config.save();
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject saved = root.getAsJsonObject("modules").getAsJsonObject(m.name).getAsJsonObject("settings");
            assertTrue(saved.has(m.fov.name));
            assertFalse(saved.has(m.reset.name));
            // a hand-edited value for the button is ignored, not reported
            saved.addProperty(m.reset.name, "pressed");
            Files.writeString(file, root.toString());
            m.fov.set(100.0);
            Config.load();
            assertEquals(90, m.fov.i());
            assertEquals("", m.reset.get());
            assertTrue(Config.problems().isEmpty(), Config.problems().toString());
            m.reset.action.run(); // the editor's Run button
            assertEquals(CustomFov.DEFAULT, m.fov.get().doubleValue());
        } finally {
            m.fov.set(before);
            Config.save();
        }
    }
}
