package dev.vantage.setting;

import com.google.gson.JsonElement;

import dev.vantage.core.Config;
import dev.vantage.core.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A setting is a named, persisted value. Subclasses define how the
 * value is validated, read from JSON and saved.
 */
public abstract class Setting<T> {
    public final String name;
    public final String description;
    private String id;

    protected T value;

    protected final T defaultValue;

    /** Why a value was rejected, named and traceless. */
    public static final class Invalid extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public Invalid(String reason) {
            super(reason, null, false, false);
        }
    }

    private BooleanSupplier visible = () -> true;
    private final List<Runnable> listeners = new ArrayList<>(1);
    private boolean advanced;
    private dev.vantage.core.Module owner;

    protected Setting(String name, String description, T defaultValue) {
        this.name = name;
        this.description = description;
        // Taken from the name, so renaming the setting changes its config key unless withId fixed
        // it.
        this.id = idFor(name);
        this.value = defaultValue;
        this.defaultValue = defaultValue;
    }

    /** The name's id, or "unnamed" when the name gives no valid id. */
    private static String idFor(String name) {
        // Every setting whose name gives no valid id shares the key "unnamed".
        try {
            return Ids.of(name);
        } catch (IllegalArgumentException e) {
            return "unnamed";
        }
    }

    /** Config key of this setting. */
    public String id() {
        return id;
    }

    /** Fix the id so the key stays when the name changes. */
    @SuppressWarnings("unchecked")
    public <S extends Setting<T>> S withId(String fixedId) {
        // An invalid fixed id is refused at once, not replaced by "unnamed".
        if (!Ids.valid(fixedId)) {
            throw new IllegalArgumentException("bad setting id '" + fixedId + "'");
        }
        this.id = fixedId;
        return (S) this;
    }

    /** Set the module that owns this setting. */
    public void ownedBy(dev.vantage.core.Module module) {
        this.owner = module;
    }

    public dev.vantage.core.Module owner() {
        return owner;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public T get() {
        return value;
    }

    /**
     * The single rule on what counts as an acceptable value. Used by
     * {@link #set} and by {@link #load}, so it throws {@link Invalid}
     * to name the reason. It may also adjust the value it returns.
     */
    protected T validate(T v) {
        if (v == null) throw new Invalid("no value");
        return v;
    }

    /** Read a saved JSON element back into this setting's type. May throw. */
    protected abstract T parse(JsonElement e);

    /**
     * Set a new value, notify listeners and the owning module, and mark
     * the config dirty. Rejected values are silently not applied.
     */
    public void set(T v) {
        trySet(v);
    }

    /**
     * Try to set a value. Success applies it exactly like {@link #set};
     * failure stores nothing and returns the plain-English reason.
     * Returns null when the value was applied or unchanged.
     */
    public String trySet(T v) {
        T ok;
        // Validation runs first, so a rejected value changes nothing and notifies nobody.
        try {
            ok = validate(v);
        } catch (Invalid e) {
            return e.getMessage();
        }
        // Equal values stop here: no hook, listeners or dirty mark. The validated value is
        // compared, so a clamped value equal to the current one counts as unchanged.
        if (ok.equals(value)) return null;
        value = ok;
        // Derived state is rebuilt before listeners run, so they see it up to date.
        applied();
        for (Runnable r : listeners) r.run();
        if (owner != null) owner.settingChanged(this);
        // Marked dirty last, after every reaction to the change.
        Config.markDirty();
        return null;
    }

    /**
     * Load a saved value, for the config loaders. A missing or null
     * element is ignored; a bad one keeps the current value and its
     * reason is returned. Returns null when nothing went wrong.
     */
    public final String tryLoad(JsonElement e) {
        // A null element is skipped, so settings that save JsonNull are never overwritten on load.
        if (e == null || e.isJsonNull()) return null;
        try {
            // The value goes through validate like set, but listeners do not run and the config is
            // not marked dirty, since the value came from the file.
            value = validate(parse(e));
        } catch (Invalid x) {
            return x.getMessage();
        } catch (RuntimeException x) {
            // Any other runtime failure while parsing is reported with one generic reason.
            return "unreadable value";
        }
        // Runs even when the loaded value equals the current one.
        applied();
        if (owner != null) owner.settingChanged(this);
        return null;
    }

    /** Load a saved value, ignoring any reason it was rejected. */
    public final void load(JsonElement e) {
        tryLoad(e);
    }

    protected void applied() {
        // hook for settings whose value drives derived state
    }

    /** Put this setting back to its default. */
    public void reset() {
        set(defaultValue);
    }

    /** Whether the value is still the default. */
    public boolean isDefault() {
        // Compares with equals, so collection values count as default when their contents match.
        return value.equals(defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <S extends Setting<T>> S visibleIf(BooleanSupplier b) {
        this.visible = b;
        return (S) this;
    }

    /** React to any change, for derived state a setting powers. */
    @SuppressWarnings("unchecked")
    public <S extends Setting<T>> S onChange(Runnable r) {
        listeners.add(r);
        return (S) this;
    }

    /** Mark as an advanced setting. */
    @SuppressWarnings("unchecked")
    public <S extends Setting<T>> S advanced() {
        this.advanced = true;
        return (S) this;
    }

    public boolean isAdvanced() {
        return advanced;
    }
    /**
     * Stored by default; a setting opts out through storedIf.
     */
    private BooleanSupplier stored = () -> true;
    /** Whether this setting is written to the config file. */
    public void storedIf(BooleanSupplier b) { this.stored = b; }
    public boolean stored() { return stored.getAsBoolean(); }

    public boolean visible() {
        return visible.getAsBoolean();
    }

    /** Serialise the value to a config-file element. */
    public abstract JsonElement save();
}
