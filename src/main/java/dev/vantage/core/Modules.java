package dev.vantage.core;

import dev.vantage.core.event.Events;
import dev.vantage.core.log.Log;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.FastXp;
import dev.vantage.module.client.FindLogModule;
import dev.vantage.module.client.FrameBudget;
import dev.vantage.module.client.FriendsModule;
import dev.vantage.module.client.HudModule;
import dev.vantage.module.client.PanicKey;
import dev.vantage.module.client.Relog;
import dev.vantage.module.client.ServiceDemo;
import dev.vantage.module.client.StreamerMode;
import dev.vantage.module.client.VantageOnline;
import dev.vantage.module.cosmetic.Atmosphere;
import dev.vantage.module.cosmetic.BladeTrail;
import dev.vantage.module.cosmetic.BlockOutline;
import dev.vantage.module.cosmetic.ColorGrading;
import dev.vantage.module.cosmetic.Crosshair;
import dev.vantage.module.cosmetic.CustomFov;
import dev.vantage.module.cosmetic.CustomGlint;
import dev.vantage.module.cosmetic.DamageNumbers;
import dev.vantage.module.cosmetic.DigBurst;
import dev.vantage.module.cosmetic.FindPulse;
import dev.vantage.module.cosmetic.Footprints;
import dev.vantage.module.cosmetic.HandAura;
import dev.vantage.module.cosmetic.HitColor;
import dev.vantage.module.cosmetic.HitParticles;
import dev.vantage.module.cosmetic.JumpCircles;
import dev.vantage.module.cosmetic.KillEffect;
import dev.vantage.module.cosmetic.LandingRing;
import dev.vantage.module.cosmetic.LootSparkle;
import dev.vantage.module.cosmetic.LowHealth;
import dev.vantage.module.cosmetic.MotionBlur;
import dev.vantage.module.cosmetic.Orbs;
import dev.vantage.module.cosmetic.PayPop;
import dev.vantage.module.cosmetic.Pet;
import dev.vantage.module.cosmetic.SwingAnimation;
import dev.vantage.module.cosmetic.TimeChanger;
import dev.vantage.module.cosmetic.TotemSpirit;
import dev.vantage.module.cosmetic.Viewmodel;
import dev.vantage.module.cosmetic.Zoom;
import dev.vantage.module.donut.BaseEsp;
import dev.vantage.module.donut.DonutRegions;
import dev.vantage.module.donut.DonutWheel;
import dev.vantage.module.donut.FarmOptimizer;
import dev.vantage.module.donut.Macro;
import dev.vantage.module.donut.ProfitTracker;
import dev.vantage.module.donut.RtpLoop;
import dev.vantage.module.donut.ShardWatch;
import dev.vantage.module.donut.VoidRescue;
import dev.vantage.module.finder.ActivatedSpawners;
import dev.vantage.module.finder.AmethystFinder;
import dev.vantage.module.finder.AnchorFinder;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.finder.BaseFinder2;
import dev.vantage.module.finder.DebrisFinder;
import dev.vantage.module.finder.DeepLeaks;
import dev.vantage.module.finder.EntityScan;
import dev.vantage.module.finder.HiddenPlayers;
import dev.vantage.module.finder.LightScan;
import dev.vantage.module.finder.NewChunks;
import dev.vantage.module.finder.OwedGrowth;
import dev.vantage.module.finder.PaletteScan;
import dev.vantage.module.finder.PlayerNotifier;
import dev.vantage.module.finder.SeedCoal;
import dev.vantage.module.finder.SeedCrack;
import dev.vantage.module.finder.SimulationRing;
import dev.vantage.module.finder.SkyFingerprint;
import dev.vantage.module.finder.SoundDetector;
import dev.vantage.module.finder.StashFinder;
import dev.vantage.module.finder.TrailFinder;
import dev.vantage.module.finder.VanishWatch;
import dev.vantage.module.finder.Waypoints;
import dev.vantage.module.render.BlockEsp;
import dev.vantage.module.render.EntityEsp;
import dev.vantage.module.render.EspStyle;
import dev.vantage.module.render.FreeLook;
import dev.vantage.module.render.Freecam;
import dev.vantage.module.render.Fullbright;
import dev.vantage.module.render.HandView;
import dev.vantage.module.render.HoleEsp;
import dev.vantage.module.render.ItemEsp;
import dev.vantage.module.render.LogoutSpots;
import dev.vantage.module.render.ModuleList;
import dev.vantage.module.render.NoRender;
import dev.vantage.module.render.Radar;
import dev.vantage.module.render.Search;
import dev.vantage.module.render.StorageEsp;
import dev.vantage.module.render.TargetHud;
import dev.vantage.module.render.Trajectories;
import dev.vantage.module.render.Xray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of all Vantage modules.
 */
public final class Modules {
    private static final List<Module> ALL = new ArrayList<>();
    private static List<Module> visible = List.of();

    /** True when the beta tier is unlocked at startup: by the system property or by the beta file. */
    private static final boolean BETA = Boolean.getBoolean("vantage.beta") || betaFileExists();

    public static boolean betaFileExists() {
        try {
            return Files.exists(Config.dir().resolve("beta"));
        } catch (Throwable t) {
            return false;
        }
    }

    public static String setBetaFile(boolean on) {
        try {
            Path f = Config.dir().resolve("beta");
            if (on) {
                Files.createDirectories(f.getParent());
                if (!Files.exists(f)) Files.write(f, new byte[0]);
            } else {
                Files.deleteIfExists(f);
            }
            return null;
        } catch (Exception e) {
            return "could not " + (on ? "create" : "delete") + " config/vantage/beta (" + e.getClass().getSimpleName() + ")";
        }
    }

    public static boolean betaNeedsRestart() {
        return betaFileExists() != BETA_FILE;
    }

    /** Whether the beta file existed at startup. */
    private static final boolean BETA_FILE = betaFileExists();

    public static boolean betaUnlocked() {
        return betaOverride != null ? betaOverride : BETA;
    }

    private static final boolean DEV = Boolean.getBoolean("vantage.dev") || System.getProperty("vantage.ui") != null;
    /** Test override for developer rights; null means the real answer. See {@link #devForTest}. */
    private static Boolean devOverride;

    public static boolean devUnlocked() {
        return devOverride != null ? devOverride : DEV;
    }

    /** Overrides developer rights for tests; null restores the real answer. */
    public static void devForTest(Boolean unlocked) {
        devOverride = unlocked;
        refresh();
    }

    /** Marks a module as beta and overrides the beta unlock, for tests. */
    public static void betaForTest(Module m, boolean beta, Boolean unlocked) {
        m.setBeta(beta);
        betaOverride = unlocked;
        refresh();
    }

    /** Test override for the beta unlock; null means the real answer. */
    private static Boolean betaOverride;

    public static List<Module> everything() {
        return Collections.unmodifiableList(ALL);
    }

    /** Recomputes the list of unlocked modules. */
    static void refresh() {
        visible = Collections.unmodifiableList(ALL.stream().filter(m -> !m.locked()).toList());
    }

    /** True when a locked module has the given name. */
    public static boolean lockedName(String name) {
        for (Module m : ALL) if (m.locked() && m.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Modules by their class, for {@link #get}. */
    private static final Map<Class<?>, Module> BY_CLASS = new HashMap<>();

    private static String section = "";

    /**
     * Where a throwing callback lands: a module contains its own failure and reports it itself; anything else is
     * logged once, and later failures are only counted.
     */
    private static void fault(Events.Owner owner, Class<?> eventType, Throwable error) {
        if (owner instanceof Module m) {
            m.fault(eventType.getSimpleName(), error);
        } else {
            Log.core("events").once("fault " + owner.ownerName() + " " + eventType.getSimpleName(), error,
                () -> owner.ownerName() + " failed while handling " + eventType.getSimpleName() + " (later failures are only counted)");
        }
    }

    public static void init() {
        Events.faultSink(Modules::fault);
        section("Hunting");
        BaseFinder base = add(new BaseFinder());
        add(base.part(base.structures, new BaseFinder2()));
        add(base.part(base.amethyst, new AmethystFinder()));
        add(base.bundle("Stash Finder", new StashFinder()));
        add(base.bundle("Trail Finder", new TrailFinder()));
        add(base.bundle("Activated Spawners", new ActivatedSpawners()));
        add(new NewChunks());
        add(new DebrisFinder());
        add(new SeedCoal());
        add(new SeedCrack());
        add(new AnchorFinder());
        // With beta unlocked the detector is bundled into the base finder but stays usable on its own.
        if (betaUnlocked()) {
            SoundDetector sd = base.bundle("Sound Detector", new SoundDetector());
            sd.keepsStandalone = true;
            add(sd);
        } else {
            add(new SoundDetector());
        }
        add(new Waypoints());

        section("Players");
        add(base.bundle("Player Notifier", new PlayerNotifier()));
        add(base.bundle("Entity Scan", new EntityScan()));
        add(base.bundle("Hidden Players", new HiddenPlayers()));
        add(base.bundle("Vanish Watch", new VanishWatch()));

        add(base.bundle("Palette Scan", new PaletteScan()));
        add(base.bundle("Light Scan", new LightScan()));
        add(base.bundle("Deep Leaks", new DeepLeaks()));
        add(base.bundle("Sky Fingerprint", new SkyFingerprint()));
        add(base.bundle("Simulation Ring", new SimulationRing()));
        add(base.bundle("Owed Growth", new OwedGrowth()));

        add(base.bundle("Storage ESP", new StorageEsp()));
        add(base.bundle("Block ESP", new BlockEsp()));
        add(base.bundle("Entity ESP", new EntityEsp()));
        add(base.bundle("Item ESP", new ItemEsp()));
        add(base.bundle("Hole ESP", new HoleEsp()));
        add(base.bundle("Search", new Search()));
        add(new EspStyle());

        section("World");
        add(new Xray());
        add(base.bundle("Fullbright", new Fullbright()));
        add(new NoRender());
        add(new Freecam());
        add(new FreeLook());

        section("HUD");
        add(new Radar());
        add(new ModuleList());
        add(new TargetHud());
        add(new LogoutSpots());
        add(new Trajectories());
        add(base.bundle("Hand View", new HandView()));
        add(new Viewmodel());
        add(new MotionBlur());
        add(new Crosshair());
        add(new HitColor());
        add(new TimeChanger());
        add(new BlockOutline());
        add(new ColorGrading());
        add(new HandAura());
        add(new Atmosphere());
        add(new Zoom());
        add(new CustomFov());
        add(new SwingAnimation());
        add(new HitParticles());
        add(new JumpCircles());
        add(new LowHealth());
        add(new CustomGlint());
        add(new Orbs());
        add(new TotemSpirit());
        add(new Pet());
        add(new DigBurst());
        add(new Footprints());
        add(new LandingRing());
        add(new BladeTrail());
        add(new DamageNumbers());
        add(new KillEffect());
        add(new LootSparkle());
        add(new PayPop());
        add(new FindPulse());

        section("");
        add(new DonutRegions());
        add(base.bundle("Base ESP", new BaseEsp()));
        add(new FarmOptimizer());
        add(new ProfitTracker());
        add(base.bundle("Shard Watch", new ShardWatch()));
        add(base.bundle("Donut Wheel", new DonutWheel()));
        add(new RtpLoop());
        add(new Macro());
        add(new VoidRescue());

        add(new ClickGuiModule());
        add(new HudModule());
        add(new Relog());
        add(new FriendsModule());
        add(new FindLogModule());
        add(new FrameBudget());
        add(new VantageOnline());
        add(new FastXp());
        add(new StreamerMode());
        add(new PanicKey());

        add(new ServiceDemo());
        validate();
        refresh();
    }

    private static void section(String name) {
        section = name;
    }

    /** Modules by their id; two modules sharing an id fail loud. */
    private static final Map<String, Module> BY_ID = new HashMap<>();

    static <M extends Module> M add(M m) {
        Module clash = BY_ID.putIfAbsent(m.id, m);
        if (clash != null && clash != m) {
            throw new IllegalStateException("module id '" + m.id + "' is used by both " + clash.getClass().getName() + " and " + m.getClass().getName());
        }
        m.group = section;
        ALL.add(m);
        BY_CLASS.put(m.getClass(), m);
        m.registered(ALL.size());
        return m;
    }

    /** The registry with locked modules removed: this is the surface everything reads. */
    public static List<Module> all() {
        return visible;
    }

    /** Top-level modules only. Bundled parts are reached through their host. */
    public static List<Module> in(Category c) {
        return visible.stream().filter(m -> m.category == c && m.owner == null).toList();
    }

    /** Typed lookup by module class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Module> T get(Class<T> type) {
        return (T) BY_CLASS.get(type);
    }

    /** Looks up a module by its id, or null. */
    public static Module byId(String id) {
        return BY_ID.get(id);
    }

    /** Checks that no module requires itself or a module it is declared to conflict with. */
    static void validate() {
        for (Module m : ALL) {
            Deque<Module> todo = new ArrayDeque<>();
            Set<Module> seen = new HashSet<>();
            for (Class<? extends Module> c : m.required()) if (get(c) != null) todo.add(get(c));
            while (!todo.isEmpty()) {
                Module r = todo.pop();
                if (r == m) throw new IllegalStateException("module '" + m.id + "' requires itself through other modules");
                if (!seen.add(r)) continue;
                if (m.conflicting().contains(r.getClass()) || r.conflicting().contains(m.getClass())) {
                    throw new IllegalStateException("module '" + m.id + "' requires '" + r.id + "' but they are declared as conflicting");
                }
                for (Class<? extends Module> c : r.required()) if (get(c) != null) todo.add(get(c));
            }
        }
    }

    public static Module byName(String name) {
        for (Module m : visible) if (m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    /** Global kill switch. While set, the modules that were enabled are held off. */
    private static boolean paused;
    /** What was running when the pause started, so resuming restores exactly that set and nothing later. */
    private static final List<String> PAUSED = new ArrayList<>();

    public static boolean paused() {
        return paused;
    }

    public static List<String> pausedList() {
        return Collections.unmodifiableList(PAUSED);
    }

    /** Engage or release the kill switch. Remembers and restores the enabled set exactly. */
    public static void setPaused(boolean off) {
        if (off == paused) return;
        paused = off;
        if (off) {
            PAUSED.clear();
            for (Module m : visible) if (m.owner == null && !(m instanceof ClickGuiModule) && !(m instanceof PanicKey)) {
                if (m.on()) { PAUSED.add(m.name); m.setEnabled(false); }
            }
        } else {
            for (String n : PAUSED) {
                Module m = byName(n);
                if (m != null) m.setEnabled(true);
            }
            PAUSED.clear();
        }
        for (Module m : visible) if (!m.parts.isEmpty()) m.syncParts();
        Config.markDirty();
    }

    /** Restores a saved pause: records the flag and its set without re-snapshotting. */
    static void loadPaused(List<String> names) {
        paused = true;
        PAUSED.clear();
        PAUSED.addAll(names);
    }

    private Modules() {}
}
