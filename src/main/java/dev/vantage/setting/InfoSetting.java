package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.function.Supplier;

/**
 * Text shown in the editor, computed live. Not stored, no value.
 * Reads a supplier each time, so it always shows the current state.
 */
public class InfoSetting extends Setting<String> {
    private final Supplier<String> text;

    /**
     * The "" value is only a placeholder; text() is what gets shown.
     */
    public InfoSetting(String name, String description, Supplier<String> text) {
        super(name, description, "");
        this.text = text;
    }

    /** The current text, guarded so one bad supplier can't break the editor. */
    public String text() {
        try {
            // A null result shows as empty text. Only runtime exceptions are caught.
            String t = text.get();
            return t == null ? "" : t;
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Override
    public JsonElement save() {
        return JsonNull.INSTANCE;
    }

    @Override
    protected String parse(JsonElement e) {
        return value;
    }
}
