package dev.vantage;

import dev.vantage.core.Callouts;
import dev.vantage.core.Chat;
import dev.vantage.core.ChunkTracker;
import dev.vantage.core.Config;
import dev.vantage.core.CoreCommands;
import dev.vantage.core.CoreTaps;
import dev.vantage.core.FakeOres;
import dev.vantage.core.HiddenStorage;
import dev.vantage.core.Hud;
import dev.vantage.core.Keys;
import dev.vantage.core.LeakLog;
import dev.vantage.core.LeakProbe;
import dev.vantage.core.Modules;
import dev.vantage.core.Panic;
import dev.vantage.core.Perf;
import dev.vantage.core.Presence;
import dev.vantage.core.ScanBudget;
import dev.vantage.core.ScanMemory;
import dev.vantage.core.Terms;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;
import dev.vantage.core.Updater;
import dev.vantage.core.Vantage;
import dev.vantage.core.Welcome;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.command.Commands;
import dev.vantage.core.event.BlockUpdateEvent;
import dev.vantage.core.event.ChunkDataEvent;
import dev.vantage.core.event.ChunkLoadEvent;
import dev.vantage.core.event.ChunkUnloadEvent;
import dev.vantage.core.event.RenderHudEvent;
import dev.vantage.core.event.RenderWorldEvent;
import dev.vantage.core.event.SectionBurstEvent;
import dev.vantage.core.hooks.OptionalHooks;
import dev.vantage.core.log.Log;
import dev.vantage.core.notify.Notify;
import dev.vantage.core.store.Stores;
import dev.vantage.gui.UpdateScreen;
import dev.vantage.gui.WelcomeScreen;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.Relog;
import dev.vantage.module.cosmetic.PayPop;
import dev.vantage.module.donut.ProfitTracker;
import dev.vantage.module.donut.ShardWatch;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;

import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2637;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4076;
import net.minecraft.class_442;
import net.minecraft.class_9779;

public class VantageClient implements ClientModInitializer {
    private static class_1937 lastLevel;
    private static boolean sayConfigProblems, drawErrorLogged;
    private static boolean missingHooksSaid, lateHooksSaid;
    private static int sinceLevel;
    // Test hooks drawn on the HUD: one taken on the next frame, one every frame.
    static volatile Consumer<class_332> testOnce;
    static volatile Consumer<class_332> testEach;

    /**
     * After 10 seconds in a world, hooks that were never invoked are taken as
     * not running.
     */
    private static void sayLateHooks() {
        if (lateHooksSaid) return;
        lateHooksSaid = true;
        var silent = OptionalHooks.lateMissing();
        if (OptionalHooks.lateCount() > 0)
            Vantage.LOG.info("Hooks judged by whether they run: {}, silent after 10 seconds in a world: {}",
                OptionalHooks.lateCount(), silent.size());
        if (silent.isEmpty()) return;
        for (var h : silent)
            Vantage.LOG.warn("A hook has not run 10 seconds into a world and is taken as inactive: {}", h);
        Chat.info("This Sodium version changed something the client hooks into (" + String.join(", ", silent)
            + "), so Xray or the cave view may not draw correctly. Details are in the log.");
    }

    // Opt-in hooks that could not be found are otherwise quiet, so they are
    // named in chat once.
    private static void sayMissingHooks() {
        var missing = OptionalHooks.missing();
        if (missingHooksSaid || missing.isEmpty()) return;
        missingHooksSaid = true;
        // Name the affected modules so the user knows what to expect
        // before reading the log.
        boolean sodium = missing.stream().anyMatch(m -> m.startsWith("Sodium"));
        boolean voxy = missing.stream().anyMatch(m -> m.startsWith("Voxy"));
        if (sodium)
            Chat.info("This Sodium version changed something Xray hooks into, so Xray may not hide blocks correctly. Details are in the log.");
        if (voxy)
            Chat.info("This Voxy version changed something the client hooks into, so distant terrain may be drawn where it should be hidden. Details are in the log.");
    }

    @Override
    public void onInitializeClient() {
        Terms.init();             // consent state
        CoreCommands.register();
        Modules.init();
        CoreTaps.init();
        Chunks.init();
        FakeOres.init();
        Config.load();
        ShotTest.register();
        KittyShot.register();
        UiTest.register();
        MenuShot.register();
        VideoShot.register();
        PerfShot.register();
        SeedTest.register();
        PromoTest.register();
        SoundTest.register();
        ProdTest.register();
        AntiTest.register();
        Relog.register();

        ClientTickEvents.END_CLIENT_TICK.register(VantageClient::tick);
        Presence.init();
        // Updates are opt-in: the check only runs when the user has it enabled.
        var guiTab = Modules.get(ClickGuiModule.class);
        if (guiTab != null && guiTab.updates.on()) Updater.check();
        ClientChunkEvents.CHUNK_LOAD.register((w, chunk) -> ChunkLoadEvent.fire(chunk));
        // Drop hidden-chunk contents with the chunk and announce the unload
        // the same tick.
        ClientChunkEvents.CHUNK_UNLOAD.register((w, chunk) -> {
            HiddenStorage.unload(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
            ChunkUnloadEvent.fire(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        });
        WorldRenderEvents.END_MAIN.register(VantageClient::render3d);
        // Runs our commands before the text reaches the server; everything
        // else still chats normally.
        ClientSendMessageEvents.ALLOW_CHAT.register(VantageClient::chatCommand);
        ClientSendMessageEvents.COMMAND.register(command -> {
            var s = Modules.get(ShardWatch.class);
            if (s != null && s.on()) s.onCommand(command);
        });
        // One place for incoming game text.
        ClientReceiveMessageEvents.GAME.register((msg, overlay) -> {
            var pt = Modules.get(ProfitTracker.class);
            if (pt != null && pt.on()) pt.onMessage(msg.getString(), overlay);
            var pp = Modules.get(PayPop.class);
            if (pp != null && pp.on()) pp.onMessage(msg.getString(), overlay);
        });
        HudElementRegistry.addLast(class_2960.method_60655("vantage", "hud"),
            VantageClient::render2d);
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            {
                // Force base-find's ledger write on exit.
                try {
                    var bfm = Modules.get(dev.vantage.module.finder.BaseFinder.class);
                    if (bfm != null) bfm.flushOnExit();
                } catch (Throwable t) {
                    Vantage.LOG.warn("ledger not flushed on exit", t);
                }
            }
            Config.save();
            // The leak stream is flushed here too, so no record is lost on exit.
            LeakLog.flush();
            ScanMemory.save();
            Log.writeRepeatCounts();
            Stores.flush();
        });
    }

    /**
     * The single chat hook. Returns false when the message was one of ours,
     * which keeps it off the wire.
     */
    public static boolean chatCommand(String msg) {
        return !Commands.main().run(msg);
    }

    private static void tick(class_310 mc) {
        // Lets the updater know the title screen has been reached.
        if (mc.field_1755 instanceof class_442) dev.vantage.core.Updater.reachedTitle();
        // Asked after the title screen has been reached, so the dialog cannot
        // land while the user is still watching the game load.
        if (mc.field_1755 instanceof class_442 && dev.vantage.core.Updater.pending() != null
            && !dev.vantage.core.Updater.asked()) {
            dev.vantage.core.Updater.markAsked();
            mc.method_1507(new UpdateScreen(mc.field_1755));
        }
        // Presence consent is asked apart from the terms below, and not while
        // the vantage.ui property is set.
        if (System.getProperty("vantage.ui") == null) dev.vantage.core.PresenceConsent.askOnTitle(mc.field_1755, mc::method_1507);
        Terms.askOnTitle(mc.field_1755, mc::method_1507);   // asked on the title screen
        // Stop everything until the terms are answered.
        if (Terms.off()) return;

        dev.vantage.module.render.NoRender.syncVoxyFog();

        // The update prompt comes first: one modal at a time, so a pending or
        // still-unasked update holds the welcome back.
        if (mc.field_1755 instanceof class_442 && Welcome.due()
            && (dev.vantage.core.Updater.pending() == null || dev.vantage.core.Updater.asked()))
            mc.method_1507(new WelcomeScreen(mc.field_1755));

        if (mc.field_1687 != lastLevel) {
            // Drop the previous world's carried-over hidden contents first.
            // `lastLevel` still names the left world here.
            var before = lastLevel;  // the world being LEFT
            lastLevel = mc.field_1687;
            HiddenStorage.clear();
            dev.vantage.render.R3.forgetWorld();
            // Leak hits from the past session are not relevant in the next world.
            LeakLog.clear();
            ScanMemory.save();

            if (mc.field_1687 == null) Notify.worldLeft();
            if (mc.field_1687 == null) {
                ChunkTracker.clearAll();
                // None of the previous world's fake ores may carry into the next.
                FakeOres.reset();
                Stores.flush();
            }
            if (mc.field_1687 != null) {
                // Delay problems' chat feedback until the player exists.
                sayConfigProblems = true;
            }
            // Transition listeners run here, on the tick the join or
            // disconnect is observed.
            dev.vantage.core.event.WorldEvents.fire(before != null, mc.field_1687 != null, mc.field_1687);
            sinceLevel = 0;
        }
        // Late hooks are judged 10 seconds (200 ticks) into a world.
        if (mc.field_1687 != null && sinceLevel == 200 && mc.field_1724 != null)
            sayLateHooks();
        if (mc.field_1687 != null && ++sinceLevel == 60) {
            try { dev.vantage.core.SeedCheck.onWorld(); }
            catch (Throwable t) { dev.vantage.core.Vantage.LOG.error("seed check", t); }
        }
        Keys.tick(mc);
        // Periodic flush every 40 game ticks.
        if (mc.field_1687 != null && mc.field_1687.method_75260() % 40 == 0) LeakLog.flush();
        ScanMemory.tick();
        LeakProbe.tick();
        ScanBudget.newTick();
        if (sayConfigProblems && mc.field_1724 != null) {
            sayConfigProblems = false;
            Config.showProblems();
            sayMissingHooks();
        }

        // One event for every in-world module; each gates on its own flag.
        if (mc.field_1687 != null && mc.field_1724 != null) {
            dev.vantage.core.event.TickEvent.fire();
        }

        // These advance whether or not any module is enabled.
        Config.tick();
        Notify.tick();
        Stores.tick();
        // Pending notices go to chat once the player exists.
        if (mc.field_1724 != null && dev.vantage.core.Notices.hasUnshown())
            dev.vantage.core.Notices.show();
    }

    private static void render3d(WorldRenderContext ctx) {
        if (Terms.off()) return;
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        var r3 = new R3(mc.field_1773.method_19418(), mc.method_61966().method_60637(true), EspStyle.snapshot());
        RenderWorldEvent.fire(r3);
        // Forced cosmetics are skipped while panic is active.
        try { if (!Panic.active()) dev.vantage.module.cosmetic.Kitty.render(r3); }
        catch (Throwable t) {
            if (!drawErrorLogged) {
                drawErrorLogged = true;
                dev.vantage.core.Vantage.LOG.error(
                    "The forced cosmetics could not be drawn (logged once)", t);
            }   // the rest of this frame's overlays still need to run
        }
        long t0 = System.nanoTime();
        // A fault here must not skip the rest of this frame's overlays.
        try {
            // One flush: every overlay registered its geometry into r3 above,
            // and it all replays now, together.
            if (!r3.empty()) r3.flush(ctx.matrices(), ctx.consumers());
        }
        catch (Throwable t) {
            if (!drawErrorLogged) {
                drawErrorLogged = true;
                dev.vantage.core.Vantage.LOG.error(
                    "The world overlays could not be drawn (logged once)", t);
            }
        }
        Perf.add("R3 flush", System.nanoTime() - t0);
    }

    /**
     * Counts every frame the Minecraft view drew, whether or not any HUD
     * work ran.
     */
    static volatile long frames;

    /** Counts a frame that the HUD callback did not see. */
    public static void screenFrame() { frames++; }

    // A failure mid-draw must not stop the rest of the overlay from drawing;
    // it is logged at most once every 10 seconds.
    private static long lateFaultAt;

    private static void lateFault(String what, Throwable t) {
        long now = System.currentTimeMillis();
        if (now - lateFaultAt < 10_000) return;
        lateFaultAt = now;
        Vantage.LOG.warn("{} failed while drawing, scale stack closed", what, t);
    }

    private static void render2d(class_332 g, class_9779 delta) {
        frames++;
        if (Terms.off()) return;
        var mc = class_310.method_1551();
        if (mc.field_1690.field_1842) return;
        // Only while a player exists.
        if (mc.field_1724 == null) return;
        Hud.reset();
        var once = testOnce;
        if (once != null) { testOnce = null; once.accept(g); }
        var each = testEach;
        if (each != null) each.accept(g);
        RenderHudEvent.fire(g, delta);
        // Last in the frame, over everything that draws. Each pass unwinds
        // the UI stack back to this mark, even when it fails.
        int mark = Ui.depth();
        long tc = System.nanoTime();
        try { Callouts.flush(g); }
        catch (Throwable t) { lateFault("Callouts", t); }
        finally { Ui.unwind(g, mark); }
        Perf.add("Callouts", System.nanoTime() - tc);
        long t0 = System.nanoTime();
        try { Toasts.render(g); }
        catch (Throwable t) { lateFault("Toasts", t); }
        finally { Ui.unwind(g, mark); }
        Perf.add("Toasts", System.nanoTime() - t0);
        Perf.frame();
    }

    /**
     * Only the two path modules read observed chunks, so the per-block
     * bookkeeping runs only while one of them is enabled.
     */
    private static boolean trackChunks() {
        return Modules.get(dev.vantage.module.finder.NewChunks.class).on()
            || Modules.get(dev.vantage.module.finder.TrailFinder.class).on();
    }

    public static void blockUpdate(class_2338 pos, class_2680 state) {
        // Stop event producers too, not just renderers, while the terms are off.
        if (Terms.off()) return;
        HiddenStorage.onBlock(pos, state);
        if (trackChunks()) ChunkTracker.onBlock(pos, state);
        BlockUpdateEvent.fire(pos, state);
    }

    // Section packets with more changes than this are handled as a burst.
    public static final int BURST = 64;

    /** Game time each chunk column last burst, so a column is re-announced at most once a tick. */
    private static final java.util.Map<Long, Long> burstChunkSeen = new java.util.HashMap<>();

    public static void sectionUpdate(class_2637 packet) {
        if (Terms.off()) return;
        // Count the changes and keep the first one.
        int[] n = {0};
        class_2338[] first = {null};
        class_2680[] firstState = {null};
        packet.method_30621((pos, st) -> { if (n[0]++ == 0) { first[0] = pos.method_10062(); firstState[0] = st; } });
        if (n[0] <= BURST) {
            packet.method_30621((pos, st) -> blockUpdate(pos.method_10062(), st));
            return;
        }
        long t0 = System.nanoTime();
        // No per-block HiddenStorage overlay: a burst is handed over whole.
        HiddenStorage.onBurst(packet);
        if (trackChunks()) packet.method_30621(ChunkTracker::onBlock);
        var sp = class_4076.method_18682(first[0]);
        SectionBurstEvent.fire(sp, n[0], first[0], firstState[0]);
        // A burst also re-announces its column as chunk data, at most once
        // per column per tick.
        var mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            long key = class_1923.method_8331(sp.method_18674(), sp.method_18687());
            long now = mc.field_1687.method_75260();
            var last = burstChunkSeen.put(key, now);
            if (burstChunkSeen.size() > 4096) burstChunkSeen.clear();
            if (last == null || last != now) {
                var built = mc.field_1687.method_2935().method_2857(sp.method_18674(), sp.method_18687(),
                    class_2806.field_12803, false);
                if (built instanceof class_2818 c) ChunkDataEvent.fire(c);
            }
        }
        Perf.add("block burst", System.nanoTime() - t0);
    }

    public static void chunkData(class_2818 chunk) {
        if (Terms.off()) return;
        if (trackChunks()) ChunkTracker.onChunkData(chunk);
        ChunkDataEvent.fire(chunk);
    }
}
