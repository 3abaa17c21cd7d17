package dev.vantage;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1267;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7712;
import net.minecraft.class_7924;

/**
 * Films the block outline: builds a small room in a fresh world, then turns
 * the camera across it twice, first without and then with the outline, saving
 * each frame as a numbered screenshot.
 */
public final class VideoShot {
    private static final int SWEEP = 160;

    private static int step, wait, frame, t;
    private static boolean loaded;

    static void register() {
        if (!Boolean.getBoolean("vantage.video")) return;
        ClientTickEvents.END_CLIENT_TICK.register(VideoShot::tick);
    }

    private static void run(class_310 mc, String... cmds) {
        for (String c : cmds)
            mc.method_1576().method_3734().method_44252(
                mc.method_1576().method_3739().method_9217(), c);
    }

    private static void tick(class_310 mc) {
        if (wait > 0) { wait--; return; }
        switch (step) {
            case 0 -> {
                if (!(mc.field_1755 instanceof class_442)) return;
                mc.field_1690.method_42503().method_41748(6);
                String name = "vantage-video-" + System.currentTimeMillis();
                var settings = new class_1940(name,
                    class_1934.field_9220, false,
                    class_1267.field_5801, true,
                    new class_1928(class_7712.field_40260.comp_1011()),
                    class_7712.field_40260);
                mc.method_41735().method_41895(name, settings,
                    new class_5285(1L, false, false),
                    reg -> reg.method_46762(class_7924.field_41250)
                        .method_46747(class_5317.field_25054)
                        .comp_349().method_45546(),
                    mc.field_1755);
                step = 1;
            }
            case 1 -> {
                if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
                if (!loaded) {
                    loaded = true;
                    // Keep the room's chunks loaded, then give them time to settle.
                    run(mc, "forceload add -32 -32 32 32");
                    wait = 100;
                    return;
                }
                // The test world runs under whatever modules the local config
                // enables. Turn them all off but the client ones: the clip shows
                // the one feature.
                for (var m : dev.vantage.core.Modules.all())
                    if (m.category != dev.vantage.core.Category.CLIENT) m.setEnabled(false);
                run(mc, "gamerule advance_time false", "time set noon",
                    "gamerule spawn_mobs false", "weather clear",
                    "fill -5 -60 3 5 -58 3 stone_bricks",
                    "fill -5 -60 3 -2 -58 3 oak_planks",
                    "fill 2 -60 3 5 -58 3 deepslate_tiles",
                    "fill -5 -57 3 5 -57 3 oak_slab",
                    "setblock -1 -59 2 oak_stairs[facing=north]",
                    "setblock 1 -59 2 oak_fence",
                    "setblock 0 -59 3 glass",
                    "setblock 3 -60 2 cobblestone_wall",
                    "setblock -3 -60 2 chest",
                    "tp @p 0.5 -60 -0.5 0 0");
                wait = 40;
                step = 2;
            }
            case 2 -> {
                new java.io.File(System.getProperty("vantage.shotdir", "."), "screenshots/video").mkdirs();
                // The first sweep runs without the outline, the second with it.
                dev.vantage.core.Modules.get(dev.vantage.module.cosmetic.BlockOutline.class)
                    .setEnabled(false);
                t = 0; step = 3;
            }
            case 3 -> { if (sweep(mc)) {
                dev.vantage.core.Modules.get(dev.vantage.module.cosmetic.BlockOutline.class).setEnabled(true);
                t = 0; step = 4;
            } }
            case 4 -> { if (sweep(mc)) { step = 5; wait = 5; } }
            case 5 -> {
                dev.vantage.core.Vantage.LOG.info("VideoShot: {} frames, outline drawn {} frames",
                        frame, dev.vantage.module.cosmetic.BlockOutline.drawn);
                mc.method_1592();
            }
        }
    }

    /** One frame of the turn. Returns true once the sweep is done. */
    private static boolean sweep(class_310 mc) {
        float u = t / (float) SWEEP;
        // 0..0.55: pan across the room from left to right.
        // 0.55..1: pan back, with the pitch rising and settling again.
        float yaw, pitch;
        if (u < 0.55f) {
            float v = u / 0.55f;
            yaw = -58 + 116 * v;
            pitch = 8 - 14 * ease(v);
        } else {
            float v = (u - 0.55f) / 0.45f;
            yaw = 58 - 116 * v;
            pitch = -6 + 24 * (float) Math.sin(v * Math.PI);
        }
        mc.field_1724.method_36456(yaw);
        mc.field_1724.method_36457(pitch);
        class_318.method_22690(
            new java.io.File(System.getProperty("vantage.shotdir", ".")),
            String.format("video/outline-%04d.png", frame++), mc.method_1522(), 1, m -> {});
        return ++t >= SWEEP;
    }

    /** Smoothstep, so the turn speeds up and settles instead of jumping. */
    private static float ease(float x) { return x * x * (3 - 2 * x); }
}
