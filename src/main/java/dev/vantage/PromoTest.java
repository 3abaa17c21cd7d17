package dev.vantage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import dev.vantage.core.Category;
import dev.vantage.core.ChunkTracker;
import dev.vantage.core.Hud;
import dev.vantage.core.Modules;
import dev.vantage.core.Vantage;
import dev.vantage.gui.ClickGui;
import dev.vantage.gui.WheelScreen;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.HudModule;
import dev.vantage.module.cosmetic.JumpCircles;
import dev.vantage.module.cosmetic.Orbs;
import dev.vantage.module.cosmetic.TimeChanger;
import dev.vantage.module.cosmetic.Zoom;
import dev.vantage.module.donut.BaseEsp;
import dev.vantage.module.donut.DonutWheel;
import dev.vantage.module.finder.AnchorFinder;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.finder.BaseFinder2;
import dev.vantage.module.finder.NewChunks;
import dev.vantage.module.finder.SoundDetector;
import dev.vantage.module.finder.StashFinder;
import dev.vantage.module.finder.TrailFinder;
import dev.vantage.module.finder.Waypoints;
import dev.vantage.module.render.EspStyle;
import dev.vantage.module.render.Freecam;
import dev.vantage.module.render.Fullbright;
import dev.vantage.module.render.StorageEsp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1157;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_1267;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2665;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_315;
import net.minecraft.class_318;
import net.minecraft.class_3215;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_4063;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5250;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_638;
import net.minecraft.class_7145;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7712;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.glfw.GLFW;

/**
 * Scripted promo recorder for the dev client. Off unless -Dvantage.promo=SEED is set.
 */
final class PromoTest {

    private PromoTest() {}

    private record Step(int delay, Runnable run) {}
    private interface Act { boolean step(int k); } // acts return true when done

    private static final List<Step> STEPS = new ArrayList<>();
    private static int index, wait, frames, ticks, lastFrames;
    private static long lastMs = System.currentTimeMillis();
    private static boolean started;
    private static BooleanSupplier gate;
    private static class_310 mc;
    private static long seed;
    static int ox, oy, oz;

    /** -Dvantage.promo=SEED creates a world with that seed and runs the scripted timeline.
     *  -Dvantage.promoonly=a,b,... limits the timeline to the named scenes. */
    private static String only = "";
    static void register() {
        String s = System.getProperty("vantage.promo");
        if (s == null || s.isEmpty()) return;
        seed = Long.parseLong(s);
        only = System.getProperty("vantage.promoonly", "");

        ClientTickEvents.END_CLIENT_TICK.register(PromoTest::tick);
        WorldRenderEvents.END_MAIN.register(c -> { frames++; keepHudIn(); });
        script();
    }

    /**
     * Keeps HUD entries from fading out by refreshing their last-seen stamps every frame.
     */
    private static java.util.Map<String, long[]> hudSeen;
    private static boolean hudWarned;

    private static void keepHudIn() {
        try {
            if (hudSeen == null) {
                java.lang.reflect.Field f =
                        dev.vantage.core.Hud.class.getDeclaredField("SEEN");
                f.setAccessible(true);
                hudSeen = (java.util.Map) f.get(null);
            }
            long now = System.currentTimeMillis();
            for (long[] v : hudSeen.values()) v[1] = now;
        } catch (Throwable t) {
            if (!hudWarned) { hudWarned = true; Vantage.LOG.info("PROMO hud keep failed {}", t.toString()); }
        }
    }

    /** True when only underground scenes ("u*" tokens) were requested: the timeline skips the
     *  surface builds then. */
    private static boolean uOnly() {
        if (only.isEmpty()) return false;
        for (String t : only.split(",")) if (!t.startsWith("u")) return false;
        return true;
    }

    private static boolean wants(String scene) {
        return only.isEmpty() || java.util.Arrays.asList(only.split(",")).contains(scene);
    }

    private static void log(String m) { Vantage.LOG.info("PROMO {}", m); }

    // --- script helpers ---
    private static void after(int ticks, Runnable r) { STEPS.add(new Step(ticks, r)); }

    private static void until(BooleanSupplier done) {
        STEPS.add(new Step(-1, () -> gate = done));
    }

    private static void server(Consumer<MinecraftServer> r) {
        var s = mc.method_1576();
        s.execute(() -> r.accept(s));
    }

    /** Runs commands on the integrated server with the server's own command source. */
    static void cmd(String... cmds) {
        var s = mc.method_1576();
        s.execute(() -> {
            for (String c : cmds)
                s.method_3734().method_44252(s.method_3739().method_9217(), c);
        });
    }

    /** PROMO_VANILLA=1: every module stays off, for comparison footage. */
    private static final boolean VANTAGE_VANILLA = "1".equals(System.getenv("PROMO_VANILLA"));

    /** Only the named modules run for this take (ClickGUI and ESP Style always stay on).
     *  Child modules are enabled when named and disabled when their owner is not kept. */
    private static void only(String... names) {
        if (VANTAGE_VANILLA) names = new String[0];
        Set<String> keep = new HashSet<>(java.util.Arrays.asList(names));
        for (var m : Modules.all()) m.muted = false;
        for (var m : Modules.all()) {
            if (m.name.equals("ClickGUI") || m.name.equals("ESP Style")) m.setEnabled(true);
            else if (m.owner == null) m.setEnabled(keep.contains(m.name));
        }
        for (var m : Modules.all())
            if (m.owner != null) {
                if (keep.contains(m.name)) m.setEnabled(true);
                else if (!keep.contains(m.owner.name)) m.setEnabled(false);
            }
    }

    @SuppressWarnings("unchecked")
    private static <T extends dev.vantage.core.Module> T mod(Class<T> c) {
        return Modules.get(c);
    }

    /** Face a world point (absolute coords) from the player's eye. */
    private static void look(double x, double y, double z) {
        var e = mc.field_1724.method_33571();
        double dx = x - e.field_1352, dy = y - e.field_1351, dz = z - e.field_1350;
        mc.field_1724.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mc.field_1724.method_36457((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    private static void tp(double x, double y, double z, float yaw, float pitch) {
        cmd(String.format(java.util.Locale.ROOT, "tp @p %.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch));
    }

    /** Client-side pose; the previous-tick fields move with it so the frame does not
     *  interpolate between the old and new pose. */
    private static void pose(double x, double y, double z, float yaw, float pitch) {
        mc.field_1724.method_5814(x, y, z);
        mc.field_1724.method_36456(yaw);
        mc.field_1724.method_36457(pitch);
        mc.field_1724.field_5982 = yaw;
        mc.field_1724.field_6004 = pitch;
        mc.field_1724.field_6014 = x;
        mc.field_1724.field_6036 = y;
        mc.field_1724.field_5969 = z;
        mc.field_1724.method_18799(class_243.field_1353);
    }

    /** Clears chat and toasts, then the tick saves the screenshot a few frames later. */
    private static void shot(String name) {
        step(() -> {});
        after(1, () -> {
            if (mc.field_1705 != null) mc.field_1705.method_1743().method_1808(true);
            mc.method_1566().method_2000();
            pendingShot = name;
            pendingDir = null;
            pendingFrame = frames + 8;
        });
    }

    private static void step(Runnable r) { after(0, r); }
    /** Wait for n rendered frames. */
    private static void frames(int n) {
        int[] target = new int[1];
        after(0, () -> target[0] = frames + n);
        until(() -> frames >= target[0]);
    }

    /** Wait for the menu to open and settle. */
    private static void settleGui() {
        until(() -> mc.field_1755 instanceof ClickGui g && g.settled());
    }

    private static void script() {
        after(60, () -> {
            mc.field_1690.field_1875 = class_1157.field_5653;
            mc.field_1690.method_42528().method_41748(class_4063.field_18162);
            mc.field_1690.field_1842 = false;
            only();
            mc.field_1724.method_31549().field_7479 = true;
            mc.field_1724.method_7355();
            cmd("gamerule advance_time false", "gamerule spawn_mobs false",
                    "gamerule advance_weather false", "weather clear", "time set 3500");
            server(PromoWorld::locate);
        });
        until(() -> PromoWorld.located);
        step(() -> {
            log("green biome " + PromoWorld.biome + " near " + PromoWorld.cx0 + " " + PromoWorld.cz0);
            // force a 15x15 chunk grid around the site, then go there
            int a = PromoWorld.cx0 >> 4, b = PromoWorld.cz0 >> 4;
            server(sv -> {
                for (int cx = a - 7; cx <= a + 7; cx++)
                    for (int cz = b - 7; cz <= b + 7; cz++)
                        sv.method_30002().method_17988(cx, cz, true);
            });
            cmd("tp @p " + PromoWorld.cx0 + " 150 " + PromoWorld.cz0);
        });
        // wait until the corners and the center of the grid are loaded
        until(() -> {
            server(sv -> {
                class_3215 cs = sv.method_30002().method_14178();
                int a = PromoWorld.cx0 >> 4, b = PromoWorld.cz0 >> 4;
                chunksReady = cs.method_21730(a - 7, b - 7) != null && cs.method_21730(a + 7, b + 7) != null
                        && cs.method_21730(a, b) != null;
            });
            if (ticks % 100 == 0) log("chunks ready " + chunksReady);
            return chunksReady;
        });
        after(40, () -> {
            siteReady = false;
            server(PromoWorld::scout);
        });
        until(() -> PromoWorld.scouted);
        step(() -> {
            ox = PromoWorld.ox; oy = PromoWorld.oy; oz = PromoWorld.oz;
            log("site " + ox + " " + oy + " " + oz + " spread " + PromoWorld.spread);
            cmd("tp @p 3000 200 3000");
        });
        if (uOnly()) {
            after(0, () -> {
                PromoWorld.uOnly = true;
                server(sv -> PromoUnder.forceRegion(sv, ox, oz));
            });
            until(() -> {
                server(PromoUnder::checkReady);
                return PromoUnder.ready;
            });
        }
        after(80, () -> server(sv -> {
            PromoWorld.wantG = wants("h1") || wants("hx") || wants("h7");
            for (String h : new String[] { "h2", "h3", "h4", "h5", "h6" }) if (wants(h)) PromoWorld.want.add(h);
            // a failed build still marks the world built so the rest of the timeline runs
            try { PromoWorld.build(sv); } catch (Throwable t) { Vantage.LOG.error("PROMO FAIL build", t); PromoWorld.built = true; }
        }));
        until(() -> PromoWorld.built);
        after(20, () -> {
            log("built, commands " + PromoWorld.commands);
            if (DonutLook.on()) { DonutLook.setup(); DonutLook.tab(mc); }
            cmd("tp @p " + (ox + 8) + " " + (oy + 40) + " " + (oz + 62) + " 180 28");
        });

        if (!uOnly()) {
        after(60, () -> {
            BaseFinder bf = mod(BaseFinder.class);
            bf.notify.set(false);
            bf.setEnabled(true);
        });
        until(() -> mod(BaseFinder.class).pending() == 0);
        after(80, () -> {
            BaseFinder bf = mod(BaseFinder.class);
            StringBuilder sb = new StringBuilder();
            for (String l : bf.lines()) sb.append(l).append(" | ");
            log("base finder: " + bf.views().size() + " views, lines " + sb);
            for (BaseFinder.View v : bf.views())
                log("view " + v.cx() + "," + v.cz() + " " + v.label() + " " + v.pct() + "% at " + v.x() + " " + v.y() + " " + v.z());
            bf.setEnabled(false);
        });
        }

        scenes();
    }

    private static int takeTicks;
    private static Integer capPrevLimit;
    private static Boolean capPrevVsync;
    private static long rateT0;

    private static void tick(class_310 client) {
        mc = client;
        if (!started) {
            if (!(client.field_1755 instanceof class_442)) return;
            started = true;
            client.field_1690.method_42503().method_41748(Integer.getInteger("vantage.promorender", 10));
            String name = "demo" + (1000 + (int) (System.currentTimeMillis() % 9000));
            var ls = new class_1940(name, class_1934.field_9220, false, class_1267.field_5801, true,
                    new class_1928(class_7712.field_40260.comp_1011()), class_7712.field_40260);
            client.method_41735().method_41895(name, ls,
                    new class_5285(seed, false, false),
                    reg -> reg.method_46762(class_7924.field_41250).method_46747(class_5317.field_25050).comp_349()
                        .method_45546(), client.field_1755);
            wait = 40;
            return;
        }
        if (!glLogged) {
            glLogged = true;
            try { log("GL renderer: " + GL11.glGetString(GL11.GL_RENDERER)
                    + " / " + GL11.glGetString(GL11.GL_VERSION)); }
            catch (Throwable t) { log("GL renderer unknown " + t); }
        }
        if (titleN > 0) { titleTick(); return; }

        if (client.field_1724 == null || client.field_1687 == null) return;
        if (!survival && !client.field_1724.method_31549().field_7479) {
            client.field_1724.method_31549().field_7479 = true; client.field_1724.method_7355();
        }
        DonutLook.tick(client, clipFn != null && clipKeepChat);
        if (PromoUnder.driveOn) PromoUnder.driveTick(ticks);
        if (++ticks % 100 == 0) {
            long now = System.currentTimeMillis();
            log("pace: HUD on=" + mod(HudModule.class).on()
                    + " en=" + mod(HudModule.class).isEnabled()
                    + " paused=" + Modules.paused()
                    + " screen=" + client.field_1755 + "; 100 ticks, "
                    + (frames - lastFrames) + " frames, " + (now - lastMs) + " ms, step "
                    + index + "/" + STEPS.size());
            lastFrames = frames; lastMs = now;
        }
        if (clipFn != null) {
            takeTicks++;
            if (frames > lastGrab) {
                // the previous pose has been rendered: save it before applying the next one
                if (clipI > 0)
                    class_318.method_22690(clipRoot != null ? clipRoot : new File(System.getProperty("vantage.shotdir", ".")),
                            String.format(clipPattern, clipName, clipI - 1), client.method_1522(), 1, m -> {});
                lastGrab = frames;
                if (clipI >= clipN) { clipFn = null; log("clip " + clipName + " " + clipN + " frames"); wait = 10; return; }
                Runnable ev = clipEvents.remove(clipI);
                if (ev != null) ev.run();
                if (client.field_1705 != null && !clipKeepChat)
                    client.field_1705.method_1743().method_1808(true);
                double[] p = clipFn.apply(clipI);
                if (p != null && clipFreecam)
                    Modules.get(Freecam.class)
                            .place(ox + p[0], oy + p[1], oz + p[2], (float) p[3], (float) p[4]);
                else if (p != null) pose(ox + p[0], oy + p[1], oz + p[2], (float) p[3], (float) p[4]);
                clipI++;
            }
            return;
        }
        if (pendingShot != null) {
            if (frames < pendingFrame) return;
            if (client.field_1705 != null) client.field_1705.method_1743().method_1808(true);
            class_318.method_22690(new File(System.getProperty("vantage.shotdir", ".")),
                    pendingShot + ".png", client.method_1522(), 1, m -> {});
            log("shot " + pendingShot);
            pendingShot = null;
            wait = 6;
            return;
        }
        if (wait > 0) { wait--; return; }
        if (gate != null) {
            if (!gate.getAsBoolean()) return;
            gate = null;
        }
        if (index >= STEPS.size()) return;
        Step s = STEPS.get(index++);
        try { s.run().run(); } catch (Throwable t) { Vantage.LOG.error("PROMO FAIL step {} threw", index, t); }
        wait = index < STEPS.size() ? Math.max(0, STEPS.get(index).delay()) : 0;
    }

    private static volatile boolean siteReady, built, chunksReady;
    private static String pendingShot, pendingDir;
    private static int pendingFrame;

    static boolean is(Category c) { return c != null; }

    /** The highest-scoring Base Finder view. */
    private static BaseFinder.View best() {
        BaseFinder.View top = null;
        for (var v : mod(BaseFinder.class).views()) if (top == null || v.pct() > top.pct()) top = v;
        return top;
    }

    private static void camera(double dx, double dy, double dz, float yaw, float pitch) {
        tp(ox + dx, oy + dy, oz + dz, yaw, pitch);
    }

    /** Child modules whose chat output is muted by quiet(). */
    private static final String[] NOISE = {"Shard Watch", "Entity Scan", "Light Scan", "Amethyst Finder", "Item ESP",
            "Entity ESP", "Deep Leaks", "Sound Detector", "Simulation Ring", "Trail Finder"};
    private static class_745 hudBot;
    private static double tgtX, tgtY, tgtZ;
    private static double trailY;
    private static boolean glLogged;
    private static int titleN, titleI;

    private static void quiet() {
        for (var m : Modules.all())
            for (String n : NOISE)
                if (m.name.equals(n) && m.owner != null) m.muted = true;
    }

    /** Pose {x, y, z, yaw, pitch} at feet position (x, y, z) looking from eye height at the target. */
    private static double[] aim(double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - (y + 1.62), dz = tz - z;
        return new double[]{x, y, z, Math.toDegrees(Math.atan2(-dx, dz)),
                -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))};
    }

    private static IntFunction<double[]> clipFn;
    private static String clipName;
    private static int clipN, clipI, lastGrab;
    private static final java.util.Map<Integer, Runnable> clipEvents = new java.util.HashMap<>();
    private static File clipRoot;
    private static String clipPattern = "clip-%s/%04d.png";
    private static boolean clipKeepChat, clipFreecam;

    private static void clip(String name, int n, IntFunction<double[]> fn,
                             java.util.Map<Integer, Runnable> events) {
        after(0, () -> {
            clipRoot = null; clipPattern = "clip-%s/%04d.png"; clipKeepChat = false; clipFreecam = false;
            new File(System.getProperty("vantage.shotdir", "."), "screenshots/clip-" + name).mkdirs();
            clipName = name; clipN = n; clipI = 0; lastGrab = frames;
            clipEvents.clear(); clipEvents.putAll(events);
            clipFn = fn;
        });
        until(() -> clipFn == null);
    }

    /** Records a take of n frames into ../promo-long/_raw/screenshots/DIR at a lowered tick rate,
     *  then writes a DIR.done marker. PROMO_FRAMES caps the frame count. */
    private static void take(String dir, int n, IntFunction<double[]> fn, Map<Integer, Runnable> events,
            boolean freecam) {
        String dirN = VANTAGE_VANILLA ? "vanilla/" + dir : dir;
        int nn = System.getenv("PROMO_FRAMES") != null ? Math.min(n, Integer.parseInt(System.getenv("PROMO_FRAMES"))) : n;
        after(0, () -> {
            File root = new File(System.getProperty("vantage.shotdir", "."), "../promo-long/_raw");
            new File(root, "screenshots/" + dirN).mkdirs();
            cmd("tick rate " + (System.getenv("PROMO_TICKRATE") != null ? System.getenv("PROMO_TICKRATE") : "3"));
        });
        after(40, () -> {
            clipRoot = new File(System.getProperty("vantage.shotdir", "."), "../promo-long/_raw");
            DonutLook.startTake();
            clipPattern = "%s/%04d.png";
            clipKeepChat = true;
            clipFreecam = freecam;
            clipName = dirN; clipN = nn; clipI = 0; lastGrab = frames;
            clipEvents.clear(); clipEvents.putAll(events);
            clipFn = fn;
        });
        until(() -> clipFn == null);
        after(2, () -> cmd("tick rate 20"));
        after(80, () -> {
            try {
                new File(clipRoot, dirN.replace("/", "_") + ".done").createNewFile();
            } catch (Exception e) {
                log("marker failed " + e);
            }
            clipRoot = null; clipKeepChat = false; clipFreecam = false;
            clipPattern = "clip-%s/%04d.png";
        });
    }

    private static double ease(double x) { return x * x * (3.0 - 2.0 * x); }

    /** Render distance for the following scenes; PROMO_RD_BONUS adds to it. */
    private static void rd(int n) {
        after(0, () -> mc.field_1690.method_42503().method_41748(n
                + (System.getenv("PROMO_RD_BONUS") != null ? Integer.parseInt(System.getenv("PROMO_RD_BONUS")) : 0)));
    }

    private static void scenes() {
        after(2, () -> cmd("clear @p"));
        if (wants("bf")) {
            rd(7);
            after(2, () -> {
                only("Base Finder");
                mod(BaseFinder.class).setEnabled(true);
                camera(6.0, 30.0, 46.0, 180.0F, 40.0F);
            });
            until(() -> mod(BaseFinder.class).pending() == 0);
            frames(200);
            after(2, () -> {
                quiet();
                look(ox + 4, oy - 12, oz - 12);
            });
            frames(40);
            shot("bf-live");
            after(2, () -> {
                BaseFinder.View v = best();
                log("best " + v.cx() + " " + v.cz() + " " + v.label());
                camera(v.x() - ox + 6, 16.0, v.z() - oz + 30, 180.0F, 20.0F);
            });
            frames(80);
            after(2, () -> {
                BaseFinder.View v = best();
                look((v.cx() << 4) + 8.5, v.y(), (v.cz() << 4) + 8.5);
            });
            frames(40);
            shot("bf-card");
        }
        if (wants("esp")) {
            after(2, () -> {
                only("Base ESP", "Storage ESP");
                mod(BaseEsp.class).belowZero.set(false);
                camera(0.0, 2.0, 22.0, 180.0F, 40.0F);
            });
            frames(100);
            after(2, () -> look(ox, oy - 16, oz));
            frames(40);
            shot("esp-base");
        }
        if (wants("gui")) {
            rd(6);
            after(2, () -> {
                only("Base Finder");
                camera(-4.0, 14.0, 34.0, 180.0F, 14.0F);
            });
            frames(80);
            after(2, () -> {
                quiet();
                ClickGui.show(Category.FINDER);
                mc.method_1507(new ClickGui());
            });
            settleGui();
            shot("gui-finders");
            after(2, () -> {
                ClickGui.expand(mod(BaseFinder.class));
                mc.method_1507(new ClickGui());
            });
            settleGui();
            shot("gui-module");
            after(2, () -> mc.method_1507(null));
        }
        if (wants("wheel")) {
            after(2, () -> {
                only("Donut Wheel");
                camera(0.0, 2.0, 16.0, 180.0F, 8.0F);
            });
            frames(60);
            after(2, () -> mc.method_1507(new WheelScreen(mod(DonutWheel.class), true)));
            frames(20);
            after(2, () -> ((WheelScreen) mc.field_1755).pick(1));
            frames(10);
            shot("wheel");
            after(2, () -> mc.method_1507(null));
        }
        if (wants("itemesp")) {
            after(2, () -> {
                cmd("kill @e[type=item]");
                only("Item ESP");
                camera(0.0, 2.0, 16.0, 180.0F, 25.0F);
                String[] items = {"diamond", "netherite_ingot", "totem_of_undying", "golden_apple", "emerald",
                        "ender_pearl", "elytra", "enchanted_golden_apple"};
                for (int i = 0; i < items.length; i++) {
                    cmd(String.format(Locale.ROOT,
                            "summon item %d %d %d {Item:{id:\"minecraft:%s\",count:%d},PickupDelay:32767,Age:-32768}",
                            ox - 4 + i % 4 * 3, oy, oz + 8 - i / 4 * 4, items[i], 1 + i * 3 % 12));
                }
            });
            frames(100);
            after(2, () -> look(ox + 1, oy, oz + 6));
            frames(40);
            shot("item-esp");
            after(2, () -> cmd("kill @e[type=item]"));
        }
        if (wants("hud")) {
            after(2, () -> {
                only("Target HUD", "Radar", "HUD");
                HudModule h = mod(HudModule.class);
                h.fps.set(false);
                h.wmStyle.set("Text");
                camera(0.0, 1.0, 14.0, 180.0F, 4.0F);
            });
            frames(60);
            after(2, () -> {
                class_745 bot = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "Rival_X"));
                bot.method_5814(ox + 0.5, oy, oz + 9);
                hudBot = bot;
                bot.method_36456(0.0F);
                bot.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8805));
                bot.method_5673(class_1304.field_6174, new class_1799(class_1802.field_22028));
                bot.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
                bot.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
                mc.field_1687.method_53875(bot);
                look(ox + 0.5, oy + 1.2, oz + 9);
            });
            frames(60);
            shot("hud-target");
            after(2, () -> {
                if (hudBot != null) hudBot.method_31472();
            });
        }
        if (wants("orbs")) {
            after(2, () -> {
                only("Orbs", "Time Changer");
                mod(TimeChanger.class).custom.set(13000.0);
                mod(TimeChanger.class).mode.set("Custom");
                camera(0.0, 2.0, 30.0, 180.0F, 6.0F);
            });
            frames(120);
            after(2, () -> {
                double[] o = mod(Orbs.class).anyPos();
                if (o != null) look(o[0], o[1], o[2]);
            });
            frames(40);
            shot("orbs");
        }
        if (wants("aurora")) {
            after(2, () -> {
                only("Atmosphere", "Time Changer");
                mod(TimeChanger.class).mode.set("Midnight");
                camera(0.0, 6.0, 30.0, 180.0F, -9.0F);
            });
            frames(120);
            shot("aurora");
        }
        if (wants("aura")) {
            after(2, () -> {
                only("Hand Aura", "Time Changer");
                mod(TimeChanger.class).mode.set("Custom");
                mod(TimeChanger.class).custom.set(13000.0);
                cmd("item replace entity @p weapon.mainhand with diamond_sword");
                camera(0.0, 2.0, 30.0, 180.0F, 8.0F);
            });
            frames(120);
            shot("hand-aura");
            after(2, () -> cmd("clear @p"));
        }
        if (wants("xray")) {
            rd(5);
            after(2, () -> {
                only("Xray");
                camera(0.0, 12.0, 14.0, 180.0F, 55.0F);
            });
            frames(200);
            after(2, () -> look(ox, oy - 17, oz - 2));
            frames(30);
            shot("xray");
        }
        if (wants("region")) {
            rd(3);
            after(2, () -> {
                only("Region Map");
                cmd("clear @p", "tp @p 93400 110 -61200 135 25");
            });
            until(() -> mc.field_1687.method_2935()
                    .method_12123(mc.field_1724.method_24515().method_10263() >> 4,
                    mc.field_1724.method_24515().method_10260() >> 4) && mc.field_1724.method_23317() > 90000.0
                    && mc.field_1687.method_2935().method_14151() >= 25);
            frames(100);
            after(2, () -> {
                int px = mc.field_1724.method_24515().method_10263();
                int pz = mc.field_1724.method_24515().method_10260();
                int h = mc.field_1687.method_8624(class_2902.class_2903.field_13197, px, pz);
                cmd("tp @p " + px + " " + (h + 4) + " " + pz + " 135 12");
            });
            frames(150);
            shot("region-map");
            after(2, () -> camera(0.0, 20.0, 40.0, 180.0F, 20.0F));
            frames(150);
        }
        takes();
        takes2();
        if (wants("t12")) takeTitle();
        survivalTakes();
        survivalTakes2();
        underPreview();
        underBf();
        underTakes();
        clips();
        after(10, () -> {
            log("done");
            mc.method_1592();
        });
    }

    private static void clips() {
        after(2, () -> cmd("clear @p"));
        if (wants("c-lock")) {
            rd(6);
            after(2, () -> {
                only();
                camera(18.0, 30.0, 60.0, 180.0F, 26.0F);
            });
            frames(120);
            clip("lock", 200, i -> {
                double u = ease(i / 199.0);
                return aim(18.0 - 14.0 * u, 30.0 - 12.0 * u, 60.0 - 28.0 * u, 4.0 - 2.0 * u, -14.0, -6.0);
            }, Map.of(30, () -> {
                mod(BaseFinder.class).notify.set(false);
                mod(BaseFinder.class).setEnabled(true);
                quiet();
            }));
        }
        if (wants("c-walk")) {
            rd(6);
            after(2, () -> {
                only("Base ESP", "Storage ESP");
                mod(BaseEsp.class).belowZero.set(false);
                camera(-8.0, 26.0, 62.0, 180.0F, 12.0F);
            });
            frames(120);
            clip("walk", 200, i -> {
                double u = i / 199.0;
                double z = 62.0 - 36.0 * ease(u);
                return aim(-8.0 + 8.0 * ease(u), 26.0 - 15.0 * ease(u), z, 0.0, -12.0, -2.0);
            }, Map.of());
        }
        if (wants("c-hero")) {
            rd(6);
            after(2, () -> {
                only("Base Finder");
                mod(BaseFinder.class).notify.set(false);
                mod(BaseFinder.class).setEnabled(true);
                camera(0.0, 28.0, 46.0, 180.0F, 30.0F);
            });
            until(() -> mod(BaseFinder.class).pending() == 0);
            frames(200);
            after(2, () -> quiet());
            clip("hero", 240, i -> {
                double a = Math.toRadians(35.0) * Math.sin(2 * Math.PI * i / 240.0);
                double r = 46.0;
                return aim(r * Math.sin(a), 28.0 + 3.0 * Math.cos(2 * Math.PI * i / 240.0), r * Math.cos(a), 2.0,
                        -12.0, -4.0);
            }, Map.of());
        }
        if (wants("c-gui")) {
            rd(6);
            after(2, () -> {
                only();
                camera(0.0, 14.0, 40.0, 180.0F, 16.0F);
            });
            frames(80);
            clip("gui", 180, i -> null, Map.of(20, () -> {
                ClickGui.show(Category.FINDER);
                mc.method_1507(new ClickGui());
            }, 80, () -> {
                if (mc.field_1755 instanceof ClickGui g) {
                    float[] at = g.spot(mod(BaseFinder.class));
                    if (at != null) g.click(at[0], at[1], 0);
                }
            }, 150, () -> mc.method_1507(null)));
        }
        if (wants("c-live")) {
            rd(6);
            after(2, () -> {
                only("Base Finder");
                mod(BaseFinder.class).notify.set(false);
                mod(BaseFinder.class).setEnabled(true);
                camera(2.0, 24.0, 36.0, 180.0F, 35.0F);
            });
            until(() -> mod(BaseFinder.class).pending() == 0);
            frames(120);
            after(2, () -> quiet());
            clip("live", 160, i -> aim(2.0 + 6.0 * Math.sin(i / 50.0), 24.0, 36.0, 0.0, -16.0, 0.0),
                    Map.of(30, () -> {
                class_745 bot = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "Rival_X"));
                bot.method_5814(ox + 2.5, oy - 20, oz + 1.5);
                bot.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8377));
                mc.field_1687.method_53875(bot);
            }));
        }
    }

    private static void hud() {
        HudModule h = mod(HudModule.class);
        h.fps.set(false);
        h.wmStyle.set("Text");
        mod(BaseFinder2.class).notify.set(false);
    }

    private static double lerp(double a, double b, double u) { return a + (b - a) * u; }

    /** Eased progress of frame i through the span [a, b]. */
    private static double seg(int i, int a, int b) {
        return ease(Math.max(0.0, Math.min(1.0, (double) (i - a) / (b - a))));
    }

    private static void takes() {
        if (wants("t1")) {
            rd(6);
            after(2, () -> {
                only("HUD");
                hud();
                int[] b = PromoWorld.siteB;
                camera(b[0] - ox + 55, b[1] - oy + 45, b[2] - oz + 55, 215.0F, 35.0F);
            });
            frames(150);
            take("01-hook", 520, i -> {
                int[] b = PromoWorld.siteB;
                double tx = b[0] - ox, ty = b[1] - oy, tz = b[2] - oz;
                double u = seg(i, 0, 519);
                return aim(tx + lerp(55.0, 7.0, u), ty + lerp(45.0, 9.0, u), tz + lerp(55.0, 11.0, u), tx, ty - 12.0, tz);
            }, Map.of(30, () -> {
                only("Base Finder", "HUD");
                hud();
                BaseFinder bf = mod(BaseFinder.class);
                bf.notify.set(true);
                quiet();
            }), false);
        }
        if (wants("t3")) {
            rd(6);
            after(2, () -> {
                only("HUD");
                hud();
                camera(-20.0, 30.0, 48.0, 180.0F, 30.0F);
            });
            frames(150);
            take("03-basefinder", 640, i -> {
                double tx = 4.0, ty = -10.0, tz = -6.0;
                double a, r, y;
                if (i < 250) {
                    double u = seg(i, 0, 249);
                    a = Math.toRadians(lerp(-32.0, 28.0, u));
                    r = lerp(50.0, 38.0, u);
                    y = lerp(30.0, 26.0, u);
                } else if (i < 450) {
                    double u = seg(i, 250, 449);
                    a = Math.toRadians(lerp(28.0, 8.0, u));
                    r = lerp(38.0, 21.0, u);
                    y = lerp(26.0, 13.0, u);
                } else {
                    a = Math.toRadians(8.0);
                    r = 21.0;
                    y = 13.0;
                }
                if (i >= 450 && best() != null) {
                    BaseFinder.View v = best();
                    tx = (v.cx() << 4) + 8.5 - ox;
                    ty = v.y() - oy;
                    tz = (v.cz() << 4) + 8.5 - oz;
                }
                return aim(r * Math.sin(a), y, r * Math.cos(a), tx, ty, tz);
            }, Map.of(5, () -> {
                only("Base Finder", "HUD");
                hud();
                mod(BaseFinder.class).notify.set(true);
                quiet();
            }, 30, () -> mc.field_1690.field_1907.method_23481(true),
                    110, () -> mc.field_1690.field_1907.method_23481(false),
                    260, () -> {
                class_745 bot = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "Rival_X"));
                bot.method_5814(ox + 2.5, oy - 20, oz + 1.5);
                bot.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8377));
                mc.field_1687.method_53875(bot);
                liveBot = bot;
            }), false);
            after(2, () -> {
                if (liveBot != null) {
                    liveBot.method_31472();
                    liveBot = null;
                }
            });
        }
        if (wants("t2")) {
            rd(5);
            after(2, () -> {
                only("HUD");
                hud();
                camera(0.0, 3.0, 20.0, 180.0F, 12.0F);
            });
            frames(120);
            HashMap<Integer, Runnable> ev = new HashMap<>();
            ev.put(40, () -> {
                ClickGui.showActive();
                mc.method_1507(new ClickGui());
            });
            int f = 110;
            for (Category c : new Category[]{Category.FINDER, Category.RENDER, Category.COSMETIC, Category.DONUT,
                    Category.CLIENT, Category.FINDER}) {
                ev.put(f, () -> ClickGui.show(c));
                f += 45;
            }
            for (int k = 0; k < 14; k++) {
                int dir = k < 7 ? -1 : 1;
                ev.put(390 + k * 3, () -> {
                    if (mc.field_1755 instanceof ClickGui g) g.method_25401(960.0, 540.0, 0.0, dir * 1.0);
                });
            }
            String word = "base";
            for (int k = 0; k < word.length(); k++) {
                char ch = word.charAt(k);
                ev.put(450 + k * 8, () -> {
                    if (mc.field_1755 instanceof ClickGui g) g.method_25400(new class_11905(ch, 0));
                });
            }
            ev.put(500, () -> {
                if (mc.field_1755 instanceof ClickGui g) g.method_25404(new class_11908(256, 0, 0));
            });
            ev.put(520, () -> ClickGui.expand(mod(BaseFinder.class)));
            ev.put(600, () -> {
                if (mc.field_1755 instanceof ClickGui g) g.method_25404(new class_11908(256, 0, 0));
            });
            ev.put(625, () -> {
                if (mc.field_1755 instanceof ClickGui g) {
                    float[] at = g.spot(mod(BaseFinder.class));
                    if (at != null) g.click(at[0], at[1], 2);
                }
            });
            ev.put(655, () -> {
                if (mc.field_1755 instanceof ClickGui g) g.method_25404(new class_11908(298, 0, 0));
            });
            ev.put(720, () -> {
                mod(BaseFinder.class).bind = GLFW.GLFW_KEY_F8;
                mc.method_1507(null);
            });
            take("02-menu", 750, i -> null, ev, false);
        }
        if (wants("t10")) {
            rd(6);
            after(2, () -> {
                only("Freecam", "Xray", "Storage ESP", "HUD");
                hud();
                mod(Freecam.class).baseView.set(true);
                camera(0.0, 4.0, 40.0, 180.0F, 20.0F);
            });
            frames(150);
            take("10-confirm", 560, i -> {
                double x, y, z, tx, ty, tz;
                if (i < 170) {
                    double u = seg(i, 0, 169);
                    x = 0.0;
                    y = lerp(40.0, 14.0, u);
                    z = lerp(42.0, 28.0, u);
                    tx = 0.0;
                    ty = -17.0;
                    tz = 0.0;
                } else if (i < 370) {
                    double u = seg(i, 170, 369);
                    x = 0.0;
                    y = lerp(14.0, -12.0, u);
                    z = lerp(28.0, 16.0, u);
                    tx = 0.0;
                    ty = -17.0;
                    tz = 0.0;
                } else {
                    double u = seg(i, 370, 559);
                    x = lerp(0.0, -5.0, u);
                    y = lerp(-12.0, -17.0, u);
                    z = lerp(16.0, 3.0, u);
                    tx = lerp(0.0, -6.0, u);
                    ty = -17.0;
                    tz = -6.0;
                }
                return aim(x, y - 1.62, z, tx, ty, tz);
            }, Map.of(), true);
        }
    }

    private static final Map<Integer, Runnable> titleEvents = new HashMap<>();
    private static class_745 liveBot;
    static boolean survival;

    /** Title-screen take: one frame saved per tick, then the client quits. */
    private static void titleTick() {
        if (titleI == 0) {
            if (mc.field_1687 != null || !(mc.field_1755 instanceof class_442)) return;
            new File(System.getProperty("vantage.shotdir", "."), "../promo-long/_raw/screenshots/12-title").mkdirs();
        }
        if (titleI > 0) {
            class_318.method_22690(new File(System.getProperty("vantage.shotdir", "."), "../promo-long/_raw"),
                    String.format("12-title/%04d.png", titleI - 1), mc.method_1522(), 1, m -> {});
        }
        if (titleI >= titleN) {
            log("take 12-title " + titleN + " frames");
            titleN = 0;
            mc.method_1592();
            return;
        }
        Runnable ev = titleEvents.remove(titleI);
        if (ev != null) ev.run();
        titleI++;
    }

    private static void takeTitle() {
        after(2, () -> {
            titleEvents.clear();
            titleEvents.put(50, () -> {
                ClickGui.showSettings();
                mc.method_1507(new ClickGui(mc.field_1755));
            });
            titleN = System.getenv("PROMO_FRAMES") != null
                    ? Math.min(330, Integer.parseInt(System.getenv("PROMO_FRAMES"))) : 330;
            only();
            ClickGuiModule cg = mod(ClickGuiModule.class);
            cg.auto.set(cg.auto.defaultValue());
            cg.updates.set(cg.updates.defaultValue());
            log("title take: Auto update=" + cg.auto.get() + " Check for updates=" + cg.updates.get());
            mc.method_73360(class_638.field_61021);
        });
    }

    private static void park(double dx, double dy, double dz, float yaw, float pitch, int rdist, String... mods) {
        rd(rdist);
        after(2, () -> {
            only(mods);
            hud();
            camera(dx, dy, dz, yaw, pitch);
        });
        frames(150);
    }

    private static void takes2() {
        if (wants("t4")) {
            park(45.0, 14.0, 40.0, 215.0F, 25.0F, 6, "HUD");
            HashMap<Integer, Runnable> ev4 = new HashMap<>();
            ev4.put(20, () -> {
                only("Base Finder", "HUD");
                hud();
                mod(BaseFinder.class).notify.set(true);
                StashFinder sf = mod(StashFinder.class);
                sf.onlyStashes.set(false);
                sf.notify.set(true);
                try {
                    Field f = sf.getClass().getDeclaredField("finds");
                    f.setAccessible(true);
                    ((Map) f.get(sf)).clear();
                } catch (Throwable t) {
                    log("stash finds reset failed " + t);
                }
                quiet();
            });
            for (int fr : new int[]{30, 60, 120, 240}) {
                ev4.put(fr, () -> {
                    StashFinder sf = mod(StashFinder.class);
                    int[] bb = PromoWorld.siteB;
                    log("stash finder on=" + sf.on() + " enabled=" + sf.isEnabled() + " muted=" + sf.muted
                            + " finds in B chunk=" + sf.inChunk(bb[0] >> 4, bb[2] >> 4) + " info=" + sf.info());
                });
            }
            take("04-stash", 480, i -> {
                int[] b = PromoWorld.siteB;
                double tx = b[0] - ox, ty = b[1] - oy, tz = b[2] - oz;
                double u = seg(i, 0, 479);
                return aim(tx + lerp(45.0, 8.0, u), ty + lerp(14.0, 7.0, u), tz + lerp(40.0, 9.0, u), tx, ty - 16.0, tz);
            }, ev4, false);
        }
        if (wants("t5")) {
            rd(6);
            after(2, () -> {
                only("New Chunks", "Trail Finder", "HUD");
                hud();
                NewChunks nch = mod(NewChunks.class);
                nch.height.set("Fixed");
                nch.fixedY.set((double) oy);
                nch.style.set("Both");
                nch.newColor.set(-1595920336);
                nch.oldColor.set(-1607413664);
                // a diagonal trail of old chunks through a field of new ones
                int cx0 = ox >> 4, cz0 = oz >> 4;
                Set<Long> nw = ChunkTracker.newChunks();
                Set<Long> old = ChunkTracker.oldChunks();
                for (int x = -9; x <= 9; x++) {
                    for (int z = -9; z <= 9; z++) {
                        boolean trail = Math.abs(x - z) <= 0 && x >= -4 && x <= 5;
                        long k1 = class_1923.method_8331(cx0 + x, cz0 + z);
                        if (trail) old.add(k1);
                        else if (Math.abs(x - z) > 1 || x < -5 || x > 6) nw.add(k1);
                    }
                }
                try {
                    Field f = ChunkTracker.class.getDeclaredField("version");
                    f.setAccessible(true);
                    f.setInt(null, f.getInt(null) + 1);
                } catch (Exception e) {
                    log("version bump failed " + e);
                }
                camera(0.0, 85.0, 0.0, 180.0F, 70.0F);
            });
            frames(150);
            take("05-trail", 560, i -> {
                if (i < 200) {
                    double u = seg(i, 0, 199);
                    return aim(lerp(-10.0, 10.0, u), lerp(85.0, 70.0, u), lerp(10.0, -10.0, u), 0.0, 0.0, 0.0);
                }
                double u = seg(i, 200, 559);
                double d = lerp(-60.0, 75.0, u);
                int gy = mc.field_1687.method_8624(class_2902.class_2903.field_13203, ox + (int) d + 10,
                        oz + (int) d + 4) - oy;
                trailY = i == 200 ? gy : trailY + (gy - trailY) * 0.12;
                return aim(d + 10.0, trailY + 3.5, d + 4.0, d + 40.0, trailY - 1.0, d + 40.0);
            }, Map.of(), false);
        }
        if (wants("t6")) {
            rd(6);
            after(2, () -> {
                int[] f = PromoWorld.siteF;
                only("Sound Detector", "HUD");
                hud();
                camera(f[0] - ox - 8, f[1] - oy + 7, f[2] - oz + 2, 270.0F, 10.0F);
            });
            long[] t0 = {0L};
            until(() -> {
                if (t0[0] == 0L) t0[0] = System.currentTimeMillis();
                SoundDetector sd = mod(SoundDetector.class);
                return sd.info() != null && !"0".equals(sd.info()) || System.currentTimeMillis() - t0[0] > 90000L;
            });
            frames(30);
            take("06-sound", 520, i -> {
                int[] f = PromoWorld.siteF;
                double tx = f[0] - ox + 8, ty = f[1] - oy + 1, tz = f[2] - oz + 8;
                double u = seg(i, 0, 519);
                return aim(tx + lerp(-30.0, -13.0, u), ty + lerp(11.0, 6.0, u), tz + lerp(-8.0, -4.0, u), tx, ty + 1.0, tz);
            }, Map.of(), false);
        }
        if (wants("t7")) {
            park(8.0, 8.0, 22.0, 190.0F, 30.0F, 6, "HUD");
            HashMap<Integer, Runnable> ev = new HashMap<>();
            ev.put(5, () -> {
                only("Activated Spawners", "Freecam", "HUD");
                hud();
                mod(Freecam.class).baseView.set(true);
            });
            ev.put(200, () -> {
                only("Debris Finder", "HUD");
                hud();
            });
            ev.put(400, () -> {
                only("Anchor Finder", "HUD");
                hud();
                mod(AnchorFinder.class).minGroup.set(1.0);
            });
            take("07-short", 600, i -> {
                if (i < 200) {
                    double u = seg(i, 0, 199);
                    double[] p = aim(lerp(-6.0, 1.5, u), -18.6, lerp(-4.5, -2.5, u), 7.0, -19.0, 4.0);
                    if (mod(Freecam.class).on())
                        mod(Freecam.class).place(ox + p[0], oy + p[1] + 1.62, oz + p[2], (float) p[3], (float) p[4]);
                    return null;
                }
                if (i < 400) {
                    double u = seg(i, 200, 399);
                    return aim(lerp(8.0, 20.0, u), lerp(8.0, 4.0, u), lerp(2.0, 0.0, u), 16.0, -19.0, -10.0);
                }
                double u = seg(i, 400, 599);
                return aim(lerp(2.0, 16.0, u), 5.0, lerp(36.0, 30.0, u), 9.0, 0.0, 20.0);
            }, ev, false);
        }
        if (wants("t8")) {
            park(0.0, 2.0, 16.0, 180.0F, 8.0F, 5, "Donut Wheel", "HUD");
            HashMap<Integer, Runnable> ev = new HashMap<>();
            ev.put(20, () -> mc.method_1507(new WheelScreen(mod(DonutWheel.class), true)));
            ev.put(70, () -> {
                if (mc.field_1755 instanceof WheelScreen w) w.pick(1);
            });
            ev.put(120, () -> {
                if (mc.field_1755 instanceof WheelScreen w) w.pick(3);
            });
            ev.put(170, () -> {
                if (mc.field_1755 instanceof WheelScreen w) w.pick(5);
            });
            ev.put(230, () -> mc.method_1507(null));
            take("08-wheel", 260, i -> null, ev, false);
            rd(3);
            after(2, () -> {
                only("Region Map", "HUD");
                hud();
                cmd("tp @p 93400 110 -61200 135 25");
            });
            until(() -> mc.field_1724.method_23317() > 90000.0 && mc.field_1687.method_2935().method_14151() >= 25);
            frames(100);
            after(2, () -> {
                int px = mc.field_1724.method_24515().method_10263();
                int pz = mc.field_1724.method_24515().method_10260();
                int h = mc.field_1687.method_8624(class_2902.class_2903.field_13197, px, pz);
                cmd("tp @p " + px + " " + (h + 6) + " " + pz + " 135 12");
            });
            frames(100);
            take("08-region", 200, i -> null, Map.of(), false);
        }
        if (wants("t9")) {
            park(0.0, 0.0, 20.0, 180.0F, 10.0F, 5, "HUD");
            TimeChanger tc = mod(TimeChanger.class);
            HashMap<Integer, Runnable> ev = new HashMap<>();
            ev.put(2, () -> {
                only("Atmosphere", "Time Changer", "HUD");
                hud();
                tc.mode.set("Midnight");
                cmd("clear @p", "kill @e[type=item]");
            });
            ev.put(100, () -> {
                only("Hand Aura", "Time Changer", "HUD");
                hud();
                tc.mode.set("Custom");
                tc.custom.set(13000.0);
                cmd("item replace entity @p weapon.mainhand with diamond_sword");
            });
            ev.put(200, () -> {
                only("Jump Circles", "Time Changer", "HUD");
                hud();
                cmd("clear @p");
                JumpCircles jc = mod(JumpCircles.class);
                jc.size.set(2.6);
                jc.duration.set(1.6);
            });
            for (int k = 0; k < 3; k++) ev.put(212 + k * 30, () -> mc.field_1724.method_6043());
            ev.put(300, () -> {
                only("Custom Glint", "Time Changer", "HUD");
                hud();
                cmd("item replace entity @p weapon.mainhand with diamond_sword[enchantments={sharpness:5}]");
            });
            ev.put(400, () -> {
                only("Zoom", "Time Changer", "HUD");
                hud();
                cmd("clear @p");
                mod(Zoom.class).zoom.set(6.0);
            });
            ev.put(412, () -> Zoom.force = true);
            ev.put(490, () -> Zoom.force = false);
            ev.put(500, () -> {
                only("Orbs", "Time Changer", "HUD");
                hud();
            });
            take("09-cosmetics", 600, i -> {
                if (i < 100) return aim(0.0, 14.0, 34.0, 0.0, 30.0, -80.0);
                if (i < 200) return aim(0.0, 2.0, 30.0, 0.0, 1.0, 0.0);
                if (i < 300) return aim(0.0, 0.0, 14.0, 0.0, -1.0, 14.9);
                if (i < 400) return aim(0.0, 2.0, 30.0, 0.0, 1.0, 0.0);
                if (i < 500) return aim(0.0, 2.0, 26.0, 14.0, 1.0, 6.0);
                return aim(0.0, 2.0, 30.0, 0.0, 1.0, 0.0);
            }, ev, false);
            after(2, () -> {
                Zoom.force = false;
                cmd("clear @p");
            });
        }
        if (wants("t11")) {
            park(30.0, 12.0, 60.0, 205.0F, 15.0F, 6, "HUD");
            take("11-waypoint", 400, i -> {
                double u = seg(i, 0, 399);
                return aim(lerp(30.0, 8.0, u), lerp(17.0, 12.0, u), lerp(60.0, 30.0, u), 0.0, 6.0, 0.0);
            }, Map.of(60, () -> {
                only("Waypoints", "HUD");
                hud();
                Waypoints.get().add("Demo base", ox, oy - 17, oz, -2048670);
            }), false);
        }
    }

    // --- scripted player actions, one step per recorded frame ---
    private static final ArrayDeque<Act> actQ = new ArrayDeque<>();
    private static Act curAct;
    private static int actK;

    private static void add(Act... a) {
        for (Act x : a) actQ.add(x);
    }

    private static void clearActs() {
        actQ.clear();
        curAct = null;
        actK = 0;
        releaseKeys();
    }

    private static void releaseKeys() {
        if (mc != null && mc.field_1690 != null) {
            mc.field_1690.field_1894.method_23481(false);
            mc.field_1690.field_1881.method_23481(false);
            mc.field_1690.field_1913.method_23481(false);
            mc.field_1690.field_1849.method_23481(false);
            mc.field_1690.field_1867.method_23481(false);
            mc.field_1690.field_1903.method_23481(false);
            mc.field_1690.field_1886.method_23481(false);
            mc.field_1690.field_1904.method_23481(false);
        }
    }

    /** Marks the mouse as grabbed so the game reacts to simulated input while no screen is open. */
    private static void forceGrab() {
        if (mc.field_1755 != null) return;
        try {
            Field f = class_312.class.getDeclaredField("mouseGrabbed");
            f.setAccessible(true);
            if (!f.getBoolean(mc.field_1729)) f.setBoolean(mc.field_1729, true);
        } catch (Throwable t) {
            if (!hudWarned) {
                hudWarned = true;
                log("mouse grab failed " + t);
            }
        }
    }

    private static void runActs() {
        forceGrab();
        if (curAct == null) {
            curAct = actQ.poll();
            actK = 0;
            if (curAct == null) return;
        }
        if (curAct.step(actK++)) curAct = null;
    }

    private static Act wait(int n) { return k -> k + 1 >= n; }

    private static Act run(Runnable r) {
        return k -> {
            r.run();
            return true;
        };
    }

    /** Eased turn to yaw/pitch over n steps; os adds a small overshoot. */
    private static Act lookTo(float yaw, float pitch, int n, double os) {
        float[] st = new float[2];
        return k -> {
            class_746 p = mc.field_1724;
            if (k == 0) {
                st[0] = p.method_36454();
                st[1] = p.method_36455();
            }
            double e = ease(Math.min(1.0, (double) (k + 1) / n));
            double g = e - os * Math.sin(2 * Math.PI * e);
            p.method_36456((float) (st[0] + class_3532.method_15393(yaw - st[0]) * g));
            p.method_36457(class_3532.method_15363((float) (st[1] + (pitch - st[1]) * g), -90.0F, 90.0F));
            return k + 1 >= n;
        };
    }

    private static Act lookAt(double x, double y, double z, int n, double os) {
        Act[] in = new Act[1];
        return k -> {
            if (k == 0) {
                class_243 e = mc.field_1724.method_33571();
                double dx = x - e.field_1352, dy = y - e.field_1351, dz = z - e.field_1350;
                in[0] = lookTo((float) Math.toDegrees(Math.atan2(-dx, dz)),
                        (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), n, os);
            }
            return in[0].step(k);
        };
    }

    /** Walks to (x, z) with the movement keys, then waits until the player has stopped. */
    private static Act walkTo(double x, double z, boolean sprint) {
        boolean[] stopping = {false};
        return k -> {
            class_746 p = mc.field_1724;
            class_315 o = mc.field_1690;
            double dx = x - p.method_23317();
            double dz = z - p.method_23321();
            double d = Math.hypot(dx, dz);
            if (!stopping[0] && !(d < 0.3) && k <= 600) {
                float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float diff = class_3532.method_15393(want - p.method_36454());
                p.method_36456(p.method_36454() + Math.max(-14.0F, Math.min(14.0F, diff * 0.25F)));
                p.method_36457(p.method_36455() + (8.0F - p.method_36455()) * 0.1F);
                o.field_1894.method_23481(Math.abs(diff) < 70.0F);
                o.field_1867.method_23481(sprint && d > 3.0 && Math.abs(diff) < 25.0F);
                o.field_1903.method_23481(p.field_5976 && p.method_24828());
                return false;
            }
            stopping[0] = true;
            releaseKeys();
            return Math.hypot(p.method_18798().field_1352, p.method_18798().field_1350) < 0.03 || k > 700;
        };
    }

    /** Centers on the block, looks down and mines until the player has dropped n blocks. */
    private static Act digDown(int n) {
        double[] st = new double[4];
        return k -> {
            class_746 p = mc.field_1724;
            class_315 o = mc.field_1690;
            if (k == 0) {
                st[0] = p.method_23318();
                st[1] = p.method_36455();
                st[2] = Math.floor(p.method_23317()) + 0.5;
                st[3] = Math.floor(p.method_23321()) + 0.5;
            }
            if (k < 14) {
                double e = ease((k + 1) / 14.0);
                p.method_36457((float) (st[1] + (90.0 - st[1]) * e));
                double mx = st[2] - p.method_23317();
                double mz = st[3] - p.method_23321();
                p.method_5814(p.method_23317() + Math.max(-0.05, Math.min(0.05, mx)), p.method_23318(),
                        p.method_23321() + Math.max(-0.05, Math.min(0.05, mz)));
                return false;
            }
            p.method_36457(90.0F);
            autoTool();
            o.field_1886.method_23481(true);
            double dropped = st[0] - p.method_23318();
            if (!(dropped >= n - 0.3) && k <= 1500) return false;
            o.field_1886.method_23481(false);
            return true;
        };
    }

    /** Picks the hotbar tool for the targeted block (slots as laid out in survivalSteps). */
    private static void autoTool() {
        if (mc.field_1765 instanceof class_3965 b && b.method_17783() == class_239.class_240.field_1332) {
            class_2680 bs = mc.field_1687.method_8320(b.method_17777());
            int slot = bs.method_26164(class_3481.field_33716) ? 7 : bs.method_26164(class_3481.field_33713) ? 8 : 0;
            if (mc.field_1724.method_31548().method_67532() != slot) mc.field_1724.method_31548().method_61496(slot);
        }
    }

    private static Act landed() {
        return k -> mc.field_1724.method_24828() && k > 4 || k > 120;
    }

    private static void openChest(class_2338 c, int lookFrames, int hold) {
        add(lookAt(c.method_10263() + 0.5, c.method_10264() + 0.5, c.method_10260() + 0.5, lookFrames, 0.03), wait(5),
                run(() -> mc.field_1690.field_1904.method_23481(true)), wait(2),
                run(() -> mc.field_1690.field_1904.method_23481(false)), k -> mc.field_1755 != null || k > 40,
                wait(hold), run(() -> {
            if (mc.field_1755 != null) mc.field_1724.method_7346();
        }), wait(10));
    }

    private static double breakMult = 0.3;
    private static int beginTime = 6000;
    private static Runnable survHook;

    private static void mods(String... names) {
        only(names);
        hud();
        HudModule h = mod(HudModule.class);
        h.coords.set(false);
        h.otherDim.set(false);
        h.uiSize.set(1.4);
    }

    private static Act selectSlot(int n) {
        return run(() -> mc.field_1724.method_31548().method_61496(n));
    }

    private static void useTap() {
        add(run(() -> mc.field_1690.field_1904.method_23481(true)), wait(2),
                run(() -> mc.field_1690.field_1904.method_23481(false)), wait(4));
    }

    private static Act walkVia(double x, double z, boolean sprint) {
        return walkVia(x, z, sprint, 6.0F);
    }

    /** Walks toward (x, z) without stopping; done within 1.8 blocks. */
    private static Act walkVia(double x, double z, boolean sprint, float pitch) {
        return k -> {
            class_746 p = mc.field_1724;
            class_315 o = mc.field_1690;
            double dx = x - p.method_23317();
            double dz = z - p.method_23321();
            double d = Math.hypot(dx, dz);
            if (!(d < 1.8) && k <= 600) {
                float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float diff = class_3532.method_15393(want - p.method_36454());
                p.method_36456(p.method_36454() + Math.max(-12.0F, Math.min(12.0F, diff * 0.2F)));
                p.method_36457(p.method_36455() + (pitch - p.method_36455()) * 0.1F);
                o.field_1894.method_23481(Math.abs(diff) < 70.0F);
                o.field_1867.method_23481(sprint && Math.abs(diff) < 25.0F);
                o.field_1903.method_23481(p.field_5976 && p.method_24828());
                return false;
            }
            return true;
        };
    }

    /** Mines a two-high tunnel n blocks long in the yaw direction. */
    private static Act tunnel(float yaw, int n) {
        int[] st = new int[6];
        return k -> {
            class_746 p = mc.field_1724;
            class_315 o = mc.field_1690;
            int ddx = (int) Math.round(-Math.sin(Math.toRadians(yaw)));
            int ddz = (int) Math.round(Math.cos(Math.toRadians(yaw)));
            if (k == 0) {
                st[1] = (int) Math.floor(p.method_23317());
                st[2] = (int) Math.floor(p.method_23318() + 0.01);
                st[3] = (int) Math.floor(p.method_23321());
            }
            p.method_36456(p.method_36454() + class_3532.method_15393(yaw - p.method_36454()) * 0.25F);
            if (st[0] >= n) {
                releaseKeys();
                return true;
            }
            int tx = st[1] + ddx * (st[0] + 1);
            int tz = st[3] + ddz * (st[0] + 1);
            class_2338 head = new class_2338(tx, st[2] + 1, tz);
            class_2338 foot = new class_2338(tx, st[2], tz);
            boolean hs = !mc.field_1687.method_8320(head).method_26220(mc.field_1687, head).method_1110();
            boolean fs = !mc.field_1687.method_8320(foot).method_26220(mc.field_1687, foot).method_1110();
            autoTool();
            st[4]++;
            if (st[4] > 200) { // stuck on this cell: skip it
                st[0]++;
                st[4] = 0;
                return false;
            }
            if (hs) {
                o.field_1894.method_23481(false);
                o.field_1886.method_23481(true);
                p.method_36457(p.method_36455() + (0.0F - p.method_36455()) * 0.3F);
            } else if (fs) {
                o.field_1894.method_23481(false);
                o.field_1886.method_23481(true);
                p.method_36457(p.method_36455() + (48.0F - p.method_36455()) * 0.3F);
            } else {
                o.field_1886.method_23481(false);
                p.method_36457(p.method_36455() + (8.0F - p.method_36455()) * 0.2F);
                double along = ddx != 0 ? Math.abs(p.method_23317() - (tx + 0.5))
                        : Math.abs(p.method_23321() - (tz + 0.5));
                boolean inCell = (int) Math.floor(p.method_23317()) == tx && (int) Math.floor(p.method_23321()) == tz;
                if (inCell && along < 0.35) {
                    o.field_1894.method_23481(false);
                    st[0]++;
                    st[4] = 0;
                } else {
                    o.field_1894.method_23481(true);
                }
            }
            return false;
        };
    }

    /** Flies the freecam through points {x, y, z, lookX, lookY, lookZ, frames}. */
    private static Act freecamFly(double[]... pts) {
        Freecam fc = mod(Freecam.class);
        double[] cur = new double[5];
        int[] seg = {0, 0};
        return k -> {
            if (k == 0) {
                cur[0] = fc.x();
                cur[1] = fc.y();
                cur[2] = fc.z();
                cur[3] = fc.yaw();
                cur[4] = fc.pitch();
            }
            double[] t = pts[seg[0]];
            double dx = t[3] - t[0];
            double dy = t[4] - t[1];
            double dz = t[5] - t[2];
            double ty = Math.toDegrees(Math.atan2(-dx, dz));
            double tp = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            if (seg[1] == 0) {
                seg[1] = 1;
                st0 = cur.clone();
            }
            double e = ease(Math.min(1.0, seg[1] / t[6]));
            fc.place(st0[0] + (t[0] - st0[0]) * e, st0[1] + (t[1] - st0[1]) * e, st0[2] + (t[2] - st0[2]) * e,
                    (float) (st0[3] + class_3532.method_15338(ty - st0[3]) * e), (float) (st0[4] + (tp - st0[4]) * e));
            seg[1]++;
            if (seg[1] > t[6]) {
                cur[0] = t[0];
                cur[1] = t[1];
                cur[2] = t[2];
                cur[3] = ty;
                cur[4] = tp;
                seg[0]++;
                seg[1] = 0;
                if (seg[0] >= pts.length) return true;
            }
            return false;
        };
    }

    private static double[] st0 = new double[5];

    private static void soundPing() {
        cmd("execute as @e[type=minecraft:villager] at @s run playsound minecraft:entity.villager.ambient neutral @a ~ ~ ~ 2.5",
                "execute as @e[type=minecraft:iron_golem] at @s run playsound minecraft:entity.iron_golem.hurt neutral @a ~ ~ ~ 2.5");
    }

    private static class_2338 bp(int x, int y, int z) { return new class_2338(x, y, z); }

    /** Back to creative after a survival take and restore the changed settings. */
    private static void survivalEnd() {
        after(2, () -> {
            clearActs();
            cmd("gamemode creative @p", "attribute @p minecraft:fall_damage_multiplier base set 1",
                    "attribute @p minecraft:block_break_speed base set 1", "gamerule fall_damage true", "clear @p",
                    "xp set @p 0 levels");
            HudModule hm = mod(HudModule.class);
            hm.coords.set(true);
            hm.otherDim.set(true);
            hm.uiSize.set(1.0);
            survival = false;
            DonutLook.newStyle = false;
            if (savedGamma != null) {
                mc.field_1690.method_42473().method_41748(savedGamma);
                savedGamma = null;
            }
            mc.field_1724.method_31549().field_7479 = true;
            mc.field_1724.method_7355();
        });
    }

    private static double rateNow = 3.0;
    private static double[] beginArgs;
    private static Double savedGamma;

    /** Records the queued acts; the take ends when the queue runs dry. Without PROMO_TICKRATE
     *  the tick rate follows the measured render rate. */
    private static void survivalTake(String dir, int maxFrames) {
        after(0, () -> {
            rateNow = 3.0;
            rateT0 = 0L;
            takeTicks = 0;
            String tr = System.getenv("PROMO_TICKRATE");
            if (tr != null) {
                capPrevLimit = mc.field_1690.method_42524().method_41753();
                capPrevVsync = mc.field_1690.method_42433().method_41753();
                mc.field_1690.method_42433().method_41748(false);
                mc.field_1690.method_42524().method_41748(Math.max(10, (int) Math.round(Double.parseDouble(tr))));
                log("pace cap: frame limit " + mc.field_1690.method_42524().method_41753()
                        + ", vsync off, tick rate " + tr);
            }
        });
        take(dir, maxFrames, i -> {
            if (actQ.isEmpty() && curAct == null && i > 3) {
                clipN = Math.min(clipN, clipI + 1);
                return null;
            }
            runActs();
            if (survHook != null) survHook.run();
            if (System.getenv("PROMO_TICKRATE") == null && i % 10 == 0) {
                long now = System.nanoTime();
                if (rateT0 != 0L) {
                    double fps = 1E10 / (now - rateT0);
                    rateNow = Math.max(1.0, Math.min(20.0, 0.5 * rateNow + 0.5 * fps));
                    cmd(String.format(Locale.ROOT, "tick rate %.2f", rateNow));
                    if (i % 50 == 0) {
                        log("survival take " + dir + " frame " + i + " render fps "
                                + String.format(Locale.ROOT, "%.2f", fps) + " tick rate "
                                + String.format(Locale.ROOT, "%.2f", rateNow) + " y "
                                + String.format(Locale.ROOT, "%.1f", mc.field_1724.method_23318())
                                + " hp " + mc.field_1724.method_6032());
                    }
                }
                rateT0 = now;
            }
            return null;
        }, Map.of(), false);
        after(0, () -> {
            log("pace: " + clipI + " frames, " + takeTicks + " ticks (" + dir + ")");
            if (capPrevLimit != null) {
                mc.field_1690.method_42524().method_41748(capPrevLimit);
                mc.field_1690.method_42433().method_41748(capPrevVsync);
                capPrevLimit = null;
            }
        });
    }

    private static void survivalTakes() {
        if (wants("h1")) {
            rd(6);
            step(() -> {
                int[] g = PromoWorld.siteG;
                log("site G " + g[0] + " " + g[1] + " " + g[2]);
            });
            after(0, () -> {
                int[] g = PromoWorld.siteG;
                survivalBeginNow(g[0] + 0.5, g[1], g[2] + 2.5, 180.0F);
            });
            survivalSteps();
            after(2, () -> {
                int[] g = PromoWorld.siteG;
                int gx = g[0], gh = g[1], gz = g[2];
                int fy = gh - 12;
                clearActs();
                add(wait(4), lookTo(218.0F, -4.0F, 14, 0.03), wait(2), lookTo(136.0F, 3.0F, 22, 0.04), wait(2),
                        walkTo(gx + 0.5, gz + 0.5, false), digDown(10), landed(),
                        lookAt(gx - 3.5, fy + 0.9, gz - 4.5, 24, 0.03), lookAt(gx + 7.5, fy + 0.9, gz + 1.5, 28, 0.03),
                        wait(8));
            });
            survivalTake("h1-hook", 600);
            survivalEnd();
        }
        if (!only.isEmpty() && wants("hx")) {
            rd(6);
            after(0, () -> {
                int[] g = PromoWorld.siteG;
                survivalBeginNow(g[0] + 0.5, g[1] - 12, g[2] + 0.5, 180.0F);
            });
            survivalSteps();
            after(2, () -> {
                int[] g = PromoWorld.siteG;
                int gx = g[0], gh = g[1], gz = g[2];
                int fy = gh - 12;
                clearActs();
                add(run(() -> {
                    // candidate glyph rows shown in chat
                    String[][] cand = {{"\u2605", "\u2b50", "\u2726", "\u272a"},
                            {"\ud83d\udde1", "\u2694", "\u2020", "\u2621"}, {"\u231a", "\u231b", "\u23f0", "\u23f1"}};
                    int[] col = {10814460, 16722474, 16770560};
                    for (int r = 0; r < cand.length; r++) {
                        class_5250 line = class_2561.method_43473();
                        for (String c : cand[r]) line.method_10852(class_2561.method_43470(c + " ").method_54663(col[r]));
                        mc.field_1705.method_1743().method_1812(line);
                    }
                }), wait(20), walkTo(gx + 4.5, gz - 1.5, true));
                openChest(new class_2338(gx + 7, fy, gz - 2), 24, 36);
                add(wait(6));
            });
            survivalTake("hx-test", 300);
            survivalEnd();
        }
    }

    /** Still shots from the poses listed in preview.txt ("name dx y dz yaw pitch" per line). */
    private static void underPreview() {
        if (!wants("upv")) return;
        rd(8);
        List<String[]> poses = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(new File(PromoUnder.dir(), "../preview.txt").toPath())) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#")) poses.add(l.split("\\s+"));
            }
        } catch (Exception e) {
            log("preview list failed " + e);
        }
        after(2, () -> {
            only("Storage ESP");
            cmd("gamemode spectator @p", "time set 6000");
            if (DonutLook.on()) DonutLook.setup();
        });
        for (String[] p : poses) {
            after(2, () -> cmd(String.format(Locale.ROOT, "tp @p %d %s %d %s %s",
                    ox + Integer.parseInt(p[1]), p[2], oz + Integer.parseInt(p[3]), p[4], p[5])));
            frames(90);
            shot("upv-" + p[0]);
        }
    }

    private static void survivalBeginNow(double x, double y, double z, float yaw) {
        beginArgs = new double[]{x, y, z, yaw};
    }

    /** Teleports to beginArgs, waits for the chunk, switches to survival with a fixed kit. */
    private static void survivalSteps() {
        after(2, () -> {
            mods("HUD");
            mc.field_1690.field_1837 = false;
            if (savedGamma == null) savedGamma = mc.field_1690.method_42473().method_41753();
            mc.field_1690.method_42473().method_41748(1.0);
            cmd("time set " + beginTime, "weather clear", "recipe give @p *", "clear @p", "effect clear @p",
                    String.format(Locale.ROOT, "tp @p %.2f %.2f %.2f %.1f 0", beginArgs[0],
                    beginArgs[1], beginArgs[2], (float) beginArgs[3]));
        });
        until(() -> mc.field_1687 != null && mc.field_1687.method_2935()
                .method_12123((int) Math.floor(beginArgs[0]) >> 4, (int) Math.floor(beginArgs[2]) >> 4)
                && Math.abs(mc.field_1724.method_23318() - beginArgs[1]) < 0.5
                && Math.abs(mc.field_1724.method_23317() - beginArgs[0]) < 1.0);
        frames(100);
        after(2, () -> {
            survival = true;
            cmd("gamerule fall_damage false", "attribute @p minecraft:fall_damage_multiplier base set 0",
                    "attribute @p minecraft:block_break_speed base set " + breakMult, "gamemode survival @p",
                    "item replace entity @p hotbar.0 with minecraft:netherite_pickaxe[enchantments={efficiency:5,unbreaking:3,mending:1}]",
                    "item replace entity @p hotbar.1 with minecraft:diamond_sword[enchantments={sharpness:4,unbreaking:3}]",
                    "item replace entity @p hotbar.2 with minecraft:cooked_beef 24",
                    "item replace entity @p hotbar.3 with minecraft:cobblestone 64",
                    "item replace entity @p hotbar.4 with minecraft:water_bucket",
                    "item replace entity @p hotbar.5 with minecraft:torch 48",
                    "item replace entity @p hotbar.6 with minecraft:golden_apple 6",
                    "item replace entity @p hotbar.7 with minecraft:netherite_shovel[enchantments={efficiency:5,unbreaking:3}]",
                    "item replace entity @p hotbar.8 with minecraft:netherite_axe[enchantments={efficiency:5,unbreaking:3}]",
                    "item replace entity @p weapon.offhand with minecraft:totem_of_undying", "xp set @p 17 levels",
                    "xp add @p 6 points");
        });
        until(() -> mc.field_1761 != null && mc.field_1761.method_2920() == class_1934.field_9215
                && !mc.field_1724.method_31549().field_7478 && mc.field_1724.method_24828()
                && mc.field_1724.method_31548().method_5438(0).method_31574(class_1802.field_22024)
                && mc.field_1724.field_7520 == 17);
        frames(40);
        after(2, () -> {
            mc.field_1724.method_31548().method_61496(0);
            DonutLook.newStyle = true;
            if (mc.field_1705 != null) mc.field_1705.method_1743().method_1808(true);
            mc.method_1566().method_2000();
        });
        frames(10);
        after(2, () -> mc.method_1566().method_2000());
    }

    private static void begin(String site, double dx, double dz, float yaw) {
        begin(site, dx, dz, yaw, 0.0);
    }

    private static void begin(String site, double dx, double dz, float yaw, double dy) {
        after(0, () -> {
            int[] g = PromoWorld.site(site);
            log("site " + site + " " + g[0] + " " + g[1] + " " + g[2]);
            survivalBeginNow(g[0] + dx, g[1] + dy, g[2] + dz, yaw);
        });
        survivalSteps();
    }

    private static void survivalTakes2() {
        if (wants("h2")) {
            rd(7);
            begin("h2", -28.5, 4.5, -90.0F);
            after(2, () -> {
                mods("Base Finder", "HUD");
                mod(BaseFinder.class).notify.set(false);
                quiet();
            });
            until(() -> mod(BaseFinder.class).pending() == 0);
            frames(60);
            after(2, () -> {
                int[] g = PromoWorld.site("h2");
                int gx = g[0], gh = g[1], gz = g[2];
                int fy = gh - 31;
                clearActs();
                add(wait(8), lookTo(-72.0F, 10.0F, 18, 0.03), lookTo(-104.0F, 4.0F, 20, 0.03),
                        lookTo(-90.0F, 6.0F, 12, 0.03), walkVia(gx - 10, gz + 1, true, 24.0F),
                        walkTo(gx + 0.5, gz + 0.5, true), digDown(24), landed());
                openChest(bp(gx + 1, fy + 1, gz - 2), 26, 44);
                add(lookAt(gx - 6, fy + 2.5, gz - 6, 24, 0.03), wait(8));
            });
            survivalTake("h2-base1", 900);
            survivalEnd();
        }
        if (wants("h3")) {
            rd(6);
            begin("h3", -33.5, 0.5, 90.0F, 3.0);
            after(2, () -> {
                int[] g = PromoWorld.site("h3");
                mods("New Chunks", "Trail Finder", "HUD");
                NewChunks nch = mod(NewChunks.class);
                nch.height.set("Fixed");
                nch.fixedY.set((double) g[1]);
                nch.style.set("Both");
                nch.fixedY.load(new JsonPrimitive(g[1] + 0.04));
                nch.newColor.set(-924831696);
                nch.oldColor.set(-936325024);
                TrailFinder tf = mod(TrailFinder.class);
                tf.minLength.set(3.0);
                tf.notify.set(false);
                // a straight trail of old chunks leading to the site, new chunks around it
                int cx0 = g[0] >> 4, cz0 = g[2] >> 4;
                Set<Long> nw = ChunkTracker.newChunks();
                Set<Long> old = ChunkTracker.oldChunks();
                for (int x = -10; x <= 4; x++) {
                    for (int z = -6; z <= 6; z++) {
                        long k = class_1923.method_8331(cx0 + x, cz0 + z);
                        if (z == 0 && x >= -8 && x <= 0) old.add(k);
                        else if (Math.abs(z) > 1 || x < -9 || x > 1) nw.add(k);
                    }
                }
                try {
                    Field f = ChunkTracker.class.getDeclaredField("version");
                    f.setAccessible(true);
                    f.setInt(null, f.getInt(null) + 1);
                } catch (Exception e) {
                    log("version bump failed " + e);
                }
            });
            frames(90);
            after(2, () -> {
                int[] g = PromoWorld.site("h3");
                int gx = g[0], gh = g[1], gz = g[2];
                int fy = gh - 12;
                clearActs();
                add(wait(6), lookTo(90.0F, 24.0F, 22, 0.03), wait(36), lookTo(70.0F, 20.0F, 16, 0.03),
                        lookTo(-90.0F, 12.0F, 44, 0.03), walkVia(gx - 14, gz + 0.5, true),
                        walkTo(gx + 0.5, gz + 0.5, true), digDown(9), landed(), walkTo(gx - 2.5, gz - 3.5, false));
                openChest(bp(gx - 3, fy, gz - 5), 22, 44);
                add(lookAt(gx + 6, fy + 1.5, gz - 4, 24, 0.03), wait(8));
            });
            survivalTake("h3-trail", 900);
            survivalEnd();
            step(() -> {
                NewChunks n = mod(NewChunks.class);
                n.height.set(n.height.defaultValue());
                n.style.set(n.style.defaultValue());
                n.fixedY.set(n.fixedY.defaultValue());
                n.newColor.set(n.newColor.defaultValue());
                n.oldColor.set(n.oldColor.defaultValue());
                TrailFinder t = mod(TrailFinder.class);
                t.minLength.set(t.minLength.defaultValue());
                t.notify.set(t.notify.defaultValue());
            });
        }
        if (wants("h4")) {
            rd(6);
            begin("h4", -30.5, 3.5, -90.0F);
            after(2, () -> {
                mods("Base Finder", "HUD");
                mod(BaseFinder.class).notify.set(false);
                quiet();
                StashFinder sf = mod(StashFinder.class);
                sf.onlyStashes.set(false);
                sf.notify.set(false);
                try {
                    Field f = sf.getClass().getDeclaredField("finds");
                    f.setAccessible(true);
                    ((Map) f.get(sf)).clear();
                } catch (Throwable t) {
                    log("stash finds reset failed " + t);
                }
            });
            frames(150);
            after(2, () -> {
                int[] g = PromoWorld.site("h4");
                int gx = g[0], gh = g[1], gz = g[2];
                int fy = gh - 18;
                StashFinder sf = mod(StashFinder.class);
                log("stash finder on=" + sf.on() + " in chunk=" + sf.inChunk(gx >> 4, gz >> 4) + " info=" + sf.info());
                clearActs();
                add(wait(10), lookTo(-90.0F, 40.0F, 26, 0.03), wait(16), lookTo(-70.0F, 22.0F, 20, 0.03),
                        lookTo(-90.0F, 8.0F, 18, 0.03), walkVia(gx - 8, gz + 1, true), walkTo(gx + 1.5, gz + 0.5, true),
                        digDown(12), landed());
                openChest(bp(gx + 1, fy + 1, gz - 1), 22, 44);
                add(lookAt(gx - 3, fy + 2, gz - 3, 24, 0.03), lookAt(gx + 3, fy + 2.5, gz + 2, 24, 0.03), wait(8));
            });
            survivalTake("h4-stash", 900);
            survivalEnd();
        }
        if (wants("h5")) {
            rd(6);
            begin("h5", -6.5, 0.5, -90.0F);
            after(2, () -> {
                mods("Sound Detector", "HUD");
                survHook = null;
            });
            long[] t0 = {0L};
            until(() -> {
                if (t0[0] == 0L) t0[0] = System.currentTimeMillis();
                if (ticks % 25 == 0) soundPing();
                SoundDetector sd = mod(SoundDetector.class);
                if (ticks % 200 == 0) log("sound detector info=" + sd.info());
                return sd.info() != null && !"0".equals(sd.info()) || System.currentTimeMillis() - t0[0] > 80000L;
            });
            frames(30);
            after(2, () -> {
                int[] g = PromoWorld.site("h5");
                int gx = g[0], gh = g[1], gz = g[2];
                int fy = gh - 9;
                int[] n = {0};
                survHook = () -> {
                    if (++n[0] % 45 == 0) soundPing();
                };
                clearActs();
                add(wait(24), lookTo(-115.0F, 12.0F, 22, 0.03), lookTo(-90.0F, 12.0F, 22, 0.03), wait(14),
                        walkTo(gx + 0.5, gz + 0.5, false), digDown(8), landed(), tunnel(-90.0F, 6),
                        walkTo(gx + 10.5, gz + 0.5, false), lookAt(gx + 12, fy + 2, gz - 3, 22, 0.03),
                        lookAt(gx + 14, fy + 2, gz + 3, 26, 0.03), wait(8));
            });
            survivalTake("h5-sound", 1100);
            after(2, () -> survHook = null);
            survivalEnd();
        }
        if (wants("h6")) {
            rd(6);
            begin("h6", -10.5, 9.5, 180.0F);
            after(2, () -> {
                mods("Base Finder", "HUD");
                mod(BaseFinder.class).notify.set(false);
                quiet();
            });
            until(() -> mod(BaseFinder.class).pending() == 0);
            frames(60);
            after(2, () -> {
                int[] g = PromoWorld.site("h6");
                int gx = g[0], gh = g[1], gz = g[2];
                int fy = gh - 19;
                Freecam fc = mod(Freecam.class);
                clearActs();
                add(wait(10), lookAt(gx, fy + 3, gz, 24, 0.03), wait(14), run(() -> {
                    mods("Base Finder", "Freecam", "HUD");
                    quiet();
                    fc.baseView.set(true);
                    class_243 e = mc.field_1724.method_33571();
                    fc.place(e.field_1352, e.field_1351 + 1.8, e.field_1350 + 2.0, mc.field_1724.method_36454(), 18.0F);
                }), wait(4),
                        freecamFly(new double[]{gx - 10.5, gh + 6.0, gz + 12.5, gx, fy + 2, gz, 14.0},
                        new double[]{gx - 8, gh - 4, gz + 12, gx, fy + 2, gz, 22.0},
                        new double[]{gx - 5, fy + 9, gz + 9, gx, fy + 2, gz, 24.0},
                        new double[]{gx - 5, fy + 3, gz + 3, gx + 4, fy + 1.5, gz - 4, 26.0},
                        new double[]{gx + 3, fy + 3, gz + 2, gx + 6, fy + 1.5, gz, 22.0},
                        new double[]{gx, gh + 2, gz + 12, gx, fy + 4, gz, 26.0}), run(() -> {
                    fc.setEnabled(false);
                    mods("Base Finder", "HUD");
                    quiet();
                }), wait(10), walkTo(gx + 0.5, gz + 0.5, false), digDown(14), landed(),
                        walkTo(gx + 3.5, gz - 1.5, false));
                openChest(bp(gx + 3, fy + 1, gz - 4), 22, 44);
                add(lookAt(gx + 6, fy + 2.5, gz, 24, 0.03), wait(8));
            });
            survivalTake("h6-freecam", 1000);
            survivalEnd();
            step(() -> mod(Freecam.class).baseView.set(false));
        }
        if (wants("h7")) {
            rd(6);
            step(() -> beginTime = 12600);
            begin("G", 7.5, 7.5, 100.0F);
            after(2, () -> {
                mods("Base Finder", "Trail Finder", "Sound Detector", "HUD");
                mod(BaseFinder.class).notify.set(false);
                quiet();
                clearActs();
                add(wait(16), lookTo(170.0F, 4.0F, 60, 0.02), wait(6), lookTo(260.0F, 6.0F, 56, 0.02), wait(6),
                        lookTo(350.0F, 3.0F, 50, 0.02), wait(10), run(() -> {
                    ClickGui.showActive();
                    mc.method_1507(new ClickGui());
                }), k -> mc.field_1755 instanceof ClickGui g && g.settled() && k > 8 || k > 150,
                        wait(50), run(() -> mc.method_1507(null)), wait(6));
            });
            survivalTake("h7-tally", 700);
            survivalEnd();
            step(() -> beginTime = 6000);
        }
    }

    // --- underground takes: event log written next to the frames ---
    private static final List<String[]> evs = new ArrayList<>();
    private static class_2338 wTarget;
    private static boolean wArmDig, wDigging, wLandDown, wLandDone, wChestGui;
    private static double wLandX = Double.NaN;
    private static double wLandYaw = Double.NaN;
    private static int wLandDir = 1;
    private static final List<class_2338> wPistons = new ArrayList<>();
    private static boolean[] wPistonExt;
    private static int wFinds, wFlags, wFindsRaised, wFlagsRaised, wViews;
    private static int wLastPistonEv = -99;
    private static int wLastHear = -99;
    private static int wHeard;

    private static void ev(String name) {
        evs.add(new String[]{String.valueOf(Math.max(0, clipI)), name, ""});
    }

    private static void evY(String name, double y) {
        evs.add(new String[]{String.valueOf(Math.max(0, clipI)), name, String.format(Locale.ROOT, "%.2f", y)});
    }

    private static Act evA(String name) { return run(() -> ev(name)); }

    private static double[] plan(String take, String key) {
        JsonArray a = PromoUnder.layout.getAsJsonObject("plan").getAsJsonObject(take).getAsJsonArray(key);
        if (a == null) return null;
        double[] r = new double[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsDouble();
        return r;
    }

    private static double planNum(String take, String key, double def) {
        JsonObject o = PromoUnder.layout.getAsJsonObject("plan").getAsJsonObject(take);
        return o.has(key) ? o.get(key).getAsDouble() : def;
    }

    /** Site-relative point to absolute; a y of -999 means the site's own y. */
    private static double[] abs3(double[] p) {
        return new double[]{ox + p[0], p[1] == -999.0 ? oy : p[1], oz + p[2]};
    }

    private static class_2338 blockAt(double[] p) {
        double[] a = abs3(p);
        return bp((int) Math.floor(a[0]), (int) Math.floor(a[1]), (int) Math.floor(a[2]));
    }

    /** Eased look that sweeps from point a to point b over n steps. */
    private static Act panAct(double[] a0, double[] b0, int n) {
        double[] a = abs3(a0);
        double[] b = abs3(b0);
        return k -> {
            double e = ease(Math.min(1.0, (double) (k + 1) / n));
            class_243 eye = mc.field_1724.method_33571();
            double x = lerp(a[0], b[0], e);
            double y = lerp(a[1], b[1], e);
            double z = lerp(a[2], b[2], e);
            double dx = x - eye.field_1352;
            double dy = y - eye.field_1351;
            double dz = z - eye.field_1350;
            mc.field_1724.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
            mc.field_1724.method_36457((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
            return k + 1 >= n;
        };
    }

    private static Act digDownU(int n) {
        double[] st = new double[3];
        return k -> {
            class_746 p = mc.field_1724;
            class_315 o = mc.field_1690;
            if (k == 0) {
                st[0] = p.method_23318();
                st[1] = Math.floor(p.method_23317()) + 0.5;
                st[2] = Math.floor(p.method_23321()) + 0.5;
            }
            double mx = st[1] - p.method_23317();
            double mz = st[2] - p.method_23321();
            p.method_5814(p.method_23317() + Math.max(-0.04, Math.min(0.04, mx)), p.method_23318(),
                    p.method_23321() + Math.max(-0.04, Math.min(0.04, mz)));
            p.method_36457(90.0F);
            autoTool();
            o.field_1886.method_23481(true);
            if (!(st[0] - p.method_23318() >= n - 0.3) && k <= 2500) return false;
            o.field_1886.method_23481(false);
            return true;
        };
    }

    private static Act digDownTo(double y) {
        Act[] in = new Act[1];
        return k -> {
            if (k == 0) in[0] = digDownU((int) Math.ceil(mc.field_1724.method_23318() - y));
            return in[0].step(k);
        };
    }

    private static Act tunnelU(float yaw, int n) {
        int[] st = new int[6];
        return k -> {
            class_746 p = mc.field_1724;
            class_315 o = mc.field_1690;
            int ddx = (int) Math.round(-Math.sin(Math.toRadians(yaw)));
            int ddz = (int) Math.round(Math.cos(Math.toRadians(yaw)));
            if (k == 0) {
                st[1] = (int) Math.floor(p.method_23317());
                st[2] = (int) Math.floor(p.method_23318() + 0.01);
                st[3] = (int) Math.floor(p.method_23321());
            }
            p.method_36456(p.method_36454() + class_3532.method_15393(yaw - p.method_36454()) * 0.25F);
            o.field_1886.method_23481(true);
            if (st[0] >= n) {
                releaseKeys();
                return true;
            }
            int tx = st[1] + ddx * (st[0] + 1);
            int tz = st[3] + ddz * (st[0] + 1);
            class_2338 head = new class_2338(tx, st[2] + 1, tz);
            class_2338 foot = new class_2338(tx, st[2], tz);
            boolean hs = !mc.field_1687.method_8320(head).method_26220(mc.field_1687, head).method_1110();
            boolean fs = !mc.field_1687.method_8320(foot).method_26220(mc.field_1687, foot).method_1110();
            autoTool();
            st[4]++;
            if (st[4] > 260) {
                st[0]++;
                st[4] = 0;
                return false;
            }
            if (hs) {
                o.field_1894.method_23481(false);
                p.method_36457(p.method_36455() + (0.0F - p.method_36455()) * 0.3F);
            } else if (fs) {
                o.field_1894.method_23481(false);
                p.method_36457(p.method_36455() + (48.0F - p.method_36455()) * 0.3F);
            } else {
                p.method_36457(p.method_36455() + (6.0F - p.method_36455()) * 0.2F);
                double along = ddx != 0 ? Math.abs(p.method_23317() - (tx + 0.5))
                        : Math.abs(p.method_23321() - (tz + 0.5));
                boolean inCell = (int) Math.floor(p.method_23317()) == tx && (int) Math.floor(p.method_23321()) == tz;
                if (inCell && along < 0.35) {
                    o.field_1894.method_23481(false);
                    st[0]++;
                    st[4] = 0;
                } else {
                    o.field_1894.method_23481(true);
                }
            }
            return false;
        };
    }

    /** Per-frame watcher that turns what happens on screen into timed events. */
    private static void uWatch() {
        class_746 p = mc.field_1724;
        if (p == null || mc.field_1687 == null) return;
        if (wArmDig && p.field_6252 && mc.field_1690.field_1886.method_1434()) {
            evY("dig_start", p.method_23318());
            log("uinfo y at dig_start " + String.format(Locale.ROOT, "%.2f", p.method_23318()) + " frame " + clipI);
            wArmDig = false;
            wDigging = true;
        }
        if (mc.field_1690.field_1886.method_1434() && mc.field_1765 instanceof class_3965 b
                && b.method_17783() == class_239.class_240.field_1332) {
            wTarget = b.method_17777().method_10062();
        }
        if (wTarget != null && mc.field_1687.method_8320(wTarget).method_26215()) {
            if (wDigging) ev("block_break");
            wTarget = null;
        }
        if (!wLandDone && wLandDown && p.method_24828() && !mc.field_1690.field_1886.method_1434()
                && (Double.isNaN(wLandYaw) || p.method_36455() < 20.0F
                && Math.abs(class_3532.method_15393(p.method_36454() - (float) wLandYaw)) < 35.0F)) {
            evY("land", p.method_23318());
            log("uinfo y at land " + String.format(Locale.ROOT, "%.2f", p.method_23318()) + " x "
                    + String.format(Locale.ROOT, "%.1f", p.method_23317()) + " frame " + clipI);
            wLandDone = true;
        }
        if (!wLandDone && !Double.isNaN(wLandX) && (p.method_23317() - wLandX) * wLandDir >= 0.0) {
            evY("land", p.method_23318());
            log("uinfo y at land " + String.format(Locale.ROOT, "%.2f", p.method_23318()) + " x "
                    + String.format(Locale.ROOT, "%.1f", p.method_23317()) + " frame " + clipI);
            wLandDone = true;
        }
        if (!wPistons.isEmpty()) {
            boolean any = false;
            for (int i = 0; i < wPistons.size(); i++) {
                class_2680 bs = mc.field_1687.method_8320(wPistons.get(i));
                if (bs.method_26204() instanceof class_2665) {
                    boolean ext = bs.method_11654(class_2665.field_12191);
                    if (wPistonExt[i] != ext) {
                        wPistonExt[i] = ext;
                        any = true;
                    }
                }
            }
            if (any && clipI - wLastPistonEv >= 2) {
                ev("piston");
                wLastPistonEv = clipI;
            }
        }
        SoundDetector sd = mod(SoundDetector.class);
        if (sd.isEnabled()) {
            int f = sd.finds().size();
            int fl = sd.flags().size();
            if (f > wFinds) ev("card_pop");
            if (SoundDetector.findsRaised <= wFindsRaised && SoundDetector.flagsRaised <= wFlagsRaised) {
                if (SoundDetector.heard > wHeard && clipI - wLastHear >= 10) {
                    ev("sd_hear");
                    wLastHear = clipI;
                }
            } else {
                ev("sd_ping");
            }
            wFinds = f;
            wFlags = fl;
            wFindsRaised = SoundDetector.findsRaised;
            wFlagsRaised = SoundDetector.flagsRaised;
            wHeard = SoundDetector.heard;
        }
        BaseFinder bf = mod(BaseFinder.class);
        if (bf.isEnabled()) {
            int v = bf.views().size();
            if (v > 0 && wViews == 0) ev("card_pop");
            wViews = v;
        }
    }

    private static void uReset() {
        evs.clear();
        wTarget = null;
        wArmDig = false;
        wDigging = false;
        wLandDown = false;
        wLandDone = false;
        wLandX = Double.NaN;
        wLandYaw = Double.NaN;
        wChestGui = false;
        wPistons.clear();
        wFinds = 0;
        wFlags = 0;
        wViews = 0;
        wLastPistonEv = -99;
        wLastHear = -99;
        wFindsRaised = SoundDetector.findsRaised;
        wFlagsRaised = SoundDetector.flagsRaised;
        wHeard = SoundDetector.heard;
    }

    /** Writes events.json for the take; "dig_end" is the last block break before "_dig_done". */
    private static void uWriteEvents(String dir) {
        try {
            int doneF = -1;
            for (String[] e : evs) if (e[1].equals("_dig_done")) doneF = Integer.parseInt(e[0]);
            int lastBreak = -1;
            for (String[] e : evs) {
                if (e[1].equals("block_break") && (doneF < 0 || Integer.parseInt(e[0]) <= doneF))
                    lastBreak = Math.max(lastBreak, Integer.parseInt(e[0]));
            }
            List<String[]> out = new ArrayList<>();
            for (String[] e : evs) {
                if (!e[1].equals("_dig_done") && (!e[1].equals("card_pop") || Integer.parseInt(e[0]) > 2)) out.add(e);
            }
            if (lastBreak >= 0) out.add(new String[]{String.valueOf(lastBreak), "dig_end", ""});
            out.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));
            StringBuilder sb = new StringBuilder("{\"fps\": 20, \"frames\": " + (clipI > 0 ? clipI : 0)
                    + ", \"events\": [");
            for (int i = 0; i < out.size(); i++) {
                sb.append(i > 0 ? ", " : "").append("{\"f\": ").append(out.get(i)[0]).append(", \"e\": \"")
                        .append(out.get(i)[1]).append("\"")
                        .append(out.get(i).length > 2 && !out.get(i)[2].isEmpty() ? ", \"y\": " + out.get(i)[2] : "")
                        .append("}");
            }
            sb.append("]}");
            File d = new File(System.getProperty("vantage.shotdir", "."), "../promo-long/_raw/" + dir);
            d.mkdirs();
            Files.writeString(new File(d, "events.json").toPath(), sb.toString());
            log("events " + dir + ": " + sb);
        } catch (Exception e) {
            log("events write failed " + e);
        }
    }

    private static final double[] uTmp = new double[2];
    /** Menu scroll per step (PROMO_SCROLL) and number of steps (PROMO_SCROLL_N). */
    private static final double SCROLL_STEP = Double.parseDouble(System.getenv().getOrDefault("PROMO_SCROLL", "1"));
    private static final int SCROLL_N = Integer.parseInt(System.getenv().getOrDefault("PROMO_SCROLL_N", "20"));
    private static Runnable uHook;
    private static int uFramesLast;

    /** Dig (down or sideways), land, pan over the reveal, then open and close the chest. */
    private static void uBCDE(String id, boolean down) {
        double[] dig = plan(id, "dig");
        float yaw = (float) dig[1];
        if (down) add(k -> true);
        add(down ? digDownTo(dig[0]) : tunnelU(yaw, (int) dig[0]),
            evA("_dig_done"));
        if (down) {
            if (PromoUnder.layout.getAsJsonObject("plan").getAsJsonObject(id).has("landYaw")) {
                float ly = (float) planNum(id, "landYaw", 0);
                add(run(() -> wLandYaw = ly),
                        k -> mc.field_1724.method_24828() && k > 3 || k > 160,
                        lookTo(ly, 4, 16, 0), wait(8));
            } else
            add(k -> mc.field_1724.method_24828() && k > 3 || k > 160, wait(14));
        } else add(wait(16));
        add(evA("reveal_start"), panAct(plan(id, "panA"), plan(id, "panB"), (int) planNum(id, "panFrames", 60)), wait(6));
        double[] ch = plan(id, "chest");
        var cp = blockAt(ch);
        add(lookAt(cp.method_10263() + 0.5, cp.method_10264() + 0.5, cp.method_10260() + 0.5, 22, 0.02),
            wait(4), evA("chest_open"),
            run(() -> mc.field_1690.field_1904.method_23481(true)), wait(2),
            run(() -> mc.field_1690.field_1904.method_23481(false)),
            k -> {
                if (mc.field_1755 != null) { if (!wChestGui) { ev("chest_gui"); wChestGui = true; } return true; }
                return k > 40;
            },
            wait(30),
            run(() -> { if (mc.field_1755 != null) mc.field_1724.method_7346(); }),
            wait(8));
    }

    private static void uTake(String id, String dir, boolean down, String[] mods, Runnable preset, Runnable queueA) {
        rd(7);
        after(0, () -> {
            espBig(false);
            calm(false);
        });
        after(0, () -> {
            double[] b = plan(id, "begin");
            double[] a = abs3(b);
            survivalBeginNow(a[0], a[1], a[2], (float) b[3]);
        });
        survivalSteps();
        after(2, () -> {
            mods(mods);
            preset.run();
            double[] b = plan(id, "begin");
            mc.field_1724.method_36456((float) b[3]);
            mc.field_1724.method_36457((float) b[4]);
            mc.field_1724.field_5982 = (float) b[3];
            mc.field_1724.field_6004 = (float) b[4];
        });
        after(2, () -> {
            clearActs();
            uReset();
            double[] ld = plan(id, "land");
            if (down) {
                wLandDown = false;
            } else {
                wLandX = abs3(new double[]{ld[0], 0.0, 0.0})[0];
                wLandDir = ld[1] >= 0.0 ? 1 : -1;
            }
            wArmDig = true;
            uHook = () -> {
                uWatch();
                if (down && !wLandDown && evs.stream().anyMatch(e -> e[1].equals("_dig_done"))) wLandDown = true;
            };
            survHook = uHook;
            queueA.run();
            uBCDE(id, down);
        });
        survivalTake(dir, 2600);
        after(1, () -> {
            uWriteEvents(dir);
            survHook = null;
        });
        survivalEnd();
    }

    private static void uLog(String tag) {
        try {
            BaseFinder bf = mod(BaseFinder.class);
            if (bf.isEnabled()) {
                for (BaseFinder.View v : bf.views()) {
                    StringBuilder r = new StringBuilder();
                    for (BaseFinder.Reason x : v.reasons())
                        r.append(x.text()).append(" (+").append(x.points()).append(") x").append(x.count()).append("; ");
                    log("uinfo " + tag + " BF " + v.label() + " " + v.pct() + "% dist " + v.dist() + " dir " + v.dir()
                            + " " + v.yRange() + " type " + v.type() + " at " + v.x() + " " + v.y() + " " + v.z()
                            + " reasons: " + r + " foot: " + v.foot() + " conf: " + v.conf());
                }
            }
            SoundDetector sd = mod(SoundDetector.class);
            for (SoundDetector.Cluster c : sd.finds()) {
                log("uinfo " + tag + " SD find '" + c.title + "' score "
                        + String.format(Locale.ROOT, "%.1f", c.score) + " reasons " + c.reasons());
            }
            log("uinfo " + tag + " SD info=" + sd.info() + " debug=" + sd.debug());
            log("uinfo " + tag + " StashFinder info=" + mod(StashFinder.class).info());
            log("uinfo " + tag + " StorageESP info=" + mod(StorageEsp.class).info());
        } catch (Throwable t) {
            log("uinfo failed " + t);
        }
    }

    private static void calm(boolean on) {
        calm(on, true);
    }

    /** Turns off Base Finder's parts (except Fullbright and the kept ones) while on;
     *  restores their defaults while off. */
    private static void calm(boolean on, boolean columns, String... keep) {
        BaseFinder bf = mod(BaseFinder.class);
        Set<String> k = new HashSet<>(Arrays.asList(keep));
        k.add("Fullbright");
        for (dev.vantage.core.Module.Part p : bf.parts) {
            if (!k.contains(p.module().name)) p.toggle().set(on ? false : p.toggle().defaultValue().booleanValue());
        }
        bf.columns.set(on && columns ? true : bf.columns.defaultValue().booleanValue());
    }

    private static void fullbright() {
        mod(Fullbright.class).gamma.set(mod(Fullbright.class).gamma.defaultValue());
    }

    /** Thicker, more visible ESP for the takes; false restores the defaults. */
    private static void espBig(boolean big) {
        EspStyle es = mod(EspStyle.class);
        es.lines.set(big ? 1.7 : es.lines.defaultValue().doubleValue());
        es.fillOpacity.set(big ? 1.8 : es.fillOpacity.defaultValue().doubleValue());
        es.fade.set(!big);
        es.labelSize.set(big ? 1.6 : es.labelSize.defaultValue().doubleValue());
        es.shrink.set(!big);
        StorageEsp se = mod(StorageEsp.class);
        se.mode.set(se.mode.defaultValue());
        se.fillAlpha.set(se.fillAlpha.defaultValue());
        se.width.set(big ? 4.0 : se.width.defaultValue().doubleValue());
    }

    /** Highest score among the Sound Detector's clusters. */
    private static double sdScore() {
        try {
            SoundDetector sd = mod(SoundDetector.class);
            Field f = sd.getClass().getDeclaredField("clusters");
            f.setAccessible(true);
            double best = 0.0;
            for (SoundDetector.Cluster c : (Collection<SoundDetector.Cluster>) ((Map) f.get(sd)).values())
                best = Math.max(best, c.score);
            return best;
        } catch (Throwable t) {
            return 0.0;
        }
    }

    private static void underBf() {
        if (!wants("ubf")) return;
        rd(7);
        after(2, () -> {
            only("Base Finder");
            mod(BaseFinder.class).notify.set(false);
            quiet();
            mod(BaseFinder.class).setEnabled(false);
            cmd("gamemode creative @p");
        });
        for (String k : new String[]{"iron", "cactus", "tree", "honey", "storage"}) {
            after(2, () -> {
                int[] o = PromoUnder.ORIGIN.get(k);
                int[] sz = PromoUnder.SIZE.get(k);
                mod(BaseFinder.class).setEnabled(false);
                cmd("tp @p " + (o[0] + sz[0] / 2) + " " + (oy + 3) + " " + (o[2] + sz[2] / 2) + " 0 20");
            });
            frames(120);
            after(2, () -> mod(BaseFinder.class).setEnabled(true));
            until(() -> mod(BaseFinder.class).pending() == 0);
            frames(160);
            after(2, () -> {
                log("ubf spot above " + k);
                uLog("ubf-" + k);
            });
        }
    }

    private static void uRestore() {
        espBig(false);
        calm(false);
        Freecam fc = mod(Freecam.class);
        fc.setEnabled(false);
        fc.baseView.set(fc.baseView.defaultValue());
        HudModule h = mod(HudModule.class);
        h.uiSize.set(h.uiSize.defaultValue());
        h.coords.set(h.coords.defaultValue());
        h.otherDim.set(h.otherDim.defaultValue());
        BaseFinder bf = mod(BaseFinder.class);
        bf.notify.set(bf.notify.defaultValue());
        StashFinder sf = mod(StashFinder.class);
        sf.notify.set(sf.notify.defaultValue());
        Fullbright fb = mod(Fullbright.class);
        fb.gamma.set(fb.gamma.defaultValue());
        log("uRestore done");
    }

    private static void underTakes() {
        if (!uOnly() || wants("upv") || wants("ubf")) return;
        if (wants("u1") || wants("u2") || wants("u6")) {
            after(0, () -> {
                StashFinder sf = mod(StashFinder.class);
                sf.notify.set(false);
            });
        }
        if (wants("u1")) {
            uPre("u1", new String[]{"Base Finder", "Fullbright", "HUD"});
            step(() -> {
                mod(BaseFinder.class).notify.set(false);
                quiet();
                calm(true);
            });
            long[] t0 = {0L};
            int[] stable = {0};
            // wait until the views have been stable for a while (or give up after 4 minutes)
            until(() -> {
                if (t0[0] == 0L) t0[0] = System.currentTimeMillis();
                BaseFinder bf = mod(BaseFinder.class);
                if (bf.pending() == 0 && !bf.views().isEmpty()) stable[0]++;
                else stable[0] = 0;
                if (ticks % 100 == 0)
                    log("u1 pre-roll bf views " + bf.views().size() + " pending " + bf.pending() + " stable " + stable[0]);
                return stable[0] > 140 || System.currentTimeMillis() - t0[0] > 240000L;
            });
            step(() -> {
                BaseFinder.View best = best();
                if (best != null) {
                    log("u1 aim at " + best.label() + " " + best.pct() + "% at " + best.x() + " " + best.y() + " "
                            + best.z());
                    look(best.x() + 0.5, best.y(), best.z() + 0.5);
                }
                uLog("u1-pre");
            });
            uTakeBody("u1", "u1-basefinder", true, () -> {}, () -> {
                double[] sh = plan("u1", "shaft");
                double[] shx = abs3(new double[]{sh[0], 0.0, sh[1]});
                add(wait(10), run(() -> uLog("u1-A-start")), evA("card_pop"), evA("overlay_start"), wait(60),
                        run(() -> uLog("u1-A-end")), evA("overlay_end"),
                        walkTo(Math.floor(shx[0]) + 0.5, Math.floor(shx[2]) + 0.5, false), wait(4), k -> {
                    if (k == 0) uTmp[0] = mc.field_1724.method_36454();
                    mc.field_1724.method_36457(mc.field_1724.method_36455()
                            + (90.0F - mc.field_1724.method_36455()) * 0.3F);
                    return k > 14 || mc.field_1724.method_36455() > 86.0F;
                });
            });
        }
        if (wants("u3")) {
            uPre("u3", new String[]{"Sound Detector", "Fullbright", "HUD"});
            step(PromoTest::fullbright);
            long[] t0 = {0L};
            until(() -> {
                if (t0[0] == 0L) {
                    t0[0] = System.currentTimeMillis();
                    PromoUnder.driveOn = true;
                }
                if (ticks % 100 == 0)
                    log("u3 pre-roll sd score " + sdScore() + " finds " + mod(SoundDetector.class).finds().size());
                return sdScore() >= mod(SoundDetector.class).threshold() * 0.7
                        || System.currentTimeMillis() - t0[0] > 150000L;
            });
            uTakeBody("u3", "u3-sound", false, () -> {
                for (int[] q : PromoUnder.driveCells("pistons")) wPistons.add(new class_2338(q[0], q[1], q[2]));
                wPistonExt = new boolean[wPistons.size()];
            }, () -> add(k -> !mod(SoundDetector.class).finds().isEmpty() || k > 1800, wait(8),
                    run(() -> uLog("u3-A")), evA("overlay_start"), wait(60), run(() -> uLog("u3-A-end")),
                    evA("overlay_end")));
            after(2, () -> PromoUnder.driveOn = false);
        }
        if (wants("u3i")) {
            uPre("u3i", new String[]{"Sound Detector", "Fullbright", "HUD"});
            step(PromoTest::fullbright);
            long[] t0 = {0L};
            until(() -> {
                if (t0[0] == 0L) t0[0] = System.currentTimeMillis();
                if (ticks % 100 == 0)
                    log("u3i pre-roll sd score " + sdScore() + " finds " + mod(SoundDetector.class).finds().size()
                            + " " + mod(SoundDetector.class).debug());
                return sdScore() >= mod(SoundDetector.class).threshold() * 0.7
                        || System.currentTimeMillis() - t0[0] > 150000L;
            });
            uTakeBody("u3i", "u3i-sound-iron-silent", false, () -> {},
                    () -> add(k -> !mod(SoundDetector.class).finds().isEmpty() || k > 1800, wait(8),
                    run(() -> uLog("u3i-A")), evA("overlay_start"), wait(60), run(() -> uLog("u3i-A-end")),
                    evA("overlay_end")));
        }
        if (wants("u4")) {
            uTake("u4", "u4-freecam", false, new String[]{"Freecam", "Fullbright", "HUD"}, () -> {
                mod(Freecam.class).setEnabled(false);
                mods("Fullbright", "HUD");
                fullbright();
            }, () -> {
                Freecam fc = mod(Freecam.class);
                JsonArray fly = PromoUnder.layout.getAsJsonObject("plan").getAsJsonObject("u4").getAsJsonArray("fly");
                double[][] pts = new double[fly.size()][];
                for (int i = 0; i < pts.length; i++) {
                    JsonArray a = fly.get(i).getAsJsonArray();
                    double[] p = new double[7];
                    for (int j = 0; j < 7; j++) p[j] = a.get(j).getAsDouble();
                    double[] p0 = abs3(new double[]{p[0], p[1], p[2]});
                    double[] p1 = abs3(new double[]{p[3], p[4], p[5]});
                    pts[i] = new double[]{p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p[6]};
                }
                add(wait(10), evA("overlay_start"), evA("freecam_on"), run(() -> {
                    mods("Freecam", "Fullbright", "HUD");
                    fc.baseView.set(true);
                    class_243 e = mc.field_1724.method_33571();
                    fc.place(e.field_1352 - 1.5, e.field_1351 + 0.4, e.field_1350, mc.field_1724.method_36454(), 0.0F);
                }), wait(4), freecamFly(pts), evA("freecam_off"), run(() -> {
                    fc.setEnabled(false);
                    mods("Fullbright", "HUD");
                }), evA("overlay_end"), wait(8));
            });
        }
        if (wants("u2")) {
            uTake("u2", "u2-storageesp", true, new String[]{"Storage ESP", "Fullbright", "HUD"}, () -> {
                fullbright();
                espBig(true);
            }, () -> add(wait(14), run(() -> uLog("u2-A")), evA("overlay_start"), wait(60), evA("overlay_end")));
        }
        if (wants("u6")) {
            rd(7);
            after(0, () -> {
                espBig(false);
                calm(false);
            });
            after(0, () -> {
                double[] b = plan("u6", "begin");
                double[] a = abs3(b);
                survivalBeginNow(a[0], a[1], a[2], (float) b[3]);
            });
            survivalSteps();
            after(2, () -> {
                calm(true, false, "Storage ESP", "Stash Finder");
                mods("Base Finder", "Storage ESP", "Sound Detector", "Stash Finder", "Fullbright", "HUD");
                mod(BaseFinder.class).notify.set(false);
                quiet();
                fullbright();
                espBig(true);
                double[] b = plan("u6", "begin");
                mc.field_1724.method_36456((float) b[3]);
                mc.field_1724.method_36457((float) b[4]);
                mc.field_1724.field_5982 = (float) b[3];
                mc.field_1724.field_6004 = (float) b[4];
                clearActs();
                uReset();
                Freecam fc = mod(Freecam.class);
                add(wait(30), evA("turn_start"), lookTo(90.0F, 4.0F, 110, 0.0), evA("turn_end"), wait(40),
                        run(() -> {
                    mods("Base Finder", "Storage ESP", "Sound Detector", "Stash Finder", "Freecam", "Fullbright",
                            "HUD");
                    mod(BaseFinder.class).notify.set(false);
                    quiet();
                    mod(HudModule.class).uiSize.set(1.0);
                    class_243 e = mc.field_1724.method_33571();
                    fc.place(e.field_1352, e.field_1351, e.field_1350, mc.field_1724.method_36454(),
                            mc.field_1724.method_36455());
                }), wait(6), evA("menu_open"), run(() -> {
                    ClickGui.showActive();
                    mc.method_1507(new ClickGui());
                }), k -> mc.field_1755 instanceof ClickGui g && g.settled() && k > 8 || k > 150,
                        wait(55), evA("menu_page"), run(() -> {
                    ClickGui.expand(mod(BaseFinder.class));
                    mc.method_1507(new ClickGui());
                }), k -> mc.field_1755 instanceof ClickGui g && g.settled() && k > 8 || k > 150,
                        wait(55), evA("menu_scroll"), k -> {
                    if (mc.field_1755 instanceof ClickGui g) g.method_25401(900.0, 520.0, 0.0, -SCROLL_STEP);
                    return k >= SCROLL_N;
                }, wait(60), run(() -> mc.method_1507(null)), wait(6));
            });
            survivalTake("u6-menu", 900);
            after(1, () -> uWriteEvents("u6-menu"));
            survivalEnd();
        }
        if (wants("u5")) {
            uPre("u5", new String[]{"Fullbright", "HUD"});
            step(PromoTest::fullbright);
            step(() -> espBig(true));
            uTakeBody("u5", "u5-stash", false, () -> {}, () -> add(wait(6), run(() -> {
                mods("Stash Finder", "Fullbright", "HUD");
                mod(StashFinder.class).notify.set(true);
            }), k -> {
                StashFinder sf = mod(StashFinder.class);
                return sf.info() != null && !sf.info().isEmpty() && !"0".equals(sf.info()) || k > 900;
            }, evA("card_pop"), wait(14), run(() -> uLog("u5-A")), evA("overlay_start"), wait(60),
                    run(() -> uLog("u5-A-end")), evA("overlay_end")));
        }
        after(2, PromoTest::uRestore);
    }

    /** Survival start at the take's planned pose with the given modules. */
    private static void uPre(String id, String[] mods) {
        rd(7);
        after(0, () -> {
            espBig(false);
            calm(false);
        });
        after(0, () -> {
            double[] b = plan(id, "begin");
            double[] a = abs3(b);
            survivalBeginNow(a[0], a[1], a[2], (float) b[3]);
        });
        survivalSteps();
        after(2, () -> {
            mods(mods);
            double[] b = plan(id, "begin");
            mc.field_1724.method_36456((float) b[3]);
            mc.field_1724.method_36457((float) b[4]);
            mc.field_1724.field_5982 = (float) b[3];
            mc.field_1724.field_6004 = (float) b[4];
        });
    }

    private static void uTakeBody(String id, String dir, boolean down,
                                  Runnable preset, Runnable queueA) {
        after(2, () -> {
            clearActs();
            uReset();
            preset.run();
            double[] ld = plan(id, "land");
            if (!down) { wLandX = abs3(new double[]{ld[0], 0, 0})[0]; wLandDir = ld[1] >= 0 ? 1 : -1; }
            wArmDig = true;
            survHook = () -> { uWatch(); if (down && !wLandDown && evs.stream().anyMatch(e -> e[1].equals("_dig_done"))) wLandDown = true; };
            queueA.run();
            uBCDE(id, down);
        });
        survivalTake(dir, 2600);
        after(1, () -> { uWriteEvents(dir); survHook = null; });
        survivalEnd();
    }
}
