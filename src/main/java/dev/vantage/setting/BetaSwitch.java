package dev.vantage.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;

/**
 * The beta-features toggle. It is off by default and bridges to an
 * on-disk switch file: the value is read and written on demand and
 * NOT stored in the normal config file.
 */
public class BetaSwitch extends BoolSetting {
    /**
     * Off is the starting value; the constructor then copies the disk state into value, so a fresh
     * instance matches the switch file.
     */
    public BetaSwitch(String name, String description) {
        super(name, description, false);
        // Kept out of the config file because the switch file is the only store.
        storedIf(() -> false); // not in the config file: lives on disk
        value = Modules.betaFileExists(); // reflect what is on disk now
    }

    /**
     * Reads the disk on every call, so a change made to the file elsewhere shows at once.
     */
    @Override
    public boolean on() {
        return Modules.betaFileExists();
    }

    @Override
    public Boolean get() {
        return on();
    }

    @Override
    public void toggle() {
        set(!on());
    }

    /**
     * The base path is not used: on success no listeners run and the config is not marked dirty,
     * since the config does not hold this value.
     */
    @Override
    public String trySet(Boolean v) {
        if (v == null) return "no value";
        // Asking for the state already on disk does nothing and reports no error.
        if (v == on()) return null;
        // A non-null result is the reason the file could not be changed; value then stays as it
        // was.
        String why = Modules.setBetaFile(v);
        if (why != null) {
            Toasts.warn("Beta features", "Not changed: " + why);
            return why;
        }
        value = v;
        Toasts.ok("Beta features " + (v ? "on" : "off"), Modules.betaNeedsRestart()
            ? "Restart the game to apply" : "Same as this start, no restart needed");
        return null;
    }

    @Override
    public JsonElement save() {
        return JsonNull.INSTANCE;
    }

    @Override
    public boolean isDefault() {
        return !on(); // off by default
    }
}
