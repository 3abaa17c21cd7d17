/*
 * Checks that SettingsDump.write produces a JSON array with one object per registered module, in
 * Modules.all() order. Each object gives the module's name, its category and its settings in
 * order. Boolean settings are also checked for the type switch and a default written as on or off.
 */
package dev.vantage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.Setting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsDumpTest {
    @Test
    void writesEveryRegisteredModuleWithItsSettings(@TempDir Path dir) throws Exception {
        Host.start(); // the modules as the start registers them
        // The shots folder does not exist in the fresh temp dir, so the test also needs write to
        // create missing parent folders.
        Path file = dir.resolve("shots/settings.json");

        SettingsDump.write(file);

        JsonArray dump = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        List<Module> mods = Modules.all();
        assertEquals(mods.size(), dump.size());
        for (int i = 0; i < mods.size(); i++) {
            Module m = mods.get(i);
            JsonObject o = dump.get(i).getAsJsonObject();
            assertEquals(m.name, o.get("name").getAsString());
            assertEquals(m.category.name(), o.get("category").getAsString());
            JsonArray ss = o.getAsJsonArray("settings");
            // The module name is the failure message, so a size mismatch says which module
            // differs.
            assertEquals(m.settings.size(), ss.size(), m.name);
            for (int j = 0; j < ss.size(); j++) {
                Setting<?> s = m.settings.get(j);
                JsonObject js = ss.get(j).getAsJsonObject();
                assertEquals(s.name, js.get("name").getAsString());
                // Only BoolSetting entries have their type and default compared. All other
                // settings are checked by name and position alone.
                if (s instanceof BoolSetting b) {
                    assertEquals("switch", js.get("type").getAsString());
                    assertEquals(b.defaultValue() ? "on" : "off", js.get("default").getAsString());
                }
            }
        }
    }
}
