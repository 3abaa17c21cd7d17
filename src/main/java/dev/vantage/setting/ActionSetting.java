/*
 * An editor button setting that holds no real value. It runs its Runnable when pressed, and it
 * neither saves nor loads anything.
 */
package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/**
 * A button in the editor that runs an action. Not stored, no value.
 */
public class ActionSetting extends Setting<String> {
    public final Runnable action;

    /**
     * The "" value is only a placeholder; the editor's "Run" button calls action.
     */
    public ActionSetting(String name, String description, Runnable action) {
        super(name, description, "");
        this.action = action;
    }

    @Override
    public JsonElement save() {
        // JSON null is written so the config holds no value for a button.
        return JsonNull.INSTANCE;
    }

    @Override
    protected String parse(JsonElement e) {
        // Whatever was stored is ignored, and the current placeholder is kept.
        return value;
    }
}
