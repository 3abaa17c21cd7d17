package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.vantage.core.util.Fmt;

public class NumberSetting extends Setting<Double> {
    public final double min, max, step;
    /** Decimal places, derived from the step. */
    public final int decimals;
    /** A saved value that is ignored on load, keeping the current value. */
    private Double legacy;

    public NumberSetting(String name, String description, double def, double min, double max, double step) {
        super(name, description, def);
        this.min = min;
        this.max = max;
        this.step = step;
        // Decimals from the step: 1 or more gives 0, 0.1 to below 1 gives 1, smaller gives 2.
        // Example: step 0.25 gives 1 decimal.
        this.decimals = step >= 1 ? 0 : step >= 0.1 ? 1 : 2;
        if (step <= 0 || min > max) {
            throw new IllegalArgumentException(name + ": step must be above 0 and min not above max");
        }
    }

    /** The saved-config value to ignore when loading. */
    public NumberSetting legacy(double old) {
        legacy = old;
        return this;
    }

    public int i() {
        // Rounded, so 2.5 gives 3.
        return (int) Math.round(value);
    }

    public float f() {
        return value.floatValue();
    }

    @Override
    protected Double validate(Double v) {
        if (v == null || v.isNaN() || v.isInfinite()) {
            throw new Invalid("not a number");
        }
        // Snapped before clamping: with step 0.25, 0.37 becomes 0.25 because 0.37 / 0.25 = 1.48
        // rounds to 1.
        double s = Math.round(v / step) * step; // snap to the step
        return Math.max(min, Math.min(max, s));
    }

    /** The value as the slider displays it. */
    public String text() {
        return decimals == 0 ? String.valueOf(i()) : Fmt.fixed(value, decimals);
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    protected Double parse(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new Invalid("expected a number");
        }
        double v = e.getAsDouble();
        // A saved value equal to the legacy one keeps the current value.
        if (legacy != null && Math.abs(v - legacy) < 1e-9) return value;
        return v;
    }
}
