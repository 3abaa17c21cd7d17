/*
 * A bounded integer setting: out-of-range values are clamped to min..max rather than rejected.
 */
package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class IntSetting extends Setting<Integer> {
    public final int min, max;

    public IntSetting(String name, String description, int def, int min, int max) {
        super(name, description, def);
        // A bad range fails construction, so every instance starts with min <= def <= max.
        if (min > max || def < min || def > max) {
            throw new IllegalArgumentException(name + ": the default must lie inside min..max");
        }
        this.min = min;
        this.max = max;
    }

    public int i() {
        return value;
    }

    @Override
    protected Integer validate(Integer v) {
        if (v == null) throw new Invalid("not a number");
        // With min 0 and max 10, setting 15 stores 10 and -3 stores 0.
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    protected Integer parse(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new Invalid("expected a whole number");
        }
        double d = e.getAsDouble();
        // 3.0 passes and 3.5 is rejected. Numbers beyond the int range are clamped before the
        // cast, so 1e12 becomes Integer.MAX_VALUE and then max.
        if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d)) {
            throw new Invalid("expected a whole number");
        }
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, d));
    }
}
