/*
 * A choice among a fixed list of named modes; set and load accept only values from that list.
 */
package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;

public class ModeSetting extends Setting<String> {
    public final List<String> modes;

    public ModeSetting(String name, String description, String def, String... modes) {
        super(name, description, def);
        this.modes = List.of(modes);
    }

    public boolean is(String m) {
        return value.equals(m);
    }

    public void cycle(int dir) {
        // floorMod wraps both ways: with modes A, B, C and value A, dir -1 gives index 2, so C. A
        // value not in the list has index -1, so dir 1 picks the first mode.
        int i = modes.indexOf(value);
        set(modes.get(Math.floorMod(i + dir, modes.size())));
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    protected String validate(String v) {
        // Membership is case-sensitive.
        if (v == null || !modes.contains(v)) {
            throw new Invalid("must be one of: " + String.join(", ", modes));
        }
        return v;
    }

    @Override
    protected String parse(JsonElement e) {
        if (!e.isJsonPrimitive()) throw new Invalid("expected one of: " + String.join(", ", modes));
        return e.getAsString();
    }
}
