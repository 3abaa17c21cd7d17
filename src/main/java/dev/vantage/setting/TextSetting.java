package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A short line of text saved as plain text in the config, for values
 * that have to be typed rather than picked. Kept to one line of at
 * most {@link #MAX} characters.
 */
public class TextSetting extends Setting<String> {
    /** Longest stored value. */
    public static final int MAX = 160;

    public TextSetting(String name, String description, String def) {
        super(name, description, def);
    }

    public String text() {
        return value;
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    protected String validate(String v) {
        // Fold to one line and cut to MAX.
        if (v == null) throw new Invalid("no text");
        // Lone carriage returns are removed and line feeds become spaces, so "a\r\nb" becomes "a
        // b".
        String one = v.replace("\r", "").replace("\n", " ");
        // Cut at MAX UTF-16 chars, not code points.
        return one.length() > MAX ? one.substring(0, MAX) : one;
    }

    @Override
    protected String parse(JsonElement e) {
        // A number or boolean primitive is accepted and read as its text.
        if (!e.isJsonPrimitive()) throw new Invalid("expected text");
        return e.getAsString();
    }
}
