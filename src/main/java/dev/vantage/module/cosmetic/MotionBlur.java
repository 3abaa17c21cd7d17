package dev.vantage.module.cosmetic;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.core.Perf;
import dev.vantage.core.Vantage;
import dev.vantage.module.render.Freecam;
import dev.vantage.render.PostPass;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.class_6367;
import net.minecraft.class_638;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Post-process motion blur. Each frame we build a matrix that carries this frame's clip space back to
 * where it sat last frame, using the camera's turn and, when Translation is on, the distance the camera
 * moved. A tile pass records the longest streak near each block, and two blur passes streak the picture
 * along the motion. The shutter is scaled by the average frame time, so streaks look the same at any
 * framerate. With Hands on Keep sharp the blur runs right after the world, before the hands are drawn;
 * with Blur too the depth is copied first and the blur runs after the hands. World and dimension
 * changes, camera switches, resizes, hitches and large jumps read as a camera cut instead of a streak.
 * Relies on the vanilla depth buffer, so the whole feature stays off while a shader pack is active.
 */
public class MotionBlur extends dev.vantage.core.Module {
    public final NumberSetting strength = add(new NumberSetting("Strength", "Shutter length: how far a turn streaks. 0.5 is a film camera, 2 is dramatic; looks the same at any fps", 0.6, 0.1, 2.0, 0.05));
    public final NumberSetting samples = add(new NumberSetting("Samples", "Taps per pass; the two passes multiply them (8 = 64 points along a streak). More is smoother on very long streaks and costs a little more", 8, 4, 16, 1));
    public final NumberSetting maxBlur = add(new NumberSetting("Max blur", "Longest streak in pixels at 1080p (scaled to your resolution), so a flick never turns the screen to soup", 80, 20, 200, 5));
    public final BoolSetting translation = add(new BoolSetting("Translation", "Also blur from moving (walking, flying, knockback), not only from turning", true));
    public final ModeSetting hands = add(new ModeSetting("Hands", "Keep sharp leaves your hands and held item crisp; Blur too streaks them with the picture", "Keep sharp", "Keep sharp", "Blur too"));

    /** frames blurred since start. */
    public static int frames;
    /** of those, frames where the hands were blurred too (Blur too mode). */
    public static int handFrames;
    /** frames with no motion or an unusable reprojection, skipped. */
    public static int stills;
    /** frames treated as a camera cut, skipped. */
    public static int cuts;
    /**
     * Passes that threw. Each failure switches the module off.
     */
    public static int failures;
    /** shutter used in the last blurred frame. */
    public static float lastShutter;

    /** test probe: fakes a turn of this many degrees about the vertical axis (0 = off). */
    public static float testSpin;
    /** test probe: used instead of the real camera move this frame. */
    public static class_243 testMove;
    /** test probe: blur even when the camera is still. */
    public static boolean testForce;

    /** size of the BlurData uniform block in bytes. */
    private static final int BLOCK = 128;
    /** per-tile maximum of the streak, read from depth. */
    private static final PostPass TILE = new PostPass(
            "motion_blur_tile", "motion_blur_tile",
            null, "BlurData", BLOCK, "DepthSampler");
    /** spreads each tile's maximum over its neighbours. */
    private static final PostPass NEAR = new PostPass(
            "motion_blur_near", "motion_blur_near",
            null, "BlurData", BLOCK, "TileSampler");
    /** stage 1 reads the main picture, stage 2 reads the stage 1 result. */
    private static final PostPass STAGE1 = new PostPass(
            "motion_blur_1", "motion_blur",
            null, "BlurData", BLOCK, "InSampler", "DepthSampler", "TileSampler");
    private static final PostPass STAGE2 = new PostPass(
            "motion_blur_2", "motion_blur",
            null, "BlurData", BLOCK, "InSampler", "DepthSampler", "TileSampler");

    private static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");
    /** resolved reflectively so Iris stays optional. */
    private static Object irisApi;
    private static Method irisInUse;
    private static boolean irisBroken;

    private static class_6367 scratch;
    /** copy of the depth taken before the hands are drawn. */
    private static class_6367 depthKeep;
    private static class_6367 tileMax;
    private static class_6367 nearMax;

    /** this frame's view and projection; only valid between capture() and afterWorld(). */
    private static final Matrix4d curView = new Matrix4d();
    private static final Matrix4d curProj = new Matrix4d();
    /** last frame's, for the turn term. */
    private static final Matrix4d prevView = new Matrix4d();
    /** scratch for building the reprojection. */
    private static final Matrix4d rd = new Matrix4d();
    private static final Matrix4d tmp = new Matrix4d();
    /** this frame's camera rotation, and last frame's, to measure the turn. */
    private static final Quaternionf curRot = new Quaternionf();
    private static final Quaternionf prevRot = new Quaternionf();
    /** upload scratch for the reprojection, reused every frame instead of allocated. */
    private static final Matrix4f reproject = new Matrix4f();
    /** this frame's camera position, and last frame's, to measure the move. */
    private static class_243 curPos = class_243.field_1353;
    private static class_243 prevPos = class_243.field_1353;
    /** the context the previous frame ran in, so a world change reads as a cut. */
    private static class_638 prevLevel;
    private static class_1297 prevEntity;
    private static class_5498 prevType;
    private static Freecam prevFreecam;
    private static int prevW;
    private static int prevH;
    private static long lastNs;
    /** exponential average of the frame time, the shutter reference (see afterWorld()). */
    private static double dtAvg = 1.0 / 60.0;
    /** capture() ran this frame and the view matrices are current. */
    private static boolean captured;
    /** there is a previous frame to reproject from. */
    private static boolean havePrev;
    /** the blend is waiting for afterHands(). */
    private static boolean pending;

    /**
     * Set in afterWorld() and read again by block() in afterHands(), so they must persist between
     * the two calls.
     */
    private static float shutter;
    private static float maxPx;
    private static float taps;

    private static float debug;

    /** z and w rows of the inverse projection, uploaded for the shader. */
    private static float zx;
    private static float zy;
    private static float zz;
    private static float zw;
    private static float wx;
    private static float wy;
    private static float wz;
    private static float ww;

    public MotionBlur() {
        super("Motion Blur", "Fast turns and moves streak the picture along their motion, like a real camera shutter", Category.COSMETIC);
    }

    @Override
    protected void onEnable() {
        // Clears a stale captured flag so afterWorld() cannot use matrices recorded before the
        // module was off.
        captured = false;
        forget();
    }

    @Override
    protected void onDisable() {
        free();
        forget();
    }

    // A world or dimension change drops the previous frame so nothing blends across it; leaving the
    // world also frees the buffers.
    @Override
    public void onJoinWorld() {
        forget();
    }

    @Override
    public void onLeaveWorld() {
        forget();
        free();
    }

    @Override
    public void onDimensionChange() {
        forget();
    }

    /** drops the previous frame so the next one reads as a cut. */
    private static void forget() {
        havePrev = false;
        pending = false;
        prevLevel = null;
        prevEntity = null;
        prevFreecam = null;
    }

    private static void free() {
        if (scratch != null) { scratch.method_1238(); scratch = null; }
        if (depthKeep != null) { depthKeep.method_1238(); depthKeep = null; }
        if (tileMax != null) { tileMax.method_1238(); tileMax = null; }
        if (nearMax != null) { nearMax.method_1238(); nearMax = null; }
    }

    /**
     * Whether the whole feature must bail because a shader pack is active, since the blur relies on
     * the vanilla depth buffer. Resolved reflectively so Iris stays optional. Conservative: if Iris is
     * present but its API can't be reached, the feature stays off.
     */
    private static boolean shaderPack() {
        if (!IRIS) return false;
        // A failed lookup latches, and the feature stays off without retrying the reflection each
        // frame.
        if (irisBroken) return true;
        try {
            // The API is looked up once; later calls reuse irisApi and irisInUse.
            if (irisInUse == null) {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = api.getMethod("isShaderPackInUse");
            }
            return (Boolean) irisInUse.invoke(irisApi);
        } catch (Throwable t) {
            irisBroken = true;
            Vantage.LOG.warn("Iris API not found, Motion Blur stays off while Iris is loaded", t);
            return true;
        }
    }

    /** records this frame's camera rotation, position and matrices. */
    public static void capture(class_4184 camera, Matrix4f view, Matrix4f projection) {
        // A blend left waiting from a frame where afterHands() never ran is dropped here, so it
        // never lands on this frame.
        pending = false;
        MotionBlur mb = Modules.get(MotionBlur.class);
        if (mb != null && mb.on()) {
            curView.set(view);
            curProj.set(projection);
            curRot.set(camera.method_23767());
            curPos = camera.method_71156();
            captured = true;
        } else {
            captured = false;
        }
    }

    /** Runs after the world: blurs right away, or, when the hands should blur too, keeps the depth for afterHands(). */
    public static void afterWorld() {
        MotionBlur mb = Modules.get(MotionBlur.class);
        if (mb == null || !mb.on()) {
            // off: make sure nothing lingers for the next session
            captured = false;
            forget();
            return;
        }
        class_310 mc = class_310.method_1551();
        // Without a fresh capture(), a world and a player there is nothing to reproject. forget()
        // makes the next usable frame a cut.
        if (!captured || mc.field_1687 == null || mc.field_1724 == null || mc.field_1773.method_35765() || shaderPack()) {
            captured = false;
            forget();
            return;
        }
        // Consumed here so this frame's matrices are never reused if capture() does not run next
        // frame.
        captured = false;
        long t0 = System.nanoTime();
        try {
            class_276 main = mc.method_1522();
            int w = main.field_1482, h = main.field_1481;

            // --- cut detection: anything that teleports the view must blend from itself ---
            class_1297 camEntity = mc.method_1560();
            class_5498 camType = mc.field_1690.method_31044();
            Freecam freecam = Freecam.active();
            boolean move = mb.translation.on();
            double dx = curPos.field_1352 - prevPos.field_1352, dy = curPos.field_1351 - prevPos.field_1351, dz = curPos.field_1350 - prevPos.field_1350;
            if (testMove != null) { dx = testMove.field_1352; dy = testMove.field_1351; dz = testMove.field_1350; }
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double dot = Math.abs((double) prevRot.x * curRot.x + (double) prevRot.y * curRot.y
                    + (double) prevRot.z * curRot.z + (double) prevRot.w * curRot.w);
            double dt = (t0 - lastNs) / 1.0e9;
            // body or camera teleports that don't swap the entity: a move faster than 100 blocks/s
            // (or above one block) reads as a cut
            boolean jump = testMove == null && dist > Math.max(1.0, 100.0 * dt);
            // The jump limit scales with frame time. At 60 fps dt is about 0.0167 s, so a move
            // over 1.67 blocks is a cut. At 240 fps 100·dt is 0.42, so the one-block floor
            // applies. On the first frame lastNs is 0 and prevPos is the origin, so dt and dist
            // are meaningless, but havePrev is false so the frame is a cut anyway.
            boolean fakeCam = testForce || testSpin != 0 || testMove != null;
            // The quaternion dot is taken as an absolute value because q and -q are the same
            // rotation. Below 0.7071, the cosine of 45°, the camera turned more than 90° in one
            // frame. A gap over 0.25 s is a hitch unless a test probe fakes the motion, but a move
            // over 8 blocks is a cut even then.
            boolean cut = !havePrev
                    || mc.field_1687 != prevLevel || camEntity != prevEntity || camType != prevType
                    || freecam != prevFreecam || w != prevW || h != prevH
                    || dt <= 0.0 || (dt > 0.25 && !fakeCam) || dist > 8.0 || jump
                    || dot < 0.7071;

            // frame time feeds the shutter scale below; a cut sample never feeds in
            if (!cut) dtAvg += (dt - dtAvg) * 0.2;

            // no turn and no counted move: nothing to blur; checked before the previous frame is
            // overwritten below
            boolean still = !cut && !testForce && testSpin == 0
                    && prevView.equals(curView, 1.0e-6)
                    && (!move || dist < 1.0e-6);
            // skipped on cut and still frames, which never run the passes
            if (!cut && !still) {
                // Maps this frame's clip position through the inverse of curProj·curView, shifts
                // it by the move, then applies last frame's view and this frame's projection. The
                // same projection serves both frames, so a change of FOV between frames does not
                // streak.
                rd.set(curProj);
                if (testSpin != 0) {
                    // The fake previous view is this frame's view turned testSpin degrees about
                    // the vertical axis.
                    rd.mul(tmp.set(curView).rotateY(Math.toRadians(testSpin)));
                } else {
                    rd.mul(prevView);
                }
                // The move enters only here, so a point relative to this frame's camera sits at p
                // + d relative to last frame's. With Translation off only turning streaks.
                if (move) rd.translate(dx, dy, dz);
                rd.mul(tmp.set(curProj).mul(curView).invert());
                reproject.set(rd);

                // the z and w rows of the inverse projection, so the shader can turn depth back into
                // view space
                tmp.set(curProj).invert();
                // JOML names elements mColumnRow, so these take row 2 (z) and row 3 (w) across all
                // four columns.
                zx = (float) tmp.m02(); zy = (float) tmp.m12(); zz = (float) tmp.m22(); zw = (float) tmp.m32();
                wx = (float) tmp.m03(); wy = (float) tmp.m13(); wz = (float) tmp.m23(); ww = (float) tmp.m33();
            }

            // roll the previous frame forward
            prevView.set(curView);
            prevRot.set(curRot);
            prevPos = curPos;
            prevLevel = mc.field_1687;
            prevEntity = camEntity;
            prevType = camType;
            prevFreecam = freecam;
            prevW = w;
            prevH = h;
            lastNs = t0;
            havePrev = true;

            if (cut) { cuts++; return; }
            // A reprojection with non-finite entries draws nothing and counts as a still frame.
            if (still || !reproject.isFinite()) { stills++; return; }

            // The reprojection spans one frame, so the shutter is scaled by the frame time against
            // 60 fps: streaks keep the same length at any framerate. Clamped to 0.25..16x; faked test
            // motion is not scaled.
            boolean fake = testSpin != 0 || testMove != null;
            // dtAvg moves 0.2 of the way toward each non-cut frame time. At 144 fps dtAvg is about
            // 0.00694 s, so the scale is 2.4 and Strength 0.6 gives a shutter of 1.44. At 30 fps
            // the scale is 0.5. The clamp bounds it at 15 fps (0.25) and 960 fps (16).
            float frameScale = fake ? 1.0f : (float) Math.max(0.25, Math.min(16.0, (1.0 / 60.0) / dtAvg));
            shutter = mb.strength.f() * frameScale;
            lastShutter = shutter;
            // Scaled by height, so 80 at 1440 rows gives about 106.7 px.
            maxPx = mb.maxBlur.f() * h / 1080.0f;
            taps = mb.samples.i();

            // Freecam hiding the hand leaves no hands to blur, so this takes the Keep sharp path.
            // depthKeep is only needed for Blur too and is dropped here.
            if (!mb.hands.is("Blur too") || (freecam != null && freecam.hideHand.on())) {
                // Keep the hands sharp: blur now, before they are drawn
                if (depthKeep != null) { depthKeep.method_1238(); depthKeep = null; }
                blur(main, main.method_71640());
            } else {
                // Blur the hands too: copy the depth the hands are about to overwrite, and wait for
                // afterHands() to blur once they are on screen.
                if (depthKeep == null || depthKeep.field_1482 != w || depthKeep.field_1481 != h) {
                    if (depthKeep != null) depthKeep.method_1238();
                    depthKeep = new class_6367("vantage blur depth", w, h, true);
                }
                depthKeep.method_29329(main);
                pending = true;
            }

            Perf.add("Motion blur passes", System.nanoTime() - t0);
        } catch (Throwable t) {
            fail(mb, t);
        }
    }

    /** Blend over the hands that are now on screen, using the pre-hand depth. */
    public static void afterHands() {
        if (!pending) return;
        // Cleared before anything can return or throw, so one depth copy is blended at most once.
        pending = false;
        MotionBlur mb = Modules.get(MotionBlur.class);
        // module may have been switched off mid-frame: draw nothing
        if (mb == null || !mb.on() || depthKeep == null) return;
        long t0 = System.nanoTime();
        try {
            class_276 main = class_310.method_1551().method_1522();
            // The window may have resized between afterWorld() and afterHands(). A copy of the old
            // size is skipped rather than sampled.
            if (depthKeep.field_1482 != main.field_1482 || depthKeep.field_1481 != main.field_1481) return;
            blur(main, depthKeep.method_71640());
            handFrames++;
            Perf.add("Motion blur passes", System.nanoTime() - t0);
        } catch (Throwable t) {
            fail(mb, t);
        }
    }

    private static void blur(class_276 main, GpuTextureView depth) {
        int w = main.field_1482, h = main.field_1481;
        scratch = sized(scratch, "vantage blur stage 1", w, h);

        // tile size: 16 px at 1080p, scaled with resolution, at least 8
        int tile = Math.max(8, Math.round(16.0f * h / 1080.0f));

        // sampling stride of the tile pass, scaled with the tile
        int stride = (tile + 15) / 16;

        // neighbour search radius in tiles, enough to reach the longest streak, capped at 8
        int radius = Math.max(1, Math.min(8, (int) Math.ceil(maxPx * 0.5f / tile)));
        // Ceiling division covers a partial edge tile, so 1080 rows with 16 px tiles give 68 tile
        // rows.
        int tw = (w + tile - 1) / tile;
        int th = (h + tile - 1) / tile;
        tileMax = sized(tileMax, "vantage blur tile max", tw, th);
        nearMax = sized(nearMax, "vantage blur neighbour max", tw, th);

        // debug tint, switched on by the vantage.blurDebug system property
        debug = Boolean.getBoolean("vantage.blurDebug") ? 1.0f : 0.0f;

        // The order matters: tile maxima come from depth, then spread to neighbours. Stage 1 then
        // writes main into scratch and stage 2 writes scratch back into main, so no pass reads the
        // target it writes.
        TILE.run(tileMax.method_71639(), FilterMode.NEAREST,
                b -> block(b, 3.0f, tile, stride),
                depth);
        NEAR.run(nearMax.method_71639(), FilterMode.NEAREST,
                b -> block(b, 4.0f, tile, radius),
                tileMax.method_71639());
        STAGE1.run(scratch.method_71639(), FilterMode.LINEAR,
                b -> block(b, 1.0f, tile, 0.0f),
                main.method_71639(), depth, nearMax.method_71639());
        STAGE2.run(main.method_71639(), FilterMode.LINEAR,
                b -> block(b, 2.0f, tile, 0.0f),
                scratch.method_71639(), depth, nearMax.method_71639());
        frames++;
    }

    /** drops a target of the wrong size, returns one of the right size. */
    private static class_6367 sized(class_6367 old, String label, int w, int h) {
        // Reused only at exactly the same size; otherwise the old target is released first.
        if (old != null && old.field_1482 == w && old.field_1481 == h) return old;
        if (old != null) old.method_1238();
        return new class_6367(label, w, h, false);
    }

    // BlurData block: mat4 reprojection, vec4(shutter, max blur px, taps, debug),
    // vec4(stage, tile, extra, 0), then the z and w rows of the inverse projection.
    private static void block(Std140Builder b, float pass, float tile, float extra) {
        // The order must match the BlurData block: a 64-byte mat4 plus four 16-byte vec4s is 128
        // bytes, which is BLOCK. The stage slot is 3 for the tile pass, 4 for the neighbour pass,
        // and 1 and 2 for the blur stages. extra carries the stride or the search radius.
        b.putMat4f(reproject)
         .putVec4(shutter, maxPx, taps, debug)
         .putVec4(pass, tile, extra, 0.0f)
         .putVec4(zx, zy, zz, zw)
         .putVec4(wx, wy, wz, ww);
    }

    private static void fail(MotionBlur mb, Throwable t) {
        failures++;
        pending = false; // never blend a stale depth copy next frame
        Vantage.LOG.warn("Motion blur pass failed, switching it off", t);
        mb.setEnabled(false);
    }
}
