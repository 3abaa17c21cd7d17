package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2336;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_2480;
import net.minecraft.class_2680;
import net.minecraft.class_3708;
import net.minecraft.class_465;
import net.minecraft.class_5819;

/** A little sparkle as you open a container. A click on a supported block arms it, and once the container screen actually appears a ring and a rising cloud are thrown over the block. Client-side, containers only. */
public class LootSparkle extends dev.vantage.core.Module {

    public final ModeSetting colour = add(Cos.mode());
    public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));
    public final NumberSetting amount = add(new NumberSetting("Amount", "Sparkles per opening", 20, 4, 60, 1));
    public final BoolSetting chests = add(new BoolSetting("Chests", "Chests, trapped chests and ender chests", true));
    public final BoolSetting barrels = add(new BoolSetting("Barrels", "Barrels", true));
    public final BoolSetting shulkers = add(new BoolSetting("Shulker boxes", "Shulker boxes", true));

    public static int sparkles, spawned;
    /** Set by a click on a supported container; cleared when a container screen opens or after 40 ticks. */
    private class_2338 pending;
    private long pendingAt;

    public LootSparkle() {
        super("Loot Sparkle", "A sparkle on a chest, barrel or shulker box as you open it", Category.COSMETIC);
        beta();
    }

    public static LootSparkle active() {
        LootSparkle m = Modules.get(LootSparkle.class);
        return m != null && m.on() ? m : null;
    }

    @Override protected void onDisable() {
        pending = null;
    }
    @Override
    public void onLeaveWorld() {
        forgetWorld();
    }
    @Override
    public void onDimensionChange() {
        forgetWorld();
    }
    private void forgetWorld() {
        pending = null;
    }

    /** Arm on a click at a supported container. */
    public void clicked(class_2338 pos) {
        if (mc.field_1687 == null) return;
        class_2680 st = mc.field_1687.method_8320(pos);
        class_2248 b = st.method_26204();
        // Groups are checked in order, so a block matching more than one group is governed only by
        // the first group's toggle.
        boolean ok = ((b instanceof class_2281 || b instanceof class_2336) && chests.on())
            || (!(b instanceof class_2281 || b instanceof class_2336) && b instanceof class_3708 && barrels.on())
            || (!(b instanceof class_2281 || b instanceof class_2336) && !(b instanceof class_3708)
                && b instanceof class_2480 && shulkers.on());
        if (!ok) return;
        pending = pos.method_10062();
        // The arming time uses the same clock that onTick compares against; 40 of its units is the
        // window for a screen to appear.
        pendingAt = mc.field_1687.method_75260();
    }

    @Override public void onTick() {
        if (pending == null || mc.field_1687 == null) return;
        // A class_465 screen alone is not enough; the two handler fields must also differ before
        // the sparkle fires.
        if (mc.field_1755 instanceof class_465 && mc.field_1724 != null
            && mc.field_1724.field_7512 != mc.field_1724.field_7498) {
            sparkle(pending);
            // Cleared at once, so one click gives one sparkle even while the screen stays open.
            pending = null;
        } else if (mc.field_1687.method_75260() - pendingAt > 40L) {
            pending = null; // a stale click that opened nothing
        }
    }

    /** Build the sparkle: a colored ring plus a rising cloud. */
    public void sparkle(class_2338 pos) {
        class_5819 r = mc.field_1687.field_9229;
        // The top byte is dropped, so only the RGB of the picked colour is used.
        int col = Cos.pick(colour, manual) & 0xFFFFFF;
        class_2390 ring = new class_2390(col, 1.1f);
        // The effect is centred on top of the block: +0.5 on x and z, +1.0 on y.
        double cx = pos.method_10263() + 0.5, cy = pos.method_10264() + 1.0, cz = pos.method_10260() + 0.5;
        int n = amount.i();
        for (int i = 0; i < n; i++) { // a flat ring around the block, drifting outward and up
            // Ring particles land 0.15 to 0.55 from centre and up to 0.15 above the top. They
            // drift outward at 0.02 and rise at 0.05 to 0.12.
            double a = r.method_43058() * Math.PI * 2, rad = 0.15 + r.method_43058() * 0.40;
            mc.field_1687.method_8466(ring, true, true, cx + Math.cos(a) * rad, cy + r.method_43058() * 0.15,
                cz + Math.sin(a) * rad, Math.cos(a) * 0.02, 0.05 + r.method_43058() * 0.07, Math.sin(a) * 0.02);
        }
        // The cloud count is a fifth of Amount, never under 2: 20 gives 4, 4 gives 2. Calm mode
        // spawns no cloud.
        for (int i = 0; i < (Cos.calm() ? 0 : Math.max(2, n / 5)); i++) { // a short-lived rising cloud
            double a = r.method_43058() * Math.PI * 2, rad = r.method_43058() * 0.4;
            mc.field_1687.method_8466(class_2398.field_11207, true, true, cx + Math.cos(a) * rad, cy + 0.05,
                cz + Math.sin(a) * rad, 0, 0.03 + r.method_43058() * 0.04, 0);
        }
        // Only ring particles are counted here; cloud particles are not.
        spawned += n;
        sparkles++;
    }
}
