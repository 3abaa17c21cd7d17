package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.setting.BoolSetting;

/** Hides the range of overlays and effects you don't care about. */
public class NoRender extends Module {
    /**
     * The length must be one more than the highest index constant below. hide() indexes this array
     * directly.
     */
    private final BoolSetting[] opts = new BoolSetting[14];

    /**
     * These are the only valid arguments to hide(). Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int FIRE = 0, WATER = 1, IN_WALL = 2, TOTEM = 3, VIGNETTE = 4, PORTAL = 5, PUMPKIN = 6,
            SCOREBOARD = 7, BOSS_BAR = 8, HURT_CAM = 9, WEATHER = 10, FOG = 11, BLINDNESS = 12, CHUNK_FADE = 13;

    public NoRender() {
        super("No Render", "Hide fire, fog, overlays and other clutter", Category.RENDER);
        // hide() reads this static. Until a NoRender is built, nothing is hidden.
        instance = this;
        opts[FIRE] = add(new BoolSetting("Fire overlay", "Flames on screen when burning", true));
        opts[WATER] = add(new BoolSetting("Water overlay", "Blue tint under water", true));
        opts[IN_WALL] = add(new BoolSetting("In-wall overlay", "Block texture when your head is inside a block", true));
        opts[TOTEM] = add(new BoolSetting("Totem pop", "Big totem animation", false));
        opts[VIGNETTE] = add(new BoolSetting("Vignette", "Dark screen edges", true));
        opts[PORTAL] = add(new BoolSetting("Portal / nausea", "Purple portal swirl and nausea wobble overlay", true));
        opts[PUMPKIN] = add(new BoolSetting("Pumpkin / snow", "Carved pumpkin and powder snow overlays", true));
        opts[SCOREBOARD] = add(new BoolSetting("Scoreboard", "Sidebar scoreboard", false));
        opts[BOSS_BAR] = add(new BoolSetting("Boss bar", "Boss health bars", false));
        opts[HURT_CAM] = add(new BoolSetting("Hurt cam", "Screen shake when hit", true));
        opts[WEATHER] = add(new BoolSetting("Weather", "Rain and snow", true));
        opts[FOG] = add(new BoolSetting("Fog", "Distance and environment fog", false));
        opts[BLINDNESS] = add(new BoolSetting("Blindness", "Blindness and darkness effect fog", true));
        opts[CHUNK_FADE] = add(new BoolSetting("Chunk fade-in",
                "New and rebuilt chunks pop in instead of fading in from a flat fog colour (without fog they flash as solid blocks)",
                true));
    }

    private static NoRender instance;
    private static Boolean voxyFog;

    /** Mirrors the Fog toggle into Voxy's environmental fog setting, if Voxy is installed.
     *  Reflection keeps NoRender working whether or not Voxy is present, and the config is only
     *  touched when the wanted value changes. */
    public static void syncVoxyFog() {
        // Voxy's fog is wanted on exactly when the Fog overlay is not being hidden.
        boolean want = !hide(FOG);
        // voxyFog starts null, so the first call always writes.
        if (voxyFog != null && voxyFog == want) return;
        // Cached before the reflective write. When Voxy is absent or CONFIG is null, the lookup is
        // not retried until the wanted value changes.
        voxyFog = want;
        try {
            Class<?> c = Class.forName("me.cortex.voxy.client.config.VoxyConfig");
            Object config = c.getField("CONFIG").get(null);
            if (config != null) c.getField("useEnvironmentalFog").setBoolean(config, want);
        } catch (ReflectiveOperationException | LinkageError ignored) { /* voxy absent - nothing to sync */ }
    }

    /** True when the given overlay should be hidden. Hides nothing unless the module is on. */
    public static boolean hide(int what) { return instance != null && instance.on() && instance.opts[what].on(); }
}
