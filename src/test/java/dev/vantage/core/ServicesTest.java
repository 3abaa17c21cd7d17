/*
 * Exercises the services beneath the modules in a started host: the settings page, queued server
 * commands, off-thread chunk scans, the event bus, world drawing, hidden storage, fake-ore
 * detection, seed checking, optional mixin hooks and command listeners. Most tests act through
 * chat commands or packets fed with Main.send, then advance the client with Main.ticks, because
 * results are delivered on ticks. The chat helper captures the lines added during an action, and
 * await polls while ticking. Each test puts back the module states, blocks and static fields it
 * changed, so the shared host stays as it began.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.VantageClient;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.command.ServerCommands;
import dev.vantage.core.event.BlockUpdateEvent;
import dev.vantage.core.event.Events;
import dev.vantage.core.event.RenderWorldEvent;
import dev.vantage.mixin.MixinPlugin;
import dev.vantage.module.donut.ShardWatch;
import dev.vantage.module.finder.Waypoints;
import dev.vantage.module.render.EspStyle;
import dev.vantage.module.render.Search;
import dev.vantage.module.render.StorageEsp;
import dev.vantage.render.R3;
import dev.vantage.render.RenderStyle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2591;
import net.minecraft.class_2622;
import net.minecraft.class_2626;
import net.minecraft.class_2672;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_4543;
import net.minecraft.class_6603;
import net.minecraft.class_6606;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/** The services under the modules, started as the program starts them. */
class ServicesTest {
    /**
     * The owner handed to events, chunk jobs and server commands, which each take one for the work
     * they run.
     */
    private static final Events.Owner ME = new Events.Owner() {
        public String ownerName() { return "services test"; }
        public int ownerRank() { return 0; }
    };

    /** The chat lines the mod adds while {@code action} runs. */
    private static List<String> chat(class_310 mc, Runnable action) {
        // Works by index: it takes the lines from the old size to the new one as those the action
        // added.
        var lines = mc.field_1705.method_1743().lines();
        int before = lines.size();
        action.run();
        List<String> out = new ArrayList<>();
        for (int i = before; i < lines.size(); i++) out.add(lines.get(i).getString());
        return out;
    }

    /**
     * Unlike PresenceTest's version, this one ticks once per pass, up to 100 passes 20 ms apart,
     * so deliveries that wait for a tick can arrive.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Main.ticks(1);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void theSettingsPageShowsWhatThisBuildCanBeVerifiedAgainst() {
        class_310 mc = Host.start();
        var gui = Modules.get(dev.vantage.module.client.ClickGuiModule.class);
        boolean animations = gui.animations.on();
        gui.animations.set(false); // the page follows the wheel at once, not eased over the frames
        Host.say(":key RIGHT_SHIFT");
        try {
            Host.click("Settings");
            List<String> page = Host.screenText();
            // Scrolls up to 80 times until the row shows, then fails with the page text if it
            // never appears.
            for (int i = 0; i < 80 && !page.contains("Verify this build (beta)"); i++) {
                mc.field_1755.method_25401(2, 2, 0, -1); // the wheel, away from any slider
                page = Host.screenText();
            }
            int at = page.indexOf("Verify this build (beta)");
            assertTrue(at >= 0, page.toString());
            // the tests run from the class folders: a dev run has no jar to hash
            assertTrue(page.subList(at, page.size()).contains("dev run, no jar to check"), page.toString());
        } finally {
            mc.method_1507(null);
            gui.animations.set(animations);
        }
    }

    @Test
    void serverCommandsGoOutAQuarterSecondApart() throws Exception {
        class_310 mc = Host.start();
        class_2338 a = new class_2338(1, -60, 14), b = new class_2338(2, -60, 14);
        ServerCommands.clear(); // nothing left waiting by others
        // Waits out one gap, so a command sent by earlier code cannot hold back the first send
        // here.
        Thread.sleep(ServerCommands.MIN_GAP_MS);
        try {
            // One command with a slash and one without: both are accepted.
            assertTrue(ServerCommands.send(ME, "/setblock 1 -60 14 stone"));
            assertTrue(ServerCommands.send(ME, "setblock 2 -60 14 stone"));
            long sent = System.currentTimeMillis();
            assertTrue(mc.field_1687.method_8320(a).method_27852(class_2246.field_10340)); // the first at once
            assertFalse(mc.field_1687.method_8320(b).method_27852(class_2246.field_10340));
            await(() -> mc.field_1687.method_8320(b).method_27852(class_2246.field_10340));
            // 20 ms of slack on the quarter-second gap for clock and tick granularity.
            assertTrue(System.currentTimeMillis() - sent >= ServerCommands.MIN_GAP_MS - 20);
            // A slash with nothing after it is refused.
            assertFalse(ServerCommands.send(ME, "/ "));
        } finally {
            // Resets both blocks through chat, which goes through the same game path.
            Host.say("/setblock 1 -60 14 air");
            Host.say("/setblock 2 -60 14 air");
        }
    }

    @Test
    void aChunkScanRunsOffThreadAndIsDeliveredOnATick() throws Exception {
        Host.start();
        Thread client = Thread.currentThread();
        List<Thread> scannedOn = new ArrayList<>(), deliveredOn = new ArrayList<>();
        List<Integer> sections = new ArrayList<>();
        // Chunk 0,0; the scan runs on the snapshot's sections and counts those for which
        // method_38292 is false, and the second lambda receives that count.
        Chunks.scan(ME, "services test", 0, 0, snap -> {
            scannedOn.add(Thread.currentThread());
            int n = 0;
            for (var s : snap.sections()) if (!s.method_38292()) n++;
            return n;
        }, n -> { deliveredOn.add(Thread.currentThread()); sections.add(n); });
        // Nothing is delivered before a tick, even if the scan has already finished.
        assertTrue(sections.isEmpty());
        await(() -> !sections.isEmpty());
        assertEquals(List.of(1), sections); // the flat world fills the lowest section only
        // The scan ran on a worker thread, but the result was delivered on the client thread.
        assertNotEquals(client, scannedOn.get(0));
        assertEquals(client, deliveredOn.get(0));

        int[] runs = {0};
        // A one-element array, because the lambda can only change captured state through a final
        // reference; the job reports done on its third run.
        Chunks.submit(ME, "services test", 0, 0, budget -> ++runs[0] == 3); // a job that needs three ticks
        Main.ticks(1);
        // One run per tick here: after a single tick the count is 1.
        assertEquals(1, runs[0]);
        Main.ticks(5);
        // Five more ticks, yet only two more runs: once the job reports done it is not run again.
        assertEquals(3, runs[0]);
    }

    @Test
    void listenersGetTheWorldsEventsByPriorityAndAFaultStopsNoOther() {
        Host.start();
        List<String> seen = new ArrayList<>();
        // Priority 5 runs before -5; the exception in the first listener must not keep the second
        // from running.
        Events.Group group = new Events.Group(ME)
            .listen(BlockUpdateEvent.class, -5, e -> seen.add("late " + e.pos.method_23854()))
            .listen(BlockUpdateEvent.class, 5, e -> { seen.add("first"); throw new IllegalStateException("boom"); });
        group.attach();
        try {
            Host.say("/setblock 5 -60 6 stone");
            assertEquals(List.of("first", "late 5, -60, 6"), seen);
            // Once detached, nothing more arrives, so the size stays 2; the second detach in the
            // finally block must be harmless.
            group.detach();
            Host.say("/setblock 5 -60 6 air");
            assertEquals(2, seen.size());
        } finally {
            group.detach();
        }
    }

    @Test
    void aWaypointAddsItsGeometryToTheFramesWorldDrawing() {
        class_310 mc = Host.start();
        Waypoints wp = Modules.get(Waypoints.class);
        assertTrue(frame(mc).empty()); // nothing on by default draws in the bare flat world
        // Added through the module's API with its first palette color, and removed in the finally
        // block so later frames stay empty.
        var w = wp.add("Drawn", 6, -60, 12, Waypoints.PALETTE[0]);
        try {
            assertFalse(frame(mc).empty()); // its beam, box and label
        } finally {
            wp.remove(w);
        }
    }

    /** One world frame's drawing, as VantageClient.render3d gathers it before its flush. */
    private static R3 frame(class_310 mc) {
        // Fires RenderWorldEvent into a fresh R3 and returns it without flushing, so a test can
        // ask whether anything was added.
        RenderStyle style = EspStyle.snapshot();
        style.reveal = false;
        R3 r = new R3(mc.field_1773.method_19418(), 1f, style);
        RenderWorldEvent.fire(r);
        return r;
    }

    @Test
    void storageTheServerOnlyNamesInAPacketIsKept() {
        class_310 mc = Host.start();
        StorageEsp esp = Modules.get(StorageEsp.class);
        boolean was = esp.isEnabled();
        class_2338 inDirt = new class_2338(3, -63, 13);
        esp.setEnabled(true);
        try {
            Main.ticks(12);
            int before = esp.hiddenCount(); // storage heard in earlier sound packets counts too
            Main.send(new class_2622(inDirt, class_2591.field_11914)); // block entity data, no chest block
            // The position 3,13 lies in chunk 0,0 (3>>4 and 13>>4 are both 0), so the hit is filed
            // there.
            assertTrue(HiddenStorage.in(0, 0).contains(new HiddenStorage.Hit(inDirt, class_2591.field_11914, false)));
            Main.ticks(12);
            // The module's count rises only after ticks.
            assertEquals(before + 1, esp.hiddenCount());
            Main.send(new class_2626(inDirt, class_2246.field_10124.method_9564())); // dug out: nothing there
            assertTrue(HiddenStorage.in(0, 0).stream().noneMatch(h -> h.pos().equals(inDirt)));
        } finally {
            // Puts the original block back, as the world had it before the packets.
            Main.send(new class_2626(inDirt, class_2246.field_10566.method_9564()));
            esp.setEnabled(was);
        }
    }

    @Test
    void sectionsFullOfOresMarkTheServerAsFakingAndOnlyExposedOresCount() throws Exception {
        class_310 mc = Host.start();
        Search search = Modules.get(Search.class);
        boolean was = search.isEnabled();
        var blocks = search.blocks.get();
        search.blocks.set(List.of("diamond_ore"));
        search.setEnabled(true);
        // Chunk 3,0 covers block x 48 to 63, hence the 48 + x below.
        class_2818 ores = new class_2818(mc.field_1687, new class_1923(3, 0));
        class_2680[] kinds = {class_2246.field_10442.method_9564(), class_2246.field_10571.method_9564(),
            class_2246.field_10090.method_9564(), class_2246.field_10080.method_9564(), class_2246.field_10013.method_9564()};
        for (int y = -64; y <= -30; y++) // sections packed with 5 ore kinds, walled in by stone
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    // The ore lies strictly inside the box; its outer shell is stone. floorMod(x +
                    // 3z + y, 5) spreads the five kinds: x=1, z=1, y=-63 gives -59, which is 1,
                    // the second kind.
                    boolean inside = x > 0 && x < 15 && z > 0 && z < 15 && y > -64 && y < -30;
                    ores.set(new class_2338(48 + x, y, z), inside ? kinds[Math.floorMod(x + 3 * z + y, 5)] : class_2246.field_10340.method_9564());
                }
        // y -29 sits just above the stone cap at -30, so this one diamond is exposed.
        ores.set(new class_2338(50, -29, 3), class_2246.field_10442.method_9564()); // one diamond in the open
        try {
            Main.send(new class_2672(3, 0, ores, new class_6603(), class_6606.empty()));
            await(FakeOres::detected);
            assertEquals("This server fakes ores. Only exposed blocks count now", Toasts.last("Fake ores"));
            await(() -> "1".equals(search.info())); // after the rescan only the diamond in the open is left
        } finally {
            Toasts.clear();
            // Removes the chunk and fires the unload listeners by hand, so the modules drop what
            // they saw in it before FakeOres is reset.
            mc.field_1687.method_2935().remove(3, 0);
            for (var l : ClientChunkEvents.CHUNK_UNLOAD.listeners()) l.onChunkUnload(mc.field_1687, ores);
            FakeOres.reset();
            search.blocks.set(blocks);
            search.setEnabled(was);
        }
    }

    @Test
    void aKnownSeedIsCheckedAgainstTheLoginHashOfADonutServer() throws Exception {
        class_310 mc = Host.start();
        var entry = mc.method_1558();
        String address = entry.field_3761;
        class_4543 biomes = mc.field_1687.method_22385();
        long hash = biomes.field_20641;
        // Reflection on the private static flag; setting it to null makes onWorld check again, as
        // in a newly entered world.
        Field checked = SeedCheck.class.getDeclaredField("checked");
        checked.setAccessible(true);
        try {
            entry.field_3761 = "play.donutsmp.net";
            // The hash is made from the seed with method_27984, so it matches the stored seed.
            biomes.field_20641 = class_4543.method_27984(6608149111735331168L); // as the login packet gives it
            checked.set(null, null); // a world entered afresh
            assertTrue(chat(mc, SeedCheck::onWorld).get(0).contains("World seed 6608149111735331168 (SeedcrackerX database, 2024-2026) confirmed"));
            assertEquals(6608149111735331168L, SeedCheck.confirmed());

            // A hash with no matching seed produces the "No known seed" line and leaves no
            // confirmed seed.
            biomes.field_20641 = 12345L;
            checked.set(null, null);
            assertTrue(chat(mc, SeedCheck::onWorld).get(0).contains("No known seed matches this server's login hash 12345"));
            assertNull(SeedCheck.confirmed());
        } finally {
            // Puts back the address, hash and flag, then reruns onWorld so SeedCheck's state fits
            // the real world again.
            entry.field_3761 = address;
            biomes.field_20641 = hash;
            checked.set(null, null);
            SeedCheck.onWorld();
        }
    }

    @Test
    void aRendererHookThatNoLongerFitsIsNamedInChat() throws Exception {
        class_310 mc = Host.start();
        // the merged class as the weaver leaves it when Sodium moved the call the handler hung on
        ClassNode target = new ClassNode();
        // A class with the mixin's handler method and nothing else.
        target.name = "net/caffeinemc/mods/sodium/client/render/model/AbstractBlockRenderContext";
        MethodNode handler = new MethodNode(Opcodes.ACC_PRIVATE, "handler$zza000$vantage$allFaces", "()V", null, null);
        handler.instructions.add(new InsnNode(Opcodes.RETURN));
        target.methods.add(handler);
        // Called as the mixin weaver calls it after applying; the plugin then lists the hook as
        // missing.
        new MixinPlugin().postApply(target.name.replace('/', '.'), target,
            "dev.vantage.mixin.sodium.AbstractBlockRenderContextMixin", null);
        assertTrue(dev.vantage.core.hooks.OptionalHooks.missing().contains("Sodium: AbstractBlockRenderContext.allFaces"));
        Method say = VantageClient.class.getDeclaredMethod("sayMissingHooks"); // as the world join does
        say.setAccessible(true);
        assertEquals(List.of("[Vantage] This Sodium version changed something Xray hooks into, so Xray may not hide blocks correctly. Details are in the log."),
            chat(mc, () -> { try { say.invoke(null); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }));
    }

    @Test
    void aCommandOnItsWayToTheServerReachesTheShardWatch() throws Exception {
        Host.start();
        ShardWatch shard = Modules.get(ShardWatch.class);
        boolean was = shard.isEnabled();
        shard.setEnabled(true);
        try {
            Host.say("/rtp"); // the command listeners see it before the server does
            Thread.sleep(3100); // the summary waits for the teleport to settle
            // A tick after the wait lets the summary post its toast.
            Main.ticks(1);
            assertEquals("Nobody else on this shard", Toasts.last("Shard Watch"));
        } finally {
            Toasts.clear();
            shard.setEnabled(was);
        }
    }
}
