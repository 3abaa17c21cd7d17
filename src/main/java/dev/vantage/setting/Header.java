package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/** A section title drawn above the settings that follow it. No value. */
public class Header extends Setting<String> {
    public Header(String name) {
        // The name doubles as the value; nothing is ever written or loaded.
        super(name, "", name);
    }

    @Override
    public JsonElement save() {
        return JsonNull.INSTANCE;
    }

    @Override
    protected String parse(JsonElement e) {
        // Loading never changes a header.
        return value;
    }
}
