/*
 * Drives the ESP and world-look modules inside a running client. Each test starts the host, places
 * blocks or entities with commands or sent packets, and opens the module's part in a
 * try-with-resources block. It then checks what the module counts, lists or draws, changes a
 * setting and checks again. The finally block resets the settings and removes what the test
 * placed, so later tests see the world unchanged. Two mixin hooks are called by reflection with
 * hand-made callback objects rather than through a rendered frame.
 */
package dev.vantage.module.render;

import static dev.vantage.module.Rig.again;
import static dev.vantage.module.Rig.draw;
import static dev.vantage.module.Rig.part;
import static dev.vantage.module.Rig.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.mixin.BlockRenderDispatcherMixin;
import dev.vantage.mixin.EntityRendererMixin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1920;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4019;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_745;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The ESP family and the world-look modules: Base Finder's ESP parts, ESP Style and Xray. */
class EspModulesTest {
    @Test
    void storageEspBoxesChestsAndOnesTheServerHidesAsAnotherBlock() {
        Host.start();
        // The part is closed when the try block ends, before the finally's resets run.
        try (var p = part("storage-esp")) {
            StorageEsp esp = Modules.get(StorageEsp.class);
            say("/setblock 20 -60 -10 chest", "/setblock 21 -60 -10 ender_chest");
            // Below the two placed chests, at y -62, where the world holds dirt.
            class_2338 hidden = new class_2338(22, -62, -10);
            var sent = again(1, -1); // the chunk again, its data naming a chest where the block is dirt
            // Adds a block entity at the hidden spot to the chunk data without changing the block,
            // so the module can learn of it only from this packet.
            sent.method_38598().add(hidden, class_2591.field_11914);
            Main.send(sent);
            // An empty say() before the positions are read, so the sent chunk has been handled
            // first.
            say();
            // positions() holds packed longs, so at() packs its coordinates the same way for the
            // comparison.
            assertTrue(esp.positions().containsAll(List.of(at(20, -60, -10), at(21, -60, -10), hidden.method_10063())));
            assertNotEquals(0, draw(esp));
            esp.hidden.set(false);
            say();
            // With hidden off, the chest that exists only in the data is dropped while the placed
            // one stays.
            assertFalse(esp.positions().contains(hidden.method_10063()));
            assertTrue(esp.positions().contains(at(20, -60, -10)));
        } finally {
            Modules.get(StorageEsp.class).hidden.reset();
            say("/setblock 20 -60 -10 air", "/setblock 21 -60 -10 air");
            Main.send(again(1, -1)); // listed no more, and dirt: forgotten
        }
    }

    @Test
    void entityEspBoxesPlayersAndFeedsTheGlowHookTheTypesItShows() throws Exception {
        class_310 mc = Host.start();
        // Bob is built on the client and added to its world directly, so no server spawns him.
        class_745 bob = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "Bob"));
        bob.method_5814(14.5, -60, 8.5);
        mc.field_1687.method_53875(bob);
        say("/summon fox 16 -60 8");
        // Taken right after the summon, so the last fox the world lists is this one.
        class_4019 fox = newest(mc, class_4019.class);
        EntityEsp esp = Modules.get(EntityEsp.class);
        try (var p = part("entity-esp")) {
            assertEquals(-1, draw(esp)); // Bob's outline and name tag
            esp.mode.set("Glow");
            // The hook's colour is the module's colour with its alpha forced to full; for example,
            // a colorFor of 0x0000FF00 gives 0xFF00FF00.
            assertEquals(0xFF000000 | esp.colorFor(bob), glow(bob));
            assertEquals(0, glow(fox)); // passives are off
            esp.passives.set(true);
            // With passives on, the fox gets the passive colour with full alpha in the same way.
            assertEquals(0xFF000000 | esp.passiveColor.argb(), glow(fox));
        } finally {
            esp.mode.reset();
            esp.passives.reset();
            // Both are removed by id so later tests see no extra entities.
            mc.field_1687.remove(bob.method_5628());
            mc.field_1687.remove(fox.method_5628());
        }
    }

    /**
     * The packed long form of a block position, which is what positions() holds.
     */
    private static long at(int x, int y, int z) { return new class_2338(x, y, z).method_10063(); }

    /** The outline colour the entity's render state gets, as the renderer mixin sets it. */
    private static int glow(class_1297 e) throws Exception {
        // The hook is private in the mixin, so it is looked up by its name and full parameter list
        // and opened with setAccessible.
        Method m = EntityRendererMixin.class.getDeclaredMethod("vantage$glow", class_1297.class, class_10017.class, float.class, CallbackInfo.class);
        m.setAccessible(true);
        class_10017 state = new class_10017();
        // Called on a fresh render state with a tick delta of 1 and a non-cancellable callback;
        // the result is read back from the state.
        m.invoke(new EntityRendererMixin(), e, state, 1f, new CallbackInfo("method_62354", false));
        return state.field_61821;
    }

    /**
     * Returns the last match in the world's entity iteration, or null if there is none; the tests
     * take that last one to be the entity just summoned.
     */
    static <T> T newest(class_310 mc, Class<T> type) {
        T out = null;
        for (class_1297 e : mc.field_1687.method_18112()) if (type.isInstance(e)) out = type.cast(e);
        return out;
    }

    @Test
    void itemEspLabelsADroppedStackWithTheWorthItsLoreStates() {
        class_310 mc = Host.start();
        say("/summon item 10 -60 12");
        class_1542 item = newest(mc, class_1542.class);
        class_1799 swords = new class_1799(class_1802.field_8802, 3);
        // Lore holding one line, Worth: 1.5K, which the module reads as the stack's worth.
        swords.set(class_9334.field_49632, new class_9290(List.of(class_2561.method_43470("Worth: 1.5K"))));
        item.setStack(swords); // the item's data as the server sends it
        ItemEsp esp = Modules.get(ItemEsp.class);
        try (var p = part("item-esp")) {
            assertEquals("1", esp.info());
            // A count of 3 shows as x3, and the stack's price is the lore's total.
            assertEquals("diamond_sword x3  $1.5K", esp.text(item.method_6983()));
            assertNotEquals(0, draw(esp));
            // After the ticks, one sword is priced at 1.5K / 3 = 500, and a single item shows no
            // count.
            say(":tick 40"); // it learns the price per sword from the lore
            assertEquals("diamond_sword  $500", esp.text(new class_1799(class_1802.field_8802)));
            // An item never seen with a stated worth shows $?.
            assertEquals("diamond_pickaxe  $?", esp.text(new class_1799(class_1802.field_8377)));
            item.setStack(new class_1799(class_1802.field_8547, 2)); // no worth in its lore: the stock table's guess
            // The ~ marks a guess from the table, as opposed to a worth stated in the lore.
            assertEquals("trident x2  ~$1.5K", esp.text(item.method_6983()));
        } finally {
            mc.field_1687.remove(item.method_5628());
        }
    }

    @Test
    void holeEspMarksAnObsidianHoleButNotOneMissingAWall() {
        // A floor under 12 -60 12 and a wall on each of its four sides, leaving that one block as
        // the hole.
        List<String> walls = List.of("12 -61 12", "13 -60 12", "11 -60 12", "12 -60 13", "12 -60 11");
        say(walls.stream().map(w -> "/setblock " + w + " obsidian").toArray(String[]::new));
        try (var p = part("hole-esp")) {
            HoleEsp esp = Modules.get(HoleEsp.class);
            assertEquals("1", esp.info());
            assertTrue(draw(esp) > 0); // floor square and box
            // Removing the +x wall opens the hole on one side, and the count drops to 0.
            say("/setblock 13 -60 12 air");
            assertEquals("0", esp.info());
        } finally {
            // 13 -60 12 is already air; the floor goes back to grass.
            say("/setblock 12 -61 12 grass_block", "/setblock 11 -60 12 air", "/setblock 12 -60 13 air", "/setblock 12 -60 11 air");
        }
    }

    @Test
    void searchBoxesTheListedBlocksAndFollowsBlockUpdates() {
        say("/setblock -6 -61 14 diamond_ore", "/setblock -7 -61 14 diamond_ore");
        Search search = Modules.get(Search.class);
        try (var p = part("search")) {
            search.blocks.set(List.of("diamond_ore"));
            search.tracers.set(true);
            say();
            // Up to 20 more rounds while the module still has chunks queued, before the ores are
            // counted.
            for (int i = 0; i < 20 && Chunks.pending(search) > 0; i++) say(); // queued behind the other parts' scans
            assertEquals("2", search.info());
            assertTrue(draw(search) > 0);
            // Replacing one ore lowers the count at once, with no wait for a rescan.
            say("/setblock -7 -61 14 grass_block");
            assertEquals("1", search.info());
        } finally {
            search.blocks.reset();
            search.tracers.reset();
            say("/setblock -6 -61 14 grass_block");
        }
    }

    @Test
    void espStyleScalesFillsAndDeclutterWaitsForTheBetaUnlock() {
        Host.start();
        EspStyle style = Modules.get(EspStyle.class);
        try {
            // Fill opacity 2 doubles the fill alpha: 14 * 2 = 28, read from the top byte with >>>
            // 24.
            say(".set esp-style fill-opacity 2");
            assertEquals(28, EspStyle.fill(0xFFFFFFFF, true, 1f) >>> 24); // twice the 14 a fill next to an outline has
            say(".toggle esp-style");
            assertEquals(14, EspStyle.fill(0xFFFFFFFF, true, 1f) >>> 24); // off: every drawer falls back to the defaults
            say(".toggle esp-style");
            assertTrue(style.declutter.on());
            // The setting is on, but the snapshot keeps declutter off until the beta unlock is
            // granted.
            assertFalse(EspStyle.snapshot().declutter);
            Modules.betaForTest(style, false, true);
            assertTrue(EspStyle.snapshot().declutter);
        } finally {
            Modules.betaForTest(style, false, null);
            say(".reset esp-style fill-opacity");
        }
    }

    @Test
    void xrayDrawsOnlyListedBlocksTurnsCullingOffAndLightsTheWorld() throws Exception {
        class_310 mc = Host.start();
        // Saved so the end of the test can check that switching Xray off puts culling back as it
        // was.
        boolean cull = mc.field_1730;
        say(".toggle xray");
        try {
            // Dirt is not on the list, so the hook cancels its drawing.
            assertTrue(skipped(class_2246.field_10566.method_9564())); // dirt
            assertFalse(skipped(class_2246.field_10442.method_9564())); // diamond ore is on the list
            assertFalse(mc.field_1730);
            assertTrue(Fullbright.active());
            assertEquals(16.0, Fullbright.gamma());
        } finally {
            say(".toggle xray");
        }
        // After Xray is switched off, dirt is no longer cancelled.
        assertFalse(skipped(class_2246.field_10566.method_9564()));
        assertEquals(cull, mc.field_1730);
    }

    /** Whether the block-render hook cancels drawing the block, as the mixin runs at the head of the call. */
    private static boolean skipped(class_2680 state) throws Exception {
        // Looked up by name and full parameter list, because the hook is private.
        Method m = BlockRenderDispatcherMixin.class.getDeclaredMethod("vantage$skipBlock", class_2680.class, class_2338.class,
                class_1920.class, class_4587.class, class_4588.class, boolean.class, List.class, CallbackInfo.class);
        m.setAccessible(true);
        // Made cancellable, so isCancelled reports what the hook decided.
        CallbackInfo ci = new CallbackInfo("method_3355", true);
        // The world, matrix stack and vertex consumer are null, so the hook must decide from the
        // state and position alone.
        m.invoke(new BlockRenderDispatcherMixin(), state, new class_2338(0, -62, 0), null, null, null, true, List.of(), ci);
        return ci.isCancelled();
    }
}
