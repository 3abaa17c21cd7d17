package dev.vantage.core;

import dev.vantage.gui.ClickGui;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.PanicKey;
import dev.vantage.module.client.StreamerMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_310;

/**
 * Panic: turns every module off, closes the click GUI and remembers what was running, so the same command brings it
 * all back. This is separate from the global pause in {@link Modules}; each keeps its own saved set.
 */
public final class Panic {
    private Panic() {}

    private static boolean active;
    /** What was running when panic was pulled, by name, so the same command brings it back. */
    private static final List<String> SAVED = new ArrayList<>();

    public static boolean active() {
        return active;
    }

    public static List<String> saved() {
        return Collections.unmodifiableList(SAVED);
    }

    /** The kinds of module panic leaves as they are. */
    private static boolean exempt(Module m) {
        return m instanceof ClickGuiModule || m instanceof PanicKey || m instanceof StreamerMode;
    }

    /** Kills everything and closes the GUI, remembering what was running. Idempotent: a second press is a no-op. */
    public static void engage() {
        if (active) return;
        SAVED.clear();
        for (Module m : Modules.all()) if (m.owner == null && !exempt(m)) {
            if (m.isEnabled()) { SAVED.add(m.name); m.setEnabled(false); }
        }
        active = true;
        for (Module m : Modules.all()) if (!m.parts.isEmpty()) m.syncParts();
        // Close the click GUI if it is open.
        var mc = class_310.method_1551();
        if (mc.field_1755 instanceof ClickGui) mc.method_1507(null);
        Toasts.clear();
        Vantage.LOG.info("Panic: {} modules switched off", SAVED.size());
    }

    /** Brings back exactly what panic found running, leaving the global pause untouched. */
    public static void restore() {
        if (!active) return;
        active = false;
        for (String n : SAVED) {
            Module m = Modules.byName(n);
            if (m != null) m.setEnabled(true);
        }
        for (Module m : Modules.all()) if (!m.parts.isEmpty()) m.syncParts();
        Vantage.LOG.info("Panic over: {} modules back on", SAVED.size());
        SAVED.clear();
    }

    /**
     * The on-state the config writes for a module: while panic is active, a module it switched off is saved as it was
     * before, not as the forced-off state. Faulted modules count as on; PanicKey never does.
     */
    static boolean persisted(Module m) {
        if (m instanceof PanicKey) return false;
        return m.on() || m.faulted() || (active && SAVED.contains(m.name));
    }
}
