/*
 * Flags spawners and trial spawners in loaded chunks that look already activated, and records each
 * one once per world for chat alerts, waypoints and boxes drawn in the world. Chunks reach scan
 * either as chunk data arrives or through the one-off sweep queued on enable. The seen map stops a
 * position from being judged twice. The hits map holds what onRender3D draws and what info counts.
 * Leaving the world or changing dimension clears both maps, so positions in the next world are
 * judged afresh.
 */
package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.core.notify.Sound;
import dev.vantage.mixin.BaseSpawnerAccessor;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.NumberSetting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_8960;
import net.minecraft.class_8967;

/**
 * Spawners that show signs of having been activated: a spawn delay other than the
 * initial one, a trial spawner that was triggered, or torches and lanterns placed around it.
 */
public class ActivatedSpawners extends dev.vantage.core.Module {

    public final BoolSetting torches = add(new BoolSetting(
            "Torch check", "Also flag spawners with torches around them", true));
    public final BoolSetting trial = add(new BoolSetting(
            "Trial spawners", "Flag trial spawners that were triggered", true));
    public final BoolSetting notify = add(new BoolSetting(
            "Chat alert", "Message + sound for each find", true));
    public final BoolSetting waypoint = add(new BoolSetting(
            "Auto waypoint", "Drop a waypoint on each find", false));
    public final NumberSetting maxDraw = add(new NumberSetting(
            "Draw range", "Blocks around you to draw", 256, 32, 1024, 32));
    public final ColorSetting color = add(new ColorSetting(
            "Color", "Activated spawner colour", 0xFFDE6F4D));
    public final ColorSetting torchColor = add(new ColorSetting(
            "Torch color", "Torched spawner colour", 0xFFE0BD62));

    public ActivatedSpawners() {
        super("Activated Spawners", "Spawners a player has already been near", Category.FINDER);
    }

    /**
     * The torch flag picks the second colour and is true only when torches alone caused the hit.
     */
    private record Hit(class_2338 pos, String why, boolean torch) {}

    /**
     * Keyed by position, so a repeat flag for the same block replaces the entry instead of adding
     * a second one.
     */
    private final Map<class_2338, Hit> hits = new HashMap<>();
    /**
     * Positions already judged, whatever the result; a spawner whose state changes later is never
     * re-checked until forgetWorld runs.
     */
    private final Map<class_2338, Boolean> seen = new HashMap<>();

    @Override
    protected void onEnable() {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // Sweeps one chunk past the value read here, in a square of side 2r+1 chunks centred on
        // the player's chunk.
        int r = mc.field_1690.method_38521() + 1;
        class_1923 pc = mc.field_1724.method_31476();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            int cx = pc.field_9181 + x, cz = pc.field_9180 + z;
            // Only chunks that Chunks reports at generation 1 or higher get a queued job, and the
            // job scans only if the lookup returns a class_2818.
            if (Chunks.generation(cx, cz) >= 1)
                Chunks.submit(this, "enable-scan", cx, cz,
                        b -> {
                            if (mc.field_1687.method_2935()
                            .method_2857(cx, cz, class_2806.field_12803, false) instanceof class_2818 c) scan(c);
                            return true; });
        }
    }

    @Override public void onLeaveWorld() { forgetWorld(); }

    @Override public void onDimensionChange() { forgetWorld(); }

    private void forgetWorld() { hits.clear(); seen.clear(); }

    @Override public String info() { return hits.isEmpty() ? null : String.valueOf(hits.size()); }

    @Override public void onChunkData(class_2818 chunk) { scan(chunk); }

    private void scan(class_2818 chunk) {
        // Only spawners and trial spawners are judged; every other block entity falls through to
        // the final continue.
        for (class_2586 be : chunk.method_12214().values()) {
            class_2338 pos = be.method_11016().method_10062();
            String why = null;
            if (be instanceof class_2636 spawner) {
                if (seen.containsKey(pos)) continue;
                seen.put(pos, true);
                int delay = ((BaseSpawnerAccessor) spawner.method_11390()).vantage$spawnDelay();
                if (delay != 20) why = "spawner delay " + delay; // 20 = vanilla boot value
            } else if (trial.on() && be.method_11010().method_26204() instanceof class_8960) {
                if (seen.containsKey(pos)) continue;
                seen.put(pos, true);
                class_8967 st = be.method_11010().method_11654(class_8960.field_47349);
                if (st != class_8967.field_47383 && st != class_8967.field_47384)
                    why = "trial spawner " + st.method_15434();
            } else continue;
            // The torch box is searched even when a delay or trial state already set why; it only
            // supplies the reason when nothing else did.
            boolean torch = torches.on() && torchesAround(pos);
            if (why == null && torch) why = "torches around spawner";
            if (why == null) continue;
            // The torch flag is taken from the reason text, so a spawner with both a delay and
            // torches is drawn in the main colour.
            hits.put(pos, new Hit(pos, why, why.startsWith("torches")));
            // The alert key is built from the packed position, tying the notification to that
            // block; the distance is the whole-number square root of the squared block distance to
            // the player.
            if (notify.on()) Notify.post(this, Level.WARNING, "spawner:" + pos.method_10063(), -1L, "SPAWNER "
                    + Chat.coords(pos.method_10263(), pos.method_10264(), pos.method_10260()) + "  " + why
                    + "  " + (int) Math.sqrt(mc.field_1724.method_24515().method_10262(pos)) + "m",
                    new Sound(0.8f));
            if (waypoint.on())
                Waypoints.get().add("Spawner", pos.method_10263(), pos.method_10264(), pos.method_10260(), color.argb());
        }
    }

    /**
     * Reads 5 by 4 by 5 blocks (x and z from -2 to +2, y from -1 to +2), 100 positions including
     * the spawner itself, from the client world.
     */
    private boolean torchesAround(class_2338 p) {
        int n = 0;
        // Any torch or lantern in the box around the spawner counts.
        for (class_2338 q : class_2338.method_10097(p.method_10069(-2, -1, -2), p.method_10069(2, 2, 2))) {
            class_2680 s = mc.field_1687.method_8320(q);
            if (s.method_27852(class_2246.field_10336) || s.method_27852(class_2246.field_10099)
                    || s.method_27852(class_2246.field_22092) || s.method_27852(class_2246.field_22093)
                    || s.method_27852(class_2246.field_16541)
                    || s.method_27852(class_2246.field_22110)
                    ) n++;
        }
        return n >= 1;
    }

    @Override public void onRender3D(R3 r) {
        // Compared squared, so the default 256 becomes 65536 and no square root is taken for each
        // hit.
        double max2 = maxDraw.get().doubleValue() * maxDraw.get().doubleValue();
        for (Hit h : hits.values()) {
            class_243 c = class_243.method_24953(h.pos);
            if (c.method_1025(r.cam) > max2) continue;
            int col = h.torch ? torchColor.argb() : color.argb();
            class_238 b = new class_238(h.pos);
            r.kind("spawner"); EspStyle.box(r, b, col, true, true, 2f, 1f, true);
            // The label sits one block above the block centre, in the hit's colour.
            r.label(c.method_1031(0, 1, 0), h.why, col);
        }
    }

    @Override public int labelClass() { return 2; }
    @Override public boolean groupsBoxes() { return true; }
}
