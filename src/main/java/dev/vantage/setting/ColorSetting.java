/*
 * An ARGB colour setting saved as a hex string through Colors.hex and read back through
 * Colors.parse.
 */
package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.vantage.core.util.Colors;

public class ColorSetting extends Setting<Integer> {
    public ColorSetting(String name, String description, int argb) {
        super(name, description, argb);
    }

    public int argb() {
        return value;
    }

    public int withAlpha(int a) {
        return Colors.withAlpha(value, a);
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(Colors.hex(value));
    }

    @Override
    protected Integer parse(JsonElement e) {
        if (!e.isJsonPrimitive()) throw new Invalid("expected a colour like #FF3366CC");
        // Every '#' is removed, so both #FF3366CC and FF3366CC are accepted.
        String hex = e.getAsString().replace("#", "");
        // One to eight hex digits pass; anything else, including nine digits, is rejected before
        // Colors.parse is called.
        if (!hex.matches("[0-9a-fA-F]{1,8}")) throw new Invalid("expected a colour like #FF3366CC");
        return Colors.parse(hex);
    }
}
