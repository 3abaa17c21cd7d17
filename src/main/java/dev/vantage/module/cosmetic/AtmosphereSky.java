/*
 * Draws a replacement sky from position-colour quads and shifts the fog colour to match it. dome
 * and extras build vertex data on the CPU, upload it to a GPU buffer and draw it through one of
 * two lazily built pipelines. Most meshes are thrown away after one draw; the star and milky way
 * buffers are cached. dome writes horizonNow, which fog blends toward, and fog records vanillaFog,
 * which the next dome uses as its horizon base, so the two pass colours to each other through
 * shared static state. A Throwable caught in dome, extras or fog goes to fail, and while broken is
 * set fog returns its input unchanged.
 */
package dev.vantage.module.cosmetic;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.vantage.core.Modules;
import dev.vantage.core.Perf;
import dev.vantage.core.Vantage;

import java.awt.Color;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Random;

import net.minecraft.class_10799;
import net.minecraft.class_12076;
import net.minecraft.class_12206;
import net.minecraft.class_287;
import net.minecraft.class_2874;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_9799;
import net.minecraft.class_9848;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Custom sky drawn by the Atmosphere module.
 *
 *   {@link #dome} fills the sky dome with a vertical gradient: zenith, mid
 *   sky, horizon and the below-horizon band, blended between vanilla's day
 *   sky and the module palette.
 *   {@link #extras} draws twinkling stars, a milky way band, sun and moon
 *   halos, an aurora and the occasional meteor.
 *
 * {@link #fog} tints the overworld fog toward the dome's horizon colour and
 * boosts the Nether fog colours.
 *
 * Any exception marks the sky as broken, frees the GPU buffers and leaves the
 * vanilla sky in place for the rest of the session. The dome and per-frame
 * meshes are built and closed each draw; the star and milky way buffers are
 * kept until {@link #free()}.
 */
public final class AtmosphereSky {
    /**
     * Every member is static, so this class is never instantiated.
     */
    private AtmosphereSky() {}

    /**
     * Set only by fail and never cleared here; fog reads it directly and failed() exposes it to
     * callers.
     */
    static boolean broken;
    public static boolean failed() { return broken; }
    /**
     * Every catch block below routes here. It counts the failure, sets broken, closes the cached
     * buffers and logs the cause. Because free nulls the buffer fields, any later build starts
     * again from nothing.
     */
    private static void fail(Throwable t) {
        Atmosphere.failures++;
        broken = true;
        free();
        Vantage.LOG.warn("Atmosphere sky failed, vanilla sky is back", t);
    }

    /**
     * fill blends translucently and is used for the dome; add uses the OVERLAY blend for stars,
     * the milky way, halos, the aurora and meteors. Both stay null until pipelines() first runs.
     */
    private static RenderPipeline fill, add;

    /**
     * Radius of the sky sphere in model units; dome rings, stars, the band, halos, the aurora and
     * meteor points are all placed using this distance.
     */
    private static final float R = 100f;
    /**
     * Reference time for seconds(), taken when the class initialises.
     */
    private static final long START = System.nanoTime();

    // ── stars ───────────────────────────────────────────────────────────
    private static final Random RNG = new Random();
    private static float[] starPos;              // directions scaled by R
    private static float[] starSize;             // base size
    private static float[] starSeed;             // twinkle phase, speed
    private static GpuBuffer starBuf;
    /**
     * Index count for starBuf, handed to draw together with it.
     */
    private static int starIndices;
    /**
     * Wall-clock milliseconds of the last star rebuild, checked against the 50 ms interval in
     * buildStars.
     */
    private static long starBuiltAt;

    // ── milky way ───────────────────────────────────────────────────────
    private static GpuBuffer milkyBuf;
    /**
     * Index count for milkyBuf, set once per build.
     */
    private static int milkyIndices;

    // ── meteor ───────────────────────────────────────────────────────────
    private static double nextMeteor = -1, meteorStart, meteorLength;
    /**
     * nextMeteor is the seconds() time at which the next meteor starts, or -1 when none is
     * scheduled. meteorStart is the start time of the meteor in flight, or -1 when none is flying.
     * meteorLength is its lifetime in seconds.
     */
    private static final Vector3f meteorFrom = new Vector3f();   // start point on the sky sphere
    private static final Vector3f meteorDir = new Vector3f();    // sideways and downward travel

    // ── aurora ───────────────────────────────────────────────────────────
    private static float auroraLevel;
    /**
     * auroraTick holds the milliseconds of the previous aurora call, 0 before the first one;
     * auroraLevel is the current fade, kept within 0..1.
     */
    private static long auroraTick;

    /** Last overworld fog colour vanilla asked for, recorded by {@link #fog};
     *  the dome blends its horizon from it. */
    static final Vector4f vanillaFog = new Vector4f(0.6f, 0.7f, 0.9f, 1f);
    /** Horizon colour of the last dome, the target {@link #fog} tints toward. */
    static final Vector3f horizonNow = new Vector3f(0.6f, 0.7f, 0.9f);
    /** @return the sky darkening doubled and clamped to 0..1 */
    static float night(class_12076 state) {
        // Example: a darkening of 0.3 gives 0.6, anything from 0.5 up gives 1, and negative values
        // give 0.
        return Math.min(1f, Math.max(0f, state.field_63094 * 2f));
    }

    /**
     * Each field is checked for null before it is closed and then set to null, so a second call
     * does nothing.
     */
    static void free() {
        if (starBuf != null) { starBuf.close(); starBuf = null; }
        if (milkyBuf != null) { milkyBuf.close(); milkyBuf = null; }
        // the dome buffers are built per frame and closed immediately
    }

    /**
     * Float seconds since START. Aurora and meteor timing use it; star twinkle reads the wall
     * clock instead.
     */
    private static float seconds() { return (System.nanoTime() - START) / 1e9f; }

    // ═══ pipelines ══════════════════════════════════════════════════════

    private static void pipelines() {
        // Both pipelines are built together, so a non-null fill means add exists as well.
        if (fill != null) return;
        fill = RenderPipeline.builder(class_10799.field_60125)
            .withLocation(class_2960.method_60655("vantage", "pipeline/sky_fill"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withBlend(BlendFunction.TRANSLUCENT).withDepthWrite(false)
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382).build();
        add = RenderPipeline.builder(class_10799.field_60125)
            .withLocation(class_2960.method_60655("vantage", "pipeline/sky_add"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withBlend(BlendFunction.OVERLAY).withDepthWrite(false)
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382).build();
    }

    /**
     * Draws the first indices indices of vb in one render pass on the main target, passing
     * modelView and the colour r,g,b,a through the dynamic uniforms. A count of zero or less
     * returns before any pass is opened.
     */
    private static void draw(RenderPipeline pipe, GpuBuffer vb, int indices, Matrix4f modelView,
                             float r, float g, float b, float a) {
        if (indices <= 0) return;
        var main = class_310.method_1551().method_1522();
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().method_71106(
            modelView, new Vector4f(r, g, b, a), new Vector3f(), new Matrix4f());
        // The sequential index buffer for the quad mode supplies the indices, so vb only needs
        // four vertices per quad and no index data.
        var idx = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        // No clear value is given for either attachment, so the pass draws over what is already
        // there. try-with-resources ends the pass before draw returns.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass(() -> "vantage sky", main.method_71639(), OptionalInt.empty(),
                main.method_71640(), OptionalDouble.empty())) {
            pass.setPipeline(pipe);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setVertexBuffer(0, vb);
            pass.setIndexBuffer(idx.method_68274(indices), idx.method_31924());
            pass.drawIndexed(0, 0, indices, 1);
        }
    }

    /**
     * Builds a mesh from builder, uploads it to a temporary buffer, draws it once and closes both.
     * A null mesh means no vertices were added, so nothing is drawn.
     */
    private static void drawOnce(RenderPipeline pipe, class_287 builder, Matrix4f modelView,
                                 float r, float g, float b, float a) {
        var mesh = builder.method_60794();
        if (mesh == null) return;
        try (mesh) {
            var buf = RenderSystem.getDevice().createBuffer(() -> "vantage sky mesh",
                32, mesh.method_60818());
            draw(pipe, buf, mesh.method_60822().comp_751(), modelView, r, g, b, a);
            buf.close();
        }
    }

    /** Copy of the current model-view matrix. */
    private static Matrix4f view() {
        // The new Matrix4f means the mul in view(pose) changes only this copy.
        return new Matrix4f(RenderSystem.getModelViewMatrix());
    }
    private static Matrix4f view(class_4587 pose) {
        // Multiplies the pose's top matrix onto the model-view copy, so the rotations extras
        // pushes apply to the geometry.
        return view().mul(pose.method_23760().method_23761());
    }

    /**
     * The factor comes first: lerp(0.35f, 1f, 0.2f) = 1 + (0.2 - 1) * 0.35 = 0.72.
     */
    private static float lerp(float t, float a, float b) { return a + (b - a) * t; }

    /** ARGB blend from a toward b by t. */
    private static int mix(int a, int b, float t) {
        return class_9848.method_61319(t, a, b);
    }

    /**
     * Alpha comes from the argument, not from argb, so a shared colour such as 0xffffffff can
     * still fade per vertex.
     */
    private static void vertex(class_287 builder, float x, float y, float z, int argb, float alpha) {
        builder.method_22912(x, y, z)
            .method_22915(class_9848.method_61327(argb) / 255f,
                class_9848.method_61329(argb) / 255f,
                class_9848.method_61331(argb) / 255f, alpha);
    }

    // ═══ dome ═══════════════════════════════════════════════════════════

    /** Fills the sky dome with the gradient. */
    public static void dome(Atmosphere mod, class_12076 state) {
        long t0 = System.nanoTime();
        try {
            pipelines();
            float n = night(state);
            // Example: with n 0.2 and Day tint 0.5, k is 0.5, so the palette supplies half the
            // gradient even at noon. At full night k is 1 and vanilla's colours drop out.
            float k = Math.max(n, mod.dayTint.f());   // 0 in full day, 1 at night, Day tint recolours noon

            // p[0] feeds the zenith and below band, p[1] mid sky, p[2] the horizon; extras uses
            // p[3] as the accent.
            int[] p = mod.palette();
            // vanilla's fog colour: the day horizon and the base of the below-horizon band
            int fogC = class_9848.method_61318(1f, vanillaFog.x, vanillaFog.y, vanillaFog.z);
            // OR-ing in 0xff000000 forces full alpha before mixing.
            int dayTop = state.field_63097 | 0xff000000;
            int dayMid = mix(state.field_63097 | 0xff000000, fogC, 0.45f);
            int top = mix(dayTop, p[0], k), midC = mix(dayMid, p[1], k);
            // The horizon never goes fully to the palette: at k = 1 it is 80% p[2] and 20% vanilla
            // fog.
            int hor = mix(fogC, p[2], k * 0.8f);
            // Below the horizon, the fog colour blends toward p[0] darkened halfway to black.
            int below = mix(fogC, mix(p[0], 0xff000000, 0.5f), k);
            // Published for fog, which blends overworld fog toward this colour.
            horizonNow.set(class_9848.method_61327(hor) / 255f,
                           class_9848.method_61329(hor) / 255f,
                           class_9848.method_61331(hor) / 255f);
            // stops at elevations (degrees), packed closer near the horizon
            float[] el = {90, 60, 38, 22, 11, 4, 0, -6, -20, -90};
            // el and col pair index by index. Ten stops make nine rings, col[6] is the horizon at
            // 0 degrees, and the last two entries are equal, so the lowest band is flat.
            int[]   col = {top, mix(top, midC, 0.45f), mix(top, midC, 0.85f), midC,
                           mix(midC, hor, 0.5f), mix(midC, hor, 0.85f), hor,
                           mix(hor, below, 0.5f), below, below};

            try (class_9799 bytes = new class_9799(30 * 1024)) {
                class_287 b = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1576);
                // 48 segments across 9 rings with 4 vertices each gives 1728 vertices per frame.
                int seg = 48;
                for (int ring = 0; ring < el.length - 1; ring++) {
                    float e0 = (float) Math.toRadians(el[ring]);
                    float e1 = (float) Math.toRadians(el[ring + 1]);
                    // Each stop maps to a height sin(e)·R and a ring radius cos(e)·R; for example
                    // 60 degrees gives y ≈ 86.6 and radius 50.
                    float y0 = (float) Math.sin(e0) * R, r0 = (float) Math.cos(e0) * R;
                    float y1 = (float) Math.sin(e1) * R, r1 = (float) Math.cos(e1) * R;
                    for (int i = 0; i < seg; i++) {
                        float a0 = (float) (Math.PI * 2 * i / seg), a1 = (float) (Math.PI * 2 * (i + 1) / seg);
                        // Each quad's lower and upper edges take their stop's colour, so colour
                        // blends vertically between stops.
                        vertex(b, (float) Math.cos(a0) * r0, y0, (float) Math.sin(a0) * r0, col[ring], 1f);
                        vertex(b, (float) Math.cos(a0) * r1, y1, (float) Math.sin(a0) * r1, col[ring + 1], 1f);
                        vertex(b, (float) Math.cos(a1) * r1, y1, (float) Math.sin(a1) * r1, col[ring + 1], 1f);
                        vertex(b, (float) Math.cos(a1) * r0, y0, (float) Math.sin(a1) * r0, col[ring], 1f);
                    }
                }
                // The uniform colour is 1,1,1,1 here; the other callers pass their fade through
                // this same alpha argument.
                drawOnce(fill, b, view(), 1, 1, 1, 1);
            }
            // Counted only after a successful draw. fog treats frames > 0 as proof that horizonNow
            // has been written by a dome.
            Atmosphere.frames++;
            Perf.add("Atmosphere dome", System.nanoTime() - t0);
        } catch (Throwable t) { fail(t); }
    }

    // ═══ stars + milky way ══════════════════════════════════════════════

    private static void makeStars() {
        // A fixed seed gives the same star layout every time makeStars runs.
        Random rnd = new Random(0x2A5A);
        int n = 2600;
        starPos = new float[n * 3];
        starSize = new float[n];
        starSeed = new float[n];
        for (int i = 0; i < n; i++) {
            // A uniform z in -1..1 and a uniform angle spread directions evenly over the sphere;
            // ringR is the radius of the circle at height z.
            float z = rnd.nextFloat() * 2 - 1;
            float ang = rnd.nextFloat() * (float) Math.PI * 2;
            float ringR = (float) Math.sqrt(1 - z * z);
            starPos[i * 3] = ringR * (float) Math.cos(ang) * R;
            starPos[i * 3 + 1] = z * R;
            starPos[i * 3 + 2] = ringR * (float) Math.sin(ang) * R;
            float sz = rnd.nextFloat();
            // Squaring skews sizes small: sz 0.5 gives 0.195, and the range is 0.12..0.42.
            starSize[i] = 0.12f + sz * sz * 0.30f;          // mostly small, a few bright
            // The seed serves as the twinkle phase, and its fractional part sets the speed.
            starSeed[i] = rnd.nextFloat() * 1000;
        }
    }

    private static void buildStars() {
        if (starPos == null) makeStars();
        long now = System.currentTimeMillis();
        // Example: 30 ms after the last build the cached buffer is reused; at 50 ms or more all
        // 2600 quads are rebuilt with new twinkle alphas.
        if (starBuf != null && now - starBuiltAt < 50) return;   // ~20Hz twinkle
        starBuiltAt = now;
        // Twinkle time here is wall-clock seconds, not seconds().
        float t = now / 1000f;

        int n = starSize.length;
        try (class_9799 bytes = new class_9799(n * 4 * 16 + 64)) {
            class_287 b = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1576);
            Vector3f p = new Vector3f(), u = new Vector3f(), v = new Vector3f();
            for (int i = 0; i < n; i++) {
                p.set(starPos[i * 3], starPos[i * 3 + 1], starPos[i * 3 + 2]);
                // Near the poles (|y| > 90) the x axis becomes the reference, since crossing p
                // with a nearly parallel y axis would give a near-zero vector with no usable
                // direction.
                Vector3f ref = Math.abs(p.y) > R * 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
                // u and v are perpendicular to p and to each other, so each star quad faces the
                // sphere's centre.
                p.cross(ref, u).normalize();
                p.cross(u, v).normalize();
                // Twinkle alpha runs from 0.3 to 1.0 at 1.5..4.0 radians per second; when calm is
                // set it holds at 0.8.
                float tw = Cos.calm() ? 0.80f
                    : 0.65f + 0.35f * (float) Math.sin(t * (1.5f + starSeed[i] % 1 * 2.5f) + starSeed[i]);
                float size = starSize[i];
                int c = 0xffffffff;
                // The corners p ± u·size ± v·size are emitted in order around the square.
                vertex(b, p.x + u.x * size + v.x * size, p.y + u.y * size + v.y * size, p.z + u.z * size + v.z * size, c, tw);
                vertex(b, p.x + u.x * size - v.x * size, p.y + u.y * size - v.y * size, p.z + u.z * size - v.z * size, c, tw);
                vertex(b, p.x - u.x * size - v.x * size, p.y - u.y * size - v.y * size, p.z - u.z * size - v.z * size, c, tw);
                vertex(b, p.x - u.x * size + v.x * size, p.y - u.y * size + v.y * size, p.z - u.z * size + v.z * size, c, tw);
            }
            var mesh = b.method_60794();
            if (mesh == null) return;
            try (mesh) {
                // The previous buffer is closed before the new one replaces it, so each rebuild
                // leaves only one star buffer open.
                if (starBuf != null) starBuf.close();
                starBuf = RenderSystem.getDevice().createBuffer(() -> "vantage stars",
                    32, mesh.method_60818());
                starIndices = mesh.method_60822().comp_751();
            }
        }
    }

    /** A band of quads around the sky, brightest along its centre line, with
     *  smoothed random patches along its length. */
    private static void buildMilkyWay() {
        // Built once and kept until free nulls milkyBuf.
        if (milkyBuf != null) return;
        int along = 180, across = 12;
        // A 17 degree half width makes the band 34 degrees wide, so each of the 12 strips spans
        // about 2.8 degrees.
        float half = (float) Math.toRadians(17);     // band half width
        Random rnd = new Random(77);
        float[] patch = new float[along + 1];
        // Raw patch strengths lie in 0.55..1.0.
        for (int i = 0; i <= along; i++) patch[i] = 0.55f + 0.45f * rnd.nextFloat();
        // Three in-place passes of a three-point average; patch[0] and patch[along] are never
        // averaged because i runs from 1 to along - 1.
        for (int k = 0; k < 3; k++)                   // smooth the clouds
            for (int i = 1; i < along; i++) patch[i] = (patch[i - 1] + patch[i] + patch[i + 1]) / 3;

        try (class_9799 bytes = new class_9799(along * across * 4 * 16 + 64)) {
            class_287 b = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1576);
            for (int i = 0; i < along; i++) {
                // l0 and l1 are longitudes around the ring, 2 degrees apart.
                float l0 = (float) (Math.PI * 2 * i / along), l1 = (float) (Math.PI * 2 * (i + 1) / along);
                for (int j = 0; j < across; j++) {
                    // w0 and w1 are offsets across the band, stepping from -half to +half.
                    float w0 = -half + half * 2 * j / across, w1 = -half + half * 2 * (j + 1) / across;
                    // Gaussian falloff across the band: at the centre alpha equals patch, and at
                    // the edge it is exp(-3.24) ≈ 0.039 of patch. The leading edge uses patch[i]
                    // and the trailing edge patch[i+1].
                    float a0 = (float) Math.exp(-Math.pow(w0 / half * 1.8, 2)) * patch[i];
                    float a1 = (float) Math.exp(-Math.pow(w1 / half * 1.8, 2)) * patch[i + 1];
                    int c = 0xffdce6ff;      // cold white-blue
                    // ring position before the tilt
                    vertex(b, (float) (Math.cos(l0) * Math.cos(w0)) * R, (float) Math.sin(w0) * R,
                              (float) (Math.sin(l0) * Math.cos(w0)) * R, c, a0);
                    vertex(b, (float) (Math.cos(l1) * Math.cos(w0)) * R, (float) Math.sin(w0) * R,
                              (float) (Math.sin(l1) * Math.cos(w0)) * R, c, a0);
                    vertex(b, (float) (Math.cos(l1) * Math.cos(w1)) * R, (float) Math.sin(w1) * R,
                              (float) (Math.sin(l1) * Math.cos(w1)) * R, c, a1);
                    vertex(b, (float) (Math.cos(l0) * Math.cos(w1)) * R, (float) Math.sin(w1) * R,
                              (float) (Math.sin(l0) * Math.cos(w1)) * R, c, a1);
                }
            }
            var mesh = b.method_60794();
            if (mesh == null) return;
            try (mesh) {
                milkyBuf = RenderSystem.getDevice().createBuffer(() -> "vantage milky way",
                    32, mesh.method_60818());
                milkyIndices = mesh.method_60822().comp_751();
            }
        }
    }

    /** Stars, milky way, sun and moon halos, aurora and meteors, composited
     *  over the fill {@link #dome} laid. */
    public static void extras(Atmosphere mod, class_12076 state, class_4587 pose) {
        long t0 = System.nanoTime();
        try {
            pipelines();
            float n = night(state);
            float rain = state.field_63093;
            int[] p = mod.palette();
            float t = seconds();

            // stars and milky way turn with the sky's rotation for this frame
            pose.method_22903();
            // A first push rotates -90 degrees about field_40716, and a second adds the state's
            // field_64466 rotation for stars and the band. The milky way pushes once more, and
            // each push is popped below in reverse order.
            pose.method_22907(class_7833.field_40716.rotationDegrees(-90));
            pose.method_22903();
            pose.method_22907(class_7833.field_40714.rotation(state.field_64466));

            // Both layers skip when n ≤ 0.01, so by day stars are neither rebuilt nor drawn.
            if (mod.stars.on() && n > 0.01f) {
                buildStars();
                // Example: n 1, brightness 1 and rain 1 give 0.75; brightness 2 reaches the cap of
                // 1.
                float a = Math.min(1f, n * 0.75f * mod.starBrightness.f()) * rain;
                draw(add, starBuf, starIndices, view(pose), 1, 1, 1, a);
            }

            if (mod.milkyWay.on() && n > 0.01f) {
                buildMilkyWay();
                pose.method_22903();
                // The band is built around the horizontal ring; this 62 degree turn about
                // field_40718 tilts it across the sky.
                pose.method_22907(class_7833.field_40718.rotationDegrees(62));
                float a = n * rain * 0.22f;
                // tinted partway toward the palette's accent colour
                float gr = class_9848.method_61327(p[3]) / 255f, gg = class_9848.method_61329(p[3]) / 255f, gb = class_9848.method_61331(p[3]) / 255f;
                // Each channel moves 35% from white toward the accent: a channel of 0 becomes
                // 0.65.
                draw(add, milkyBuf, milkyIndices, view(pose),
                    lerp(0.35f, 1f, gr), lerp(0.35f, 1f, gg), lerp(0.35f, 1f, gb), a);
                pose.method_22909();
            }
            pose.method_22909();

            // sun halo by day, moon halo by night
            if (mod.halos.on()) {
                pose.method_22903();
                // Halos rotate from the -90 base, because the star rotation was popped just above;
                // the two use field_63091 and field_64465.
                pose.method_22907(class_7833.field_40714.rotation(state.field_63091));
                // Sun halo alpha is 0.3·(1 - n)·rain: 0.15 at n 0.5 and 0 at full night, where
                // halo returns early.
                halo(pose, 70f, 1f, 0.86f, 0.62f, 0.3f * (1 - n) * rain);
                pose.method_22909();
                pose.method_22903();
                pose.method_22907(class_7833.field_40714.rotation(state.field_64465));
                // Moon halo alpha is 0.22·n·rain, so it vanishes by day.
                halo(pose, 42f, 0.75f, 0.82f, 1f, 0.22f * n * rain);
                pose.method_22909();
            }
            pose.method_22909();

            // Any aurora setting other than "Off" runs it.
            if (!mod.aurora.is("Off")) aurora(mod, n, rain, t, p[3]);
            // meteor runs every frame while enabled, so its schedule keeps advancing.
            if (mod.meteors.on()) meteor(n, rain, t);

            Perf.add("Atmosphere extras", System.nanoTime() - t0);
        } catch (Throwable t) { fail(t); }
    }

    /** Soft disc overhead in the pose's frame, opaque inside and fading to
     *  nothing at {@code radius}. */
    private static void halo(class_4587 pose, float radius, float r, float g, float b, float alpha) {
        // Near-invisible halos are skipped without building a mesh.
        if (alpha <= 0.003f) return;
        int seg = 24;
        try (class_9799 bytes = new class_9799(seg * 4 * 16 + 64)) {
            class_287 bb = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1576);
            int colour = class_9848.method_61318(1f, r, g, b);
            // Alpha falls from 1 at the inner ring (22% of radius, 15.4 for radius 70) to 0 at
            // radius.
            float inner = radius * 0.22f;
            for (int i = 0; i < seg; i++) {
                float a0 = (float) (Math.PI * 2 * i / seg), a1 = (float) (Math.PI * 2 * (i + 1) / seg);
                // Quads lie flat at height R in the pose's frame, before its rotation is applied.
                vertex(bb, (float) Math.cos(a0) * inner, R, (float) Math.sin(a0) * inner, colour, 1f);
                vertex(bb, (float) Math.cos(a1) * inner, R, (float) Math.sin(a1) * inner, colour, 1f);
                vertex(bb, (float) Math.cos(a1) * radius, R, (float) Math.sin(a1) * radius, colour, 0f);
                vertex(bb, (float) Math.cos(a0) * radius, R, (float) Math.sin(a0) * radius, colour, 0f);
            }
            drawOnce(add, bb, view(pose), 1, 1, 1, alpha);
        }
    }

    private static void aurora(Atmosphere mod, float n, float rain, float t, int colour) {
        // optional biome gate: cold places only, and it fades rather than popping
        long now = System.currentTimeMillis();
        // The first call steps by 0; afterwards the step is capped at 0.1 s, so a long pause moves
        // the level by at most 0.05.
        float dt = auroraTick == 0 ? 0 : Math.min(0.1f, (now - auroraTick) / 1000f);
        auroraTick = now;
        boolean cold = true;
        if (mod.aurora.is("Cold biomes")) {
            class_310 mc = class_310.method_1551();
            // Needs both the world and the player to be present; the value read at the player's
            // block position must be below 0.3.
            cold = mc.field_1687 != null && mc.field_1724 != null
                && mc.field_1687.method_23753(mc.field_1724.method_24515()).comp_349().method_8712() < 0.3f;
        }
        // The target is 1 only when n > 0.3 and the cold check passes.
        float target = n > 0.3f && cold ? 1f : 0f;
        // The level moves 0.5 per second toward the target, e.g. about 0.0083 per frame at 60 fps,
        // so going from 0 to 1 takes 2 s; signum is 0 once it arrives.
        auroraLevel += Math.signum(target - auroraLevel) * 0.5f * dt;   // ~2 s fade
        auroraLevel = Math.max(0, Math.min(1, auroraLevel));
        // Below 0.01 nothing is built or drawn.
        if (auroraLevel <= 0.01f) return;

        int cols = 64, rows = 6;
        float speed = mod.auroraSpeed.f();
        float cr = class_9848.method_61327(colour) / 255f, cg = class_9848.method_61329(colour) / 255f, cb = class_9848.method_61331(colour) / 255f;
        int foot = class_9848.method_61318(1f, cr, cg, cb);
        // head is 60% of the way from the accent to (0.55, 0.2, 0.9); an accent red of 0 becomes
        // 0.33.
        int head = class_9848.method_61318(1f, lerp(0.6f, cr, 0.55f), lerp(0.6f, cg, 0.2f), lerp(0.6f, cb, 0.9f));

        try (class_9799 bytes = new class_9799(cols * rows * 4 * 16 + 64)) {
            class_287 b = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1576);
            float[] az = new float[cols + 1], el = new float[cols + 1];
            for (int i = 0; i <= cols; i++) {
                float f = (float) i / cols;
                // 140 degrees of azimuth, from -70 to +70, centred on north.
                az[i] = (float) Math.toRadians(-70 + 140 * f);
                // Two sine ripples move the base between 19 and 37 degrees elevation, varying by
                // column and time.
                el[i] = (float) Math.toRadians(28 + 6 * Math.sin(f * 7.1f + t * 0.35f * speed)
                    + 3 * Math.sin(f * 17 - t * 0.6f * speed));      // ripple
            }
            for (int i = 0; i < cols; i++) {
                // Per-column brightness lies between 0.1 and 1.0 and drifts with time.
                float bright = 0.55f + 0.45f * (float) Math.sin(i * 0.31f + t * 0.9f * speed)
                    * (float) Math.cos(i * 0.11f - t * 0.4f * speed);
                for (int j = 0; j < rows; j++) {
                    float h0 = (float) j / rows, h1 = (float) (j + 1) / rows;
                    // Alpha is (1 - h)² times brightness, so the foot is brightest and h 0.5 gives
                    // a quarter.
                    float a0 = (1 - h0) * (1 - h0) * bright, a1 = (1 - h1) * (1 - h1) * bright;
                    int c0 = mix(foot, head, h0), c1 = mix(foot, head, h1);
                    // Each curtain rises 26 degrees above its column's rippled base.
                    float rise = (float) Math.toRadians(26);
                    vertex(b, north(az[i], el[i] + rise * h0, 0), north(az[i], el[i] + rise * h0, 1), north(az[i], el[i] + rise * h0, 2), c0, a0);
                    vertex(b, north(az[i + 1], el[i + 1] + rise * h0, 0), north(az[i + 1], el[i + 1] + rise * h0, 1), north(az[i + 1], el[i + 1] + rise * h0, 2), c0, a0);
                    vertex(b, north(az[i + 1], el[i + 1] + rise * h1, 0), north(az[i + 1], el[i + 1] + rise * h1, 1), north(az[i + 1], el[i + 1] + rise * h1, 2), c1, a1);
                    vertex(b, north(az[i], el[i] + rise * h1, 0), north(az[i], el[i] + rise * h1, 1), north(az[i], el[i] + rise * h1, 2), c1, a1);
                }
            }
            float a = auroraLevel * n * rain * 0.5f * mod.auroraBrightness.f();
            // view() without pose keeps the aurora fixed to world directions instead of turning
            // with the sky. Example: level, n, rain and brightness all 1 give 0.5.
            drawOnce(add, b, view(), 1, 1, 1, Math.min(1f, a));
        }
    }

    /** Azimuth/elevation (radians) to a point on the sky sphere: az 0 points
     *  north (-z), positive az turns toward +x, +y is up. */
    private static float north(float az, float el, int axis) {
        // Example: az 90 degrees with el 0 gives (R, 0, 0), and az 0 gives (0, 0, -R).
        float r = (float) Math.cos(el) * R;
        return switch (axis) {
            case 0 -> (float) Math.sin(az) * r;
            case 1 -> (float) Math.sin(el) * R;
            default -> -(float) Math.cos(az) * r;
        };
    }

    private static void meteor(float n, float rain, float t) {
        // Too bright for meteors: the schedule is cleared. When it is dark enough again, a new
        // time is drawn and meteorStart is reset, dropping any meteor in flight.
        if (n < 0.4f) { nextMeteor = -1; return; }
        // The gap before the next meteor is 6..24 seconds.
        if (nextMeteor < 0) { nextMeteor = t + 6 + RNG.nextDouble() * 18; meteorStart = -1; }
        if (meteorStart < 0 && t >= nextMeteor) {
            meteorStart = t;
            meteorLength = 0.7 + RNG.nextDouble() * 0.5;
            float az = (float) (RNG.nextDouble() * Math.PI * 2);
            // Starts sit 30..70 degrees up, never at the zenith, so the cross product with up
            // below is never zero.
            float el = (float) Math.toRadians(30 + RNG.nextDouble() * 40);
            meteorFrom.set(north(az, el, 0), north(az, el, 1), north(az, el, 2));
            // travel sideways across the sky, tilted downward
            Vector3f up = new Vector3f(0, 1, 0);
            // side is horizontal and tangent to the sphere at the start point.
            Vector3f side = new Vector3f(meteorFrom).cross(up).normalize();
            // A random sideways sign, a 0.45 downward dip, then scaled to 22 units of total
            // travel.
            meteorDir.set(side).mul(RNG.nextBoolean() ? 1 : -1).add(0, -0.45f, 0).normalize().mul(22f);
        }
        if (meteorStart < 0) return;
        // Progress from 0 to 1; for example 0.5 s into a 1.0 s meteor gives 0.5.
        float f = (float) ((t - meteorStart) / meteorLength);
        // When a meteor finishes, the next one is scheduled from now.
        if (f >= 1) { meteorStart = -1; nextMeteor = t + 6 + RNG.nextDouble() * 18; return; }

        // Ramps in over the first 15%, holds, then fades over the last 40%: f 0.1 gives 0.67 and f
        // 0.8 gives 0.5.
        float fade = f < 0.15f ? f / 0.15f : f > 0.6f ? (1 - f) / 0.4f : 1f;
        int segs = 10;
        // The head moves in a straight line off the sphere; the trail points below are pushed back
        // out to radius R.
        Vector3f head = new Vector3f(meteorFrom).add(new Vector3f(meteorDir).mul(f));
        Vector3f p0 = new Vector3f(), p1 = new Vector3f();
        // Perpendicular to both the head direction and the travel direction, 0.35 units long, used
        // as the half-width.
        Vector3f wdir = new Vector3f(head).cross(meteorDir).normalize().mul(0.35f);   // body width

        try (class_9799 bytes = new class_9799(segs * 4 * 16 + 64)) {
            class_287 b = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1576);
            int c = 0xfffff4e0;
            for (int i = 0; i < segs; i++) {
                float s0 = (float) i / segs, s1 = (float) (i + 1) / segs;
                // The trail reaches 0.28·22 = 6.16 units behind the head, from s 0 at the tail to
                // s 1 at the head.
                p0.set(head).sub(new Vector3f(meteorDir).mul(0.28f * (1 - s0)));
                p1.set(head).sub(new Vector3f(meteorDir).mul(0.28f * (1 - s1)));
                p0.normalize(R);
                p1.normalize(R);
                // Alpha is s², 0 at the tail and 1 at the head, while the width scales by (1 - s)
                // and narrows to a point at the head.
                float a0 = s0 * s0, a1 = s1 * s1;
                vertex(b, p0.x + wdir.x * (1 - s0), p0.y + wdir.y * (1 - s0), p0.z + wdir.z * (1 - s0), c, a0);
                vertex(b, p1.x + wdir.x * (1 - s1), p1.y + wdir.y * (1 - s1), p1.z + wdir.z * (1 - s1), c, a1);
                vertex(b, p1.x - wdir.x * (1 - s1), p1.y - wdir.y * (1 - s1), p1.z - wdir.z * (1 - s1), c, a1);
                vertex(b, p0.x - wdir.x * (1 - s0), p0.y - wdir.y * (1 - s0), p0.z - wdir.z * (1 - s0), c, a0);
            }
            drawOnce(add, b, view(), 1, 1, 1, fade * n * rain);
        }
    }

    // ═══ fog ════════════════════════════════════════════════════════════

    /** Fog colour. In the Nether, optionally boosts saturation and brightness;
     *  in the overworld, records vanilla's colour and, in air, tints it toward
     *  the dome's horizon. */
    public static Vector4f fog(Vector4f c, class_4184 camera, class_638 level) {
        Atmosphere mod = Modules.get(Atmosphere.class);
        // Returns the input untouched when the module is missing, off or broken.
        if (mod == null || !mod.on() || broken) return c;
        try {
            if (level.method_8597().comp_643()) {
                if (!mod.netherColours.on()) return c;
                var hsv = Color.RGBtoHSB(
                    Math.round(c.x * 255), Math.round(c.y * 255), Math.round(c.z * 255), null);
                int rgb = Color.HSBtoRGB(hsv[0], Math.min(1f, hsv[1] * 1.45f), Math.min(1f, hsv[2] * 1.12f));
                // c is changed in place and returned, keeping its alpha.
                return c.set((rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f, (rgb & 0xff) / 255f, c.w);
            }
            // Dimension types other than the one matched here return unchanged.
            if (level.method_8597().comp_5220() != class_2874.class_12326.field_64386) return c;
            // Recorded before the fog toggle, so the dome keeps a horizon base even while fog
            // tinting is off.
            vanillaFog.set(c);                       // the dome's horizon base, whatever follows
            if (!mod.fog.on()) return c;

            if (camera.method_19334() != class_5636.field_27888) return c;  // underwater/lava keep theirs
            // Uses the same doubling and clamping as night(), read from the camera instead of from
            // a sky state.
            float n = Math.min(1f, Math.max(0f,
                camera.method_75756().method_75689(class_12206.field_64344, 0f) * 2f));
            // With the gradient on and at least one dome drawn, fog takes the full horizon colour.
            // Otherwise the weight is max(n·0.55, dayTint·0.3): 0.55 at full night, or 0.15 by day
            // with a tint of 0.5.
            float k = mod.gradient.on() && Atmosphere.frames > 0 ? 1f : Math.max(n * 0.55f, mod.dayTint.f() * 0.3f);
            return c.set(lerp(k, c.x, horizonNow.x), lerp(k, c.y, horizonNow.y), lerp(k, c.z, horizonNow.z), c.w);
        } catch (Throwable t) { fail(t); return c; }
    }
}
