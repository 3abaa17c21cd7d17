package dev.vantage.core;

import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.command.Command;
import dev.vantage.core.command.Commands;
import dev.vantage.core.event.BlockUpdateEvent;
import dev.vantage.core.event.ChunkDataEvent;
import dev.vantage.core.event.ChunkLoadEvent;
import dev.vantage.core.event.ChunkUnloadEvent;
import dev.vantage.core.event.DimensionChangeEvent;
import dev.vantage.core.event.Events;
import dev.vantage.core.event.RenderHudEvent;
import dev.vantage.core.event.RenderWorldEvent;
import dev.vantage.core.event.SectionBurstEvent;
import dev.vantage.core.event.TickEvent;
import dev.vantage.core.event.WorldJoinEvent;
import dev.vantage.core.event.WorldLeaveEvent;
import dev.vantage.core.hud.HudElement;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.hud.HudPanel;
import dev.vantage.core.log.Log;
import dev.vantage.core.log.SourceLog;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.render.R3;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.Header;
import dev.vantage.setting.InfoSetting;
import dev.vantage.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4076;
import net.minecraft.class_9779;

/**
 * Base of every module: it holds the on/off state, the settings and the parts, and subscribes only
 * the event hooks a subclass overrides.
 */
public abstract class Module implements Events.Owner {
    public final String id;
    public final String name;
    public final String description;
    public final Category category;
    public final List<Setting<?>> settings = new ArrayList<>();

    /** A part of this module that is also useful on its own, kept under its own settings. */
    public record Part(BoolSetting toggle, Module module, BoolSetting hand, AtomicBoolean cameBackAsWith) {
        /** How a part is running right now: off, with its owner, or by hand. */
        public enum State { OFF, WITH, HAND }

        /** Running by hand: beta is unlocked, the hand setting is on, and neither panic nor pause is active. */
        public boolean handOn() {
            return Modules.betaUnlocked() && hand.on() && !Panic.active() && !Modules.paused();
        }

        public State state() {
            // Running by hand counts only while beta is unlocked; otherwise the toggle alone
            // decides. Unlike handOn, panic and pause are not considered here.
            return !Modules.betaUnlocked() || !hand.on() ? (toggle.on() ? State.WITH : State.OFF) : State.HAND;
        }

        /**
         * The on/off key. A running part is switched off, remembering whether it
         * ran with its owner; an off part comes back the way it last ran, by hand
         * unless it was last running with its owner.
         */
        public void keyToggle() {
            if (Panic.active() || Modules.paused()) return;
            var s = state();
            if (s != State.OFF) {
                // Remembers whether the part ran with its owner, so the next press brings it back
                // in that same mode.
                cameBackAsWith.set(s == State.WITH);
                hand.set(false);
                toggle.set(false);
            } else if (cameBackAsWith.get()) {
                hand.set(false);
                toggle.set(true);
            } else {
                toggle.set(true);
                hand.set(true);
            }
        }

        /** The click: steps from off to with its owner, then to by hand, then back to off. */
        public void cycle() {
            if (Panic.active() || Modules.paused()) return;
            if (hand.on()) {
                hand.set(false);
                toggle.set(false);
            } else if (toggle.on()) {
                hand.set(true);
            } else {
                toggle.set(true);
            }
        }
    }
    public final List<Part> parts = new ArrayList<>();
    /** The module this one is a part of, if any. */
    public Module owner;

    /** The group inside its category. */
    public String group = "";

    private boolean enabled, beta, faulted;
    /** Registration rank, set by Modules at registration. */
    int rank;
    private final Events.Group listeners = new Events.Group(this);

    /** Hooks bound no matter whether the module is on: joining and leaving a world, dimension changes. */
    private final Events.Group always = new Events.Group(this);

    public int bind = -1;

    /** Extra text about the module; null for none. */
    public String info() { return null; }

    protected final class_310 mc = class_310.method_1551();

    /** Label classes returned by {@link #labelClass()}. */
    public static final int LABEL_NAME = 0;
    public static final int LABEL_SUMMARY = 1;
    public static final int LABEL_EVIDENCE = 2;
    public static final int LABEL_OTHER = 3;

    public int labelClass() { return LABEL_OTHER; }

    public boolean groupsBoxes() { return false; }

    @Override public String ownerName() { return name; }
    @Override public int ownerRank() { return rank; }

    /** Registers a handler that runs only while the module is on. */
    protected final <E> void listen(Class<E> type, Events.Handler<? super E> handler) {
        // The gate is checked on every event, so a muted or locked module stops handling events
        // even while its group stays attached.
        listeners.listen(type, e -> { if (on()) handler.on(e); });
    }

    protected Module(String name, String description, Category category) {
        this(Ids.of(name), name, description, category);
    }

    protected Module(String id, String name, String description, Category category) {
        // An invalid id is rejected before any hook is subscribed.
        if (!Ids.valid(id)) throw new IllegalArgumentException("bad module id '" + id + "'");
        this.id = id; this.name = name; this.description = description; this.category = category;
        // Runs from the constructor, so the fields it reads (name, listeners, always) must be set
        // first. Subscribing only records the handlers; they are not attached until the module is
        // switched on.
        subscribeHooks();
    }

    private List<HudPanel> hudPanels;

    /** HUD draw priority, by category. */
    private int hudPriority() {
        return switch (category) {
            case CLIENT -> 4;
            case RENDER -> 3;
            case COSMETIC -> 2;
            case DONUT -> 1;
            default -> 0;
        };
    }

    /** Registers a HUD panel owned by this module, drawn while the module is on. */
    protected final HudPanel hudPanel(String id, String title, String corner) {
        HudElement el = HudElements.declare(id, title, corner).ownedBy(this::isEnabled);
        HudPanel panel = new HudPanel(el);
        // A module gets one HUD listener, registered with its first panel; later panels are
        // appended to the list that listener draws.
        if (hudPanels == null) {
            hudPanels = new ArrayList<>(2);
            // The timing label is built once here, not on every frame.
            String t = name + " panel";
            listeners.listen(RenderHudEvent.class, hudPriority(), e -> { if (!on()) return; long t0 = System.nanoTime(); for (HudPanel p : hudPanels) p.render(e.g); Perf.add(t, System.nanoTime()- t0); });
        }
        hudPanels.add(panel);
        return panel;
    }

    /**
     * Subscribes only the hooks this module actually implements, so an
     * unimplemented hook is neither dispatched, wrapped nor timed.
     */
    private void subscribeHooks() {
        // The timing labels are built once, outside the handlers that run on every event.
        String tTick = name + " tick", t3d = name + " 3d", t2d = name + " 2d", tBlock = name + " block", tBurst = name + " burst", tChunk = name + " chunk";
        if (overrides("onTick")) listeners.listen(TickEvent.class, e -> { if (!on()) return; long t0 = System.nanoTime(); onTick(); Perf.add(tTick, System.nanoTime() - t0); });
        if (overrides("onRender3D", R3.class)) listeners.listen(RenderWorldEvent.class, e -> { if (!on()) return; long t0 = System.nanoTime(); e.r.from(this); onRender3D(e.r); Perf.add(t3d, System.nanoTime() - t0); });
        // If onRender2D throws or leaves UI scopes open, unwind restores the depth it started at,
        // so the next module draws from a clean state. The time is recorded in finally, so a throw
        // is still timed.
        if (overrides("onRender2D", class_332.class, class_9779.class)) listeners.listen(RenderHudEvent.class, hudPriority(), e -> { if (!on()) return; long t0 = System.nanoTime(); int mark = Ui.depth(); try { onRender2D(e.g, e.delta); } finally { if (Ui.depth() != mark) Ui.unwind(e.g, mark); Perf.add(t2d, System.nanoTime() - t0); } });
        // Chunk load and unload are not timed.
        if (overrides("onChunkLoad", class_2818.class)) listeners.listen(ChunkLoadEvent.class, e -> { if (on()) onChunkLoad(e.chunk); });
        if (overrides("onChunkUnload", int.class, int.class)) listeners.listen(ChunkUnloadEvent.class, e -> { if (on()) onChunkUnload(e.cx, e.cz); });
        if (overrides("onChunkData", class_2818.class)) listeners.listen(ChunkDataEvent.class, e -> { if (!on()) return; long t0 = System.nanoTime(); onChunkData(e.chunk); Perf.add(tChunk, System.nanoTime() - t0); });
        if (overrides("onBlockUpdate", class_2338.class, class_2680.class))
            listeners.listen(BlockUpdateEvent.class, e -> { if (!on()) return; long t0 = System.nanoTime(); onBlockUpdate(e.pos, e.state); Perf.add(tBlock, System.nanoTime() - t0); });
        if (overrides("onSectionBurst", class_4076.class, int.class, class_2338.class, class_2680.class))
            listeners.listen(SectionBurstEvent.class, e -> { if (!on()) return; long t0 = System.nanoTime(); onSectionBurst(e.section, e.count, e.first, e.firstState); Perf.add(tBurst, System.nanoTime() - t0); });
        // World hooks go on the always group, which is attached at registration. They ignore
        // enabled, muted and Terms, and check only the lock.
        if (overrides("onJoinWorld")) always.listen(WorldJoinEvent.class, e -> { if (!locked()) onJoinWorld(); });
        if (overrides("onLeaveWorld")) always.listen(WorldLeaveEvent.class, e -> { if (!locked()) onLeaveWorld(); });
        if (overrides("onDimensionChange")) always.listen(DimensionChangeEvent.class, e -> { if (!locked()) onDimensionChange(); });
    }

    /**
     * True if this class or a superclass below Module declares the hook, so
     * Module's own empty defaults do not count.
     */
    private boolean overrides(String hook, Class<?>... args) {
        // The walk stops before Module, so Module's empty defaults never count. getDeclaredMethod
        // needs the exact parameter types, so an overload with other types is not taken as the
        // hook.
        Class<?> c = getClass();
        while (c != null && c != Module.class) {
            try { c.getDeclaredMethod(hook, args); return true; }
            catch (NoSuchMethodException e) { c = c.getSuperclass(); }
        }
        return false;
    }

    /** Called by Modules at registration: stores the rank and binds the always-on hooks. */
    void registered(int rank) { this.rank = rank; always.attach(); }

    /** Modules that must be on while this one is: switching this on switches them on. */
    private final List<Class<? extends Module>> requires = new ArrayList<>();

    /** Modules that must never run together with this one: switching this on switches them off. */
    private final List<Class<? extends Module>> conflicts = new ArrayList<>();

    /**
     * Guards against re-entry: switching on or off switches other modules, and those switches can
     * lead back to this one. An off asked for inside onEnable is kept and done once onEnable returns.
     */
    private boolean switching, offAsked;

    /** Set while the module is muted; a muted module runs no hooks. */
    public boolean muted;
    public boolean keepsStandalone;
    public boolean standaloneEnabled;
    private boolean developerOnly;
    private boolean startsOn;

    @SafeVarargs
    protected final void requires(Class<? extends Module>... modules) {
        for (Class<? extends Module> c : modules) requires.add(c);
    }

    @SafeVarargs
    protected final void conflictsWith(Class<? extends Module>... modules) {
        for (Class<? extends Module> c : modules) conflicts.add(c);
    }

    public List<Class<? extends Module>> required() { return Collections.unmodifiableList(requires); }
    public List<Class<? extends Module>> conflicting() { return Collections.unmodifiableList(conflicts); }

    /** Posts a notice, only while a player exists. */
    private void tell(Level level, String text) {
        if (mc == null || mc.field_1724 == null) return;
        Notify.post(this, level, null, -1L, text, null);
    }

    /**
     * Switches on what this module needs and switches off what conflicts with
     * it, announcing each. Returns false when something it needs could not be
     * switched on, so the caller stays off.
     */
    private boolean prepareOn() {
        for (Class<? extends Module> c : requires) {
            Module r = Modules.get(c);
            // A required module that is not registered, or is already on, is skipped.
            if (r == null || r.isEnabled()) continue;
            r.setEnabled(true);
            // Stops at the first failure. Modules switched on earlier in this loop stay on.
            if (!r.isEnabled()) { tell(Level.WARNING, name + " needs " + r.name + ", which could not be switched on."); return false; }
            tell(Level.INFO, r.name + " was switched on because " + name + " needs it.");
        }
        // Either side may declare the conflict.
        for (Module other : Modules.everything()) {
            if (other == this || !other.isEnabled()) continue;
            // Matching is by exact class, so a subclass of a declared conflict does not match.
            if (conflicts.contains(other.getClass()) || other.conflicts.contains(getClass())) {
                other.setEnabled(false);
                tell(Level.INFO, other.name + " was switched off because it cannot run together with " + name + ".");
            }
        }
        return true;
    }

    /** Switches off every enabled module that requires this one. */
    private void dependentsOff() {
        for (Module other : Modules.everything()) {
            if (other == this || !other.isEnabled()) continue;
            if (other.requires.contains(getClass())) {
                other.setEnabled(false);
                tell(Level.INFO, other.name + " was switched off because it needs " + name + ".");
            }
        }
    }

    /** Whether this module was switched off after one of its hooks threw. */
    public boolean faulted() { return faulted; }

    /** Switches the module off after one of its hooks threw. */
    void fault(String where, Throwable error) {
        Vantage.LOG.error("{} failed in {} and is switched off for this session", name, where, error);
        // The error is always logged, but a module that is already off is not marked as faulted.
        if (!enabled) return;
        faulted = true;
        enabled = false;
        // Listeners are detached before onDisable, so no hook runs during teardown. This path
        // bypasses the switching guard.
        listeners.detach();
        Chunks.cancel(this);
        try { onDisable();} catch (Throwable t) { Vantage.LOG.error("{} also failed while switching off", name, t); }
        // Parts that ran with this module go off; parts running by hand stay on.
        syncParts();
        dependentsOff();
        if (mc != null && mc.field_1724 != null) Notify.error(this, id + ":" + where, name + " ran into an error and was switched off. The details are in the log.");
    }

    /** Volatile so the common read in {@link #log()} needs no lock (double-checked locking). */
    private volatile SourceLog log;

    /** The log for this module, opened on first use. */
    public final SourceLog log() {
        // The volatile field is read once into a local, so the common path costs one volatile
        // read.
        SourceLog l = log;
        if (l == null) synchronized (this) {
            l = log;
            if (l == null) log = l = Log.core(id);
        }
        return l;
    }

    /**
     * Registers a command owned by this module: available only while the
     * module is not locked, and tied to whether it is enabled.
     */
    protected final Command command(Command c) {
        // The lock is checked each time the command is used, so the command follows beta and dev
        // unlocks without being registered again.
        Commands.main().register(c.availableIf(() -> !locked()).ownedBy(name, id, this::isEnabled));
        return c;
    }

    /** Adds a setting to this module's page. */
    protected <S extends Setting<?>> S add(S s) {
        // Two SAVED settings with one id would alias on save/load: one value
        // written twice. Headers, InfoSettings, ActionSettings never persist, so they
        // may share labels.
        for (Setting<?> other : settings) if (other.id().equals(s.id()) && isSaved(other) && isSaved(s)) { throw new IllegalStateException(name + " has two settings with the id '" + s.id() + "' (" + other.name + ", " + s.name + ")"); }
        s.ownedBy(this);
        settings.add(s);
        return s;
    }

    private static boolean isSaved(Setting<?> s) { return !(s instanceof Header) && !(s instanceof ActionSetting) && !(s instanceof InfoSetting); }

    /** Called by a setting when a value changes. A broken handler faults this
     *  module rather than the caller that changed the value. */
    public final void settingChanged(Setting<?> setting) {
        // Any throwable is caught here, so the code that changed the setting never sees this
        // module's failure.
        try { onSettingChanged(setting); }
        catch (Throwable t) { fault("onSettingChanged", t); }
    }

    protected void onSettingChanged(Setting<?> s) {}

    /** True only when this module may act right now: on and in a world. */
    protected final boolean activeInWorld() { return on() && mc != null && mc.field_1687 != null; }

    /** Full hook gate: enabled, not muted, not locked, and not stopped by Terms. */
    public boolean on() { return enabled && !muted && !locked() && !Terms.off(); }

    /** Marks this module as beta. */
    protected final void beta() { beta = true; }

    /** Marks this module as developer-only. */
    protected final void developer() { developerOnly = true; }

    /** Marks this module as starting on by default. */
    protected final void onByDefault() { startsOn = true; }

    /** Whether this module starts on by default. */
    public boolean startsOn() { return startsOn; }

    void setBeta(boolean b) { beta = b; }

    /** Beta when marked so itself, or when its owner is. */
    public boolean isBeta() { return beta || owner != null && owner.beta; }

    /** Held behind the beta unlock or the dev unlock. */
    public boolean locked() { return (isBeta() && !Modules.betaUnlocked()) || (developerOnly && !Modules.devUnlocked()); }

    public boolean isEnabled() { return enabled; }

    /**
     * Adds a module that runs as a part of this one, switched by the given
     * toggle, plus a hidden setting for running it by hand.
     */
    public <M extends Module> M part(BoolSetting toggle, M m) {
        m.owner = this;
        // The hand setting is hidden and only stored while beta is unlocked.
        BoolSetting hand = add(new BoolSetting(toggle.name + " (by hand)",
                "Runs by itself, whether " + name + " is on or not", false)).visibleIf(() -> false);
        hand.storedIf(Modules::betaUnlocked);
        parts.add(new Part(toggle, m, hand, new java.util.concurrent.atomic.AtomicBoolean(false)));
        // A change to either setting re-syncs every part of this module.
        toggle.onChange(this::syncParts);
        hand.onChange(this::syncParts);
        return m;
    }

    /** Whether this module is a part running by hand while its owner is off. */
    public boolean aloneByHand() {
        if (owner == null || owner.isEnabled()) return false;
        for (Part p : owner.parts) if (p.module == this && p.handOn() && isEnabled()) return true;
        return false;
    }

    /** Whether any of this module's parts is running by hand. */
    public boolean hasHandRunning() {
        for (Part p : parts) if (p.handOn() && p.module.isEnabled()) return true;
        return false;
    }

    /**
     * Brings each part in line: on while this module and the part's toggle are
     * both on, or while it runs by hand.
     */
    public void syncParts() {
        for (Part p : parts)
            p.module.setEnabled(enabled && p.toggle.on() || p.handOn());
    }

    /** The parts that are not locked. */
    public List<Part> visibleParts() {
        return parts.stream().filter(p -> !p.module.locked()).toList();
    }

    public void toggle() { setEnabled(!enabled); }

    public void setEnabled(boolean v) {
        // Switching on is refused while locked; switching off is always allowed.
        if (v == enabled || (v && locked())) {
            // Switching off a module that is already off clears its fault.
            if (!v && faulted) { faulted = false; Config.markDirty(); }
            return;
        }
        // The config is marked dirty even when prepareOn refused the switch; parts are synced only
        // when the switch happened.
        if (switchTo(v)) syncParts();
        Config.markDirty();
    }

    /** Restores the saved state without syncing parts or marking the config dirty. */
    void loadEnabled(boolean v) {
        // Turning on still runs prepareOn, so loading can switch other modules on or off.
        if (v != enabled && (!v || !locked())) switchTo(v);
    }

    /**
     * The switch itself. Returns whether anything switched: turning on is
     * refused while something it needs could not be switched on, and a switch
     * already in progress is not re-entered (an off asked for by onEnable follows it).
     */
    private boolean switchTo(boolean v) {
        if (switching) { offAsked |= !v && enabled; return false; }
        switching = true;
        offAsked = false;
        try {
            // Any explicit switch clears the fault flag.
            faulted = false;
            if (v) {
                if (!prepareOn()) return false;
                // enabled is set before onEnable so that fault, on a throw, runs its full
                // teardown. Listeners are attached only after onEnable succeeds.
                enabled = true;
                try { onEnable(); }
                catch (Throwable t) { fault("onEnable", t); return false; }
                if (offAsked) { switching = false; return switchTo(false); }
                listeners.attach();
            } else {
                // enabled is cleared and listeners are detached before onDisable. An error in
                // onDisable is only logged, so the switch still completes and dependents still go
                // off.
                enabled = false;
                listeners.detach();
                Chunks.cancel(this);
                try { onDisable(); }
                catch (Throwable t) { Vantage.LOG.error("{} failed while switching off", name, t); }
                dependentsOff();
            }
            return true;
        } finally { switching = false; }
    }

    /** Whether the module runs only while its bind is held. */
    public boolean holdKey() { return false; }

    /** One press of the module's bind. */
    public void onBindPress() {}

    /** Lifecycle hooks. */
    protected void onEnable() {}

    protected void onDisable() {}

    /** Event hooks; only the overridden ones are subscribed, and they run while the module is on. */
    public void onTick() {}

    public void onRender3D(R3 r) {}

    public void onRender2D(class_332 g, class_9779 delta) {}

    public void onChunkLoad(class_2818 chunk) {}

    public void onChunkUnload(int cx, int cz) {}

    public void onBlockUpdate(class_2338 pos, class_2680 state) {}

    public void onSectionBurst(class_4076 section, int count, class_2338 first, class_2680 firstState) {}

    public void onChunkData(class_2818 chunk) {}

    /** World hooks; these run whether or not the module is on, as long as it is not locked. */
    public void onJoinWorld() {}

    public void onLeaveWorld() {}

    public void onDimensionChange() {}
}
