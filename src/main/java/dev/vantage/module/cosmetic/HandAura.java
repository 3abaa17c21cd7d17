package dev.vantage.module.cosmetic;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.textures.FilterMode;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Perf;
import dev.vantage.core.Ui;
import dev.vantage.core.Vantage;
import dev.vantage.render.PostPass;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

/** A soft coloured glow around the player's hands and held item.

    <p>Each frame a mask pass extracts the hand from the main target into a
    full-resolution mask, which is blurred at half resolution in two pairs of
    separable passes (the second pair at a wider radius), and a glow pass then
    adds the halo, rim and sheen onto the main target. Only in first person,
    and skipped while an Iris shader pack is in use. */
public class HandAura extends Module {

    public final ModeSetting colourMode = add(new ModeSetting("Colour", "Theme uses the menu accent, Manual your own",
            "Theme", "Theme", "Manual"));
    public final ColorSetting colour = (ColorSetting) add(new ColorSetting("Manual colour",
            "The glow colour in Manual mode", 0xFF7B6BFF)).visibleIf(() -> colourMode.is("Manual"));
    public final NumberSetting aura = add(new NumberSetting("Aura", "How strong the halo is", 65, 0, 100, 1));
    public final NumberSetting reach = add(new NumberSetting("Reach", "How far the halo spreads", 8, 1, 20, 1));
    public final NumberSetting rim = add(new NumberSetting("Rim", "Bright edge right along the hand", 40, 0, 100, 1));
    public final NumberSetting sheen = add(new NumberSetting("Sheen", "A light band that drifts across the hand", 25, 0, 100, 1));
    public final BoolSetting breathe = add(new BoolSetting("Breathe",
            "The glow swells and settles over about three seconds", true));

    /** Frames drawn. */
    public static int frames;
    /** Failures caught while running the passes. */
    public static int failures;

    /** The hand-only mask, at full resolution. */
    private static class_6367 mask;
    /** Two blur ping-pong targets at half resolution. */
    private static class_6367 blurA, blurB;

    private static final PostPass MASK =
            new PostPass("aura_mask", "aura_mask", null, null, 0, "InSampler");
    /** Separable blur; run again at a larger radius it extends the halo
        cheaply, without one huge blur. */
    private static final PostPass BLUR = new PostPass("aura_blur", "aura_blur", null, "BlurData", 16,
            "InSampler");
    /** The blurred layer and the sharp mask go in; the halo comes out. */
    private static final PostPass GLOW = new PostPass("aura_glow", "aura_glow",
            BlendFunction.ADDITIVE, "AuraData", 48, "InSampler", "GlowSampler");

    /**
     * Checked once at class load.
     */
    private static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");
    /** Epoch for the time value passed to the glow shader. */
    private static final long START = System.nanoTime();

    public HandAura() {
        super("Hand Aura", "A soft coloured glow around your hands and held item", Category.COSMETIC);
    }

    /**
     * The targets are static, so disabling releases them for every instance.
     */
    @Override protected void onDisable() { free(); }

    private static void free() {
        if (mask != null) { mask.method_1238(); mask = null; }
        if (blurA != null) { blurA.method_1238(); blurA = null; }
        if (blurB != null) { blurB.method_1238(); blurB = null; }
    }

    /** Whether an Iris shader pack is in use. If the check itself fails, one is
        assumed so the aura stays off. */
    private static boolean shaderPack() {
        if (!IRIS) return false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            return (Boolean) api.getMethod("isShaderPackInUse").invoke(inst);
        } catch (Throwable t) {
            // Any reflection failure counts as a pack in use, which keeps the aura off.
            return true;
        }
    }

    /** Run the aura for this frame. */
    public static void frame() {
        HandAura m = Modules.get(HandAura.class);
        if (m == null || !m.on()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1690.field_1842) return;
        // First person only; in third person the glow would cover the body.
        if (!mc.field_1690.method_31044().method_31034()) return;
        if (shaderPack()) return;

        long t0 = System.nanoTime();
        try {
            class_276 main = mc.method_1522();
            int w = main.field_1482, h = main.field_1481;
            // Blur targets are half size, never below 1 px.
            int hw = Math.max(1, w / 2), hh = Math.max(1, h / 2);

            // Blur sizes follow from the mask's size, so checking the mask alone decides when to
            // rebuild all three.
            if (mask == null || mask.field_1482 != w || mask.field_1481 != h) {
                // Old targets are released before new ones are allocated at the new size.
                free();
                mask = new class_6367("vantage aura mask", w, h, false);
                blurA = new class_6367("vantage aura blur a", hw, hh, false);
                blurB = new class_6367("vantage aura blur b", hw, hh, false);
            }

            // Extract the hand mask from the main target.
            MASK.run(mask.method_71639(), FilterMode.NEAREST, null, main.method_71640());
            // Two halo radii, each blurred in a pair of separable passes.
            float step = m.reach.f() * 0.6f;
            // The passes ping-pong: mask→A horizontal, A→B vertical, B→A and A→B again at three
            // times the step. The result ends in blurB, which GLOW reads. Reach 8 gives steps of
            // 4.8 and 14.4. Each uniform block is vec2 + 2 floats = 16 bytes, matching BLUR's
            // size.
            BLUR.run(blurA.method_71639(), FilterMode.LINEAR,
                    u -> u.putVec2(1, 0).putFloat(step).putFloat(0), mask.method_71639());
            BLUR.run(blurB.method_71639(), FilterMode.LINEAR,
                    u -> u.putVec2(0, 1).putFloat(step).putFloat(0), blurA.method_71639());

            BLUR.run(blurA.method_71639(), FilterMode.LINEAR,
                    u -> u.putVec2(1, 0).putFloat(step * 3).putFloat(0), blurB.method_71639());
            BLUR.run(blurB.method_71639(), FilterMode.LINEAR,
                    u -> u.putVec2(0, 1).putFloat(step * 3).putFloat(0), blurA.method_71639());

            int c = m.colourMode.is("Theme") ? Ui.ACCENT : m.colour.argb();
            float time = (System.nanoTime() - START) / 1_000_000_000f;
            // vec4 (16 bytes) plus eight floats (32 bytes), including the two zero pads, fill
            // AuraData's 48 bytes.
            GLOW.run(main.method_71639(), FilterMode.LINEAR, u -> u
                    .putVec4((c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f, 1f)
                    // Halo strength: the slider's 0..100 maps to 0..2.4.
                    .putFloat(m.aura.f() / 100f * 2.4f)
                    .putFloat(m.rim.f() / 100f)
                    .putFloat(m.sheen.f() / 100f)
                    .putFloat(time)
                    .putFloat(m.breathe.on() ? 1f : 0f)
                    // Debug flag, read from the vantage.auraDebug system property.
                    .putFloat(Boolean.getBoolean("vantage.auraDebug") ? 1f : 0f).putFloat(0).putFloat(0),
                    mask.method_71639(), blurB.method_71639());
            // Counted and timed only when every pass succeeds.
            frames++;
            Perf.add("Hand aura passes", System.nanoTime() - t0);
        } catch (Throwable t) {
            // A failure switches the module off rather than failing every frame.
            failures++;
            Vantage.LOG.warn("Hand aura pass failed, switching it off", t);
            // Throwable is caught, so errors as well as exceptions turn the module off.
            m.setEnabled(false);
        }
    }

}
