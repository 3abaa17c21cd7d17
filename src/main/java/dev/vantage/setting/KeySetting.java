package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A keyboard or mouse key, saved by its raw code. Mouse buttons are
 * stored as -100 minus the button number, so they cannot clash with
 * key codes.
 */
public class KeySetting extends Setting<Integer> {
    /** The unbound state. */
    public static final int NONE = -1;

    /** Mouse buttons are stored as this base minus the button number. */
    public static final int MOUSE_BASE = -100;

    /**
     * Key codes from 32 to 348 inclusive are accepted.
     */
    private static final int KEY_MIN = 32;
    private static final int KEY_MAX = 348;
    private static final int MOUSE_BUTTONS = 8;

    public KeySetting(String name, String description, int def) {
        super(name, description, def);
        if (!usable(def)) throw new IllegalArgumentException(name + ": " + def + " is not a key");
    }

    /** Whether a raw code is a bindable key or mouse button. */
    public static boolean usable(int code) {
        // Mouse codes run from -100 (button 0) down to -107 (button 7); -108 and below are
        // rejected.
        return code == NONE || (code >= KEY_MIN && code <= KEY_MAX)
            || (code <= MOUSE_BASE && code > MOUSE_BASE - MOUSE_BUTTONS);
    }

    /** The stored code for a mouse button number. */
    public static int mouse(int button) {
        // Example: button 3 is stored as -103.
        return MOUSE_BASE - button;
    }

    public boolean isSet() {
        return value != NONE;
    }

    public boolean isMouse() {
        // True only for mouse codes, because validate admits nothing below -1 except the mouse
        // range.
        return value <= MOUSE_BASE;
    }

    /** The button number a mouse code stands for (assumes {@link #isMouse}). */
    public int button() {
        // Example: -103 gives 3. For a keyboard code the result is meaningless.
        return MOUSE_BASE - value;
    }

    public void clear() {
        set(NONE);
    }

    @Override
    protected Integer validate(Integer v) {
        if (v == null || !usable(v)) throw new Invalid("not a key");
        return v;
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    protected Integer parse(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new Invalid("expected a key code");
        }
        // A whole number that is not a usable code is then rejected by validate.
        return e.getAsInt();
    }
}
