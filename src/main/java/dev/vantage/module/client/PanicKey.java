package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Panic;

/** An emergency release: one key switches everything off and the same key brings it all back. */
public class PanicKey extends dev.vantage.core.Module {
    public PanicKey() {
        super("Panic Key", "One key switches everything off (modules, HUD, menu)"
                + " and the same key brings back exactly what was on. Bind it in Keybinds; unbound by default", Category.CLIENT);
        beta();
    }

    @Override
    protected void onEnable() {
        // The module's on state mirrors panic: enabling engages it, disabling restores what was
        // on.
        Panic.engage();
    }

    @Override
    protected void onDisable() {
        Panic.restore();
    }

    @Override
    public String info() {
        // The tag shows only while panic is active.
        return Panic.active() ? "panic" : null;
    }
}
