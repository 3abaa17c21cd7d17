/*
 * Writes a JSON array describing every module in Modules.all() and its settings to the given file.
 * Each module object has a name, description, category, an optional owner and group, and a
 * settings array. Each setting gets a type label and, for value types, its default and any range
 * or options. Failures are logged as a warning, not thrown.
 */
package dev.vantage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.vantage.core.Modules;
import dev.vantage.core.Vantage;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BlockListSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.Header;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.Setting;
import dev.vantage.setting.TextSetting;

import java.nio.file.Files;
import java.nio.file.Path;

public final class SettingsDump {
    /**
     * If file has no parent, getParent is null, and the resulting exception is caught and logged
     * like any other write failure.
     */
    static void write(Path file) {
        JsonArray mods = new JsonArray();
        for (dev.vantage.core.Module m : Modules.all()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", m.name);
            o.addProperty("description", m.description);
            o.addProperty("category", m.category.name());
            if (m.owner != null) o.addProperty("owner", m.owner.name);
            // The group is left out when it is an empty string, just as owner is left out when it
            // is null.
            if (!m.group.isEmpty()) o.addProperty("group", m.group);
            JsonArray ss = new JsonArray();
            for (Setting<?> s : m.settings) {
                JsonObject j = new JsonObject();
                j.addProperty("name", s.name);
                j.addProperty("description", s.description);
                // The pattern switch takes the first matching case; setting types not listed fall
                // to default and are labelled with their simple class name.
                switch (s) {
                    case Header h -> j.addProperty("type", "header");
                    case BoolSetting b -> {
                        j.addProperty("type", "switch");
                        j.addProperty("default", b.defaultValue() ? "on" : "off");
                    }
                    case NumberSetting n -> {
                        j.addProperty("type", "slider");
                        j.addProperty("default", n.defaultValue());
                        j.addProperty("min", n.min);
                        j.addProperty("max", n.max);
                        j.addProperty("step", n.step);
                    }
                    case ModeSetting md -> {
                        j.addProperty("type", "choice");
                        j.addProperty("default", md.defaultValue());
                        JsonArray opts = new JsonArray();
                        md.modes.forEach(opts::add);
                        j.add("options", opts);
                    }
                    case ColorSetting c -> {
                        j.addProperty("type", "colour");
                        // Printed as eight hex digits, so a default of -16711936 becomes
                        // "#FF00FF00".
                        j.addProperty("default", String.format("#%08X", c.defaultValue()));
                    }
                    case TextSetting t -> {
                        j.addProperty("type", "text");
                        j.addProperty("default", String.valueOf(t.defaultValue()));
                    }
                    case BlockListSetting bl -> {
                        j.addProperty("type", "blocks");
                        // Only the number of default blocks is written, e.g. "3 blocks", not the
                        // blocks themselves.
                        j.addProperty("default", bl.defaultValue().size() + " blocks");
                    }
                    case ActionSetting a -> j.addProperty("type", "button");
                    default -> j.addProperty("type", s.getClass().getSimpleName());
                }
                ss.add(j);
            }
            o.add("settings", ss);
            mods.add(o);
        }
        try {
            Files.createDirectories(file.getParent());
            // Replaces any existing file with pretty-printed JSON.
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(mods));
            Vantage.LOG.info("UI INFO settings dump: {} modules -> {}", mods.size(), file);
        } catch (Exception e) {
            Vantage.LOG.warn("settings dump failed", e);
        }
    }

    private SettingsDump() {
    }
}
