package dev.vantage.module.donut;

import dev.vantage.core.Category;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.IntSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1540;
import net.minecraft.class_1541;
import net.minecraft.class_1542;
import net.minecraft.class_2246;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

/**
 * Keeps farms from lagging the client. Dropped items are hidden once more than
 * the limit lie within 48 blocks of you; XP orbs, falling blocks, primed TNT and
 * explosion particles can be hidden outright, piston animations skipped and
 * redstone hidden. Repeated sounds are muted temporarily and play again after
 * they stop repeating.
 */
public class FarmOptimizer extends dev.vantage.core.Module {

    public final BoolSetting items = add(new BoolSetting("Items",
            "Hides dropped items once there are a lot of them around you.", true));
    /** Dropped items stay visible until more than this many lie within
     * the item radius. 0 hides every one. */
    public final IntSetting itemLimit = add(new IntSetting("Item limit",
            "Dropped items stay visible until more than this many lie within 48 blocks of you. "
                    + "0 hides every dropped item",
            40, 0, 500))
                    .visibleIf(items::on);
    public final BoolSetting orbs = add(new BoolSetting("XP Orbs",
            "Hides experience orbs.", true));
    public final BoolSetting falling = add(new BoolSetting("Falling Blocks",
            "Hides falling sand, gravel and concrete powder.", true));
    public final BoolSetting tnt = add(new BoolSetting("TNT",
            "Hides activated TNT.", true));
    public final BoolSetting explosions = add(new BoolSetting("Explosions",
            "Hides explosion particles.", true));
    public final BoolSetting sounds = add(new BoolSetting("Sounds",
            "Mutes sounds that repeat too often. Sounds play again after they stop repeating.", true));
    public final NumberSetting soundSpam = add(new NumberSetting("Sound Spam",
            "Sets how many repeated sounds trigger muting. Lower values mute sounds sooner.", 4, 2, 20, 1))
                    .visibleIf(sounds::on);
    public final BoolSetting pistons = add(new BoolSetting("Pistons",
            "Skips piston animations and moves pushed blocks straight to their new position.", true));
    public final ModeSetting redstone = add(new ModeSetting("Redstone",
            "Hides redstone dust or dust and components. "
                    + "Levers, buttons and lamps stay visible.",
            "Off", "Off", "Dust", "All"))
                    .onChange(this::syncRedstone);

    // The redstone setting reduced to a level: 0 off, 1 dust, 2 dust and components.
    private volatile static int redstoneLevel;

    /**
     * Set by the constructor; active() still checks on() before using it.
     */
    private static FarmOptimizer instance;

    /** Radius, in blocks, for counting items near the player. */
    private static final double ITEM_RADIUS = 48.0;

    /** Ticks between item counts. */
    private static final int ITEM_REFRESH_TICKS = 10;

    private static final long SOUND_WINDOW_MS = 1500;

    /** Sounds heard recently: id -> {hits inside the window, last heard}. */
    private final Map<class_2960, long[]> heard = new HashMap<>();
    /** Sounds muted recently; reset every 40 game ticks. */
    private int muted;
    /** Counted on tick rather than in the render path. */
    private int itemsNear, itemsAge;
    public int itemsNear() { return itemsNear; }

    /** Particles skipped (stat). */
    public static int particlesSkipped;
    /** Piston animations skipped (stat). */
    public static int pistonsSkipped;

    public FarmOptimizer() {
        super("Farm FPS Optimizer", "Reduces lag around farms", Category.DONUT);
        instance = this;
    }

    @Override
    public String info() {
        return muted > 0 ? muted + " muted" : null;
    }

    @Override
    protected void onEnable() {
        syncRedstone();
    }

    @Override
    protected void onDisable() {
        // Turning it off puts hidden redstone back.
        syncRedstone();
    }

    /**
     * Reduce the redstone setting to a level and reload the world renderer only
     * when that level changes.
     */
    private void syncRedstone() {
        // Off, or a disabled module, maps to 0, so turning the module off also clears hidden
        // redstone.
        int want = !on() ? 0 : redstone.is("All") ? 2 : redstone.is("Dust") ? 1 : 0;
        // Settings that give the same level cause no reload.
        if (want == redstoneLevel)
            return;
        redstoneLevel = want;
        // Before a world exists there is nothing rendered to reload.
        if (mc.field_1769 != null && mc.field_1687 != null)
            mc.field_1769.method_3279();
    }

    // A non-null instance alone is not enough: it stays set after the module is
    // toggled off, so every liveness question has to ask the module itself.
    private static FarmOptimizer active() {
        return instance != null && instance.on() ? instance : null;
    }

    /**
     * Whether this entity should be excluded from rendering.
     */
    public static boolean hides(class_1297 e) {
        FarmOptimizer f = active();
        if (f == null)
            return false;
        // A limit of 0 hides items without looking at itemsNear, which onTick stops updating in
        // that case. Otherwise items hide only while the count is above the limit.
        return e instanceof class_1542 ? f.items.on() && (f.itemLimit.i() == 0 || f.itemsNear > f.itemLimit.i())
                : e instanceof class_1303 ? f.orbs.on()
                : e instanceof class_1540 ? f.falling.on()
                        : e instanceof class_1541 && f.tnt.on();
    }

    /**
     * Whether a spawning particle should be skipped entirely.
     */
    public static boolean hidesParticle(class_2394 p) {
        FarmOptimizer f = active();
        if (f == null || !f.explosions.on())
            return false;
        class_2396<?> t = p.method_10295();
        return t == class_2398.field_11236 || t == class_2398.field_11221;
    }

    /** Whether every piston's current move should finish immediately. */
    public static boolean hidesPistonMotion() {
        FarmOptimizer f = active();
        return f != null && f.pistons.on();
    }

    /**
     * Whether this block is redstone that should not be drawn.
     */
    public static boolean hidesBlock(class_2680 s) {
        // There is no active() check here: level 0 already means off, because disabling the module
        // syncs the level to 0.
        int level = redstoneLevel;
        if (level == 0)
            return false;
        // Redstone dust is hidden at both level 1 and level 2.
        if (s.method_27852(class_2246.field_10091))
            return true;
        return level == 2 && (s.method_27852(class_2246.field_10450)
                || s.method_27852(class_2246.field_10377)
                || s.method_27852(class_2246.field_10523)
                || s.method_27852(class_2246.field_10301)
                || s.method_27852(class_2246.field_10282)
                || s.method_27852(class_2246.field_10560)
                || s.method_27852(class_2246.field_10615)
                || s.method_27852(class_2246.field_10379)
                || s.method_27852(class_2246.field_10200)
                || s.method_27852(class_2246.field_10228)
                || s.method_27852(class_2246.field_10312)
                || s.method_27852(class_2246.field_10002));
    }

    /**
     * Whether a sound should be skipped because it repeats too often.
     */
    public static boolean muteSound(class_2960 id) {
        FarmOptimizer f = active();
        if (f == null || !f.sounds.on())
            return false;
        long now = System.currentTimeMillis();
        long[] v = f.heard.computeIfAbsent(id, k -> new long[2]);
        // A hit within 1.5 s of the previous one adds to the count; a longer gap restarts it at 1.
        // The first hit always restarts, because v[1] starts at 0. With Sound Spam 4, the fifth
        // quick repeat is muted, and so is every later one while the gaps stay under 1.5 s.
        v[0] = now - v[1] > SOUND_WINDOW_MS ? 1 : v[0] + 1;
        v[1] = now;
        if (v[0] <= f.soundSpam.i())
            return false;
        f.muted++;
        return true;
    }

    @Override
    public void onTick() {
        // The pre-decrement recounts every 10 ticks. itemsAge starts at 0, so the first tick
        // counts at once.
        if (items.on() && itemLimit.i() > 0 && mc.field_1724 != null && mc.field_1687 != null && --itemsAge <= 0) {
            itemsAge = ITEM_REFRESH_TICKS;
            itemsNear = mc.field_1687.method_18467(class_1542.class,
                    mc.field_1724.method_5829().method_1014(ITEM_RADIUS)).size();
        }
        // info() reports mutes since the last reset.
        if (mc.field_1687.method_75260() % 40 == 0)
            muted = 0;
        // A long session with many different sounds must not accumulate.
        if (heard.size() > 256)
            heard.clear();
    }
}
