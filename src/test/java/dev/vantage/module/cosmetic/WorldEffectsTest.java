/*
 * Checks the world-effect cosmetics by feeding them the events they react to, through mixin
 * handlers, packets, ticks, chat listeners and direct field changes, then reading their static
 * counters and drawn geometry. Helpers near the top unlock beta modules, trace a look, summon a
 * mob, and act out digging, falling, swinging and opening a container. Every test puts back in
 * finally the fields, blocks and entities it changed, because the client, the world and the
 * modules are shared across tests.
 */
package dev.vantage.module.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.mixin.CosmeticHooksMixin;
import dev.vantage.mixin.LevelRendererMixin;
import dev.vantage.render.R3;

import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_2708;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_465;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Cosmetics that draw into the world around the player, fed by the game's events. */
class WorldEffectsTest {
    /** Unlocks a beta module and switches it on from chat. */
    static void betaOn(Module m) {
        Modules.betaForTest(m, true, true);
        Hook.on(m);
    }

    /**
     * Switches the module off first, then calls betaForTest with null where betaOn passed true,
     * undoing betaOn in reverse order.
     */
    static void betaOff(Module m) {
        m.setEnabled(false);
        Modules.betaForTest(m, true, null);
    }

    /** What the game's crosshair pick finds along the player's look, up to reach. */
    static class_3965 pick(class_310 mc, class_243 toward) {
        // Casts a block ray from the eye position toward the given point, with field_1724 as
        // context; tests put the result in field_1765 when they need a specific target.
        class_243 eye = mc.field_1724.method_33571();
        return mc.field_1687.method_17742(new class_3959(eye, toward,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724));
    }

    static class_1309 summon(class_310 mc, String type, double x, double y, double z) {
        // After the command, scans every entity and keeps the class_1309 that is not a class_1657
        // and has the highest method_5628 value, as the one just made; returns null if none
        // qualifies.
        Host.say("/summon " + type + " " + x + " " + y + " " + z);
        class_1309 newest = null;
        for (class_1297 e : mc.field_1687.method_18112())
            if (e instanceof class_1309 l && !(e instanceof class_1657) && (newest == null || l.method_5628() > newest.method_5628())) newest = l;
        return newest;
    }

    @Test
    void blockOutlineBoxesTheLookedAtBlockInPlaceOfVanillas() throws Exception {
        class_310 mc = Host.start();
        BlockOutline b = Modules.get(BlockOutline.class);
        boolean was = b.isEnabled();
        var target = mc.field_1765;
        Hook.on(b);
        try {
            mc.field_1765 = null;
            // With field_1765 null, the draw adds no geometry.
            assertTrue(Hook.draw(b).empty()); // nothing looked at
            mc.field_1765 = pick(mc, new class_243(8.5, -64, 8.5)); // straight down: the grass underfoot
            Thread.sleep(50); // it fades in over the frames
            // Once the fade has started, the outline comes to six quads.
            assertEquals(6, Hook.draw(b).quadCount()); // lines, glow and a faint fill
            // While the module is on, the outline hook cancels vanilla's; after disable it no
            // longer does.
            assertTrue(Hook.cancels(new LevelRendererMixin(), "vantage$outline", null, null, false, null));
            b.setEnabled(false);
            assertFalse(Hook.cancels(new LevelRendererMixin(), "vantage$outline", null, null, false, null));
        } finally {
            mc.field_1765 = target;
            b.setEnabled(was);
        }
    }

    @Test
    void yourJumpsLeaveRingsAndOtherPlayersJumpsOnlyWhenAsked() {
        class_310 mc = Host.start();
        JumpCircles j = Modules.get(JumpCircles.class);
        Hook.on(j);
        // Hook.player adds another player at 12.5, -60, 12.5, and Hook.leave removes them in
        // finally.
        class_745 bob = Hook.player("Bob", 12.5, -60, 12.5);
        int rings = JumpCircles.rings;
        try {
            j.jumped(mc.field_1724); // the jump hook, for the local player
            assertEquals(rings + 1, JumpCircles.rings);
            assertFalse(Hook.draw(j).empty());
            // Raising that player by 0.42 blocks reads as a jump, yet the ring count holds while
            // others is off.
            bob.method_5814(12.5, -59.58, 12.5); // Bob jumps
            Main.ticks(1);
            assertEquals(rings + 1, JumpCircles.rings);
            j.others.set(true);
            // Back down to -60 for a tick, so the next rise starts again from the ground.
            bob.method_5814(12.5, -60, 12.5);
            Main.ticks(1);
            bob.method_5814(12.5, -59.58, 12.5); // and again, now watched
            Main.ticks(1);
            assertEquals(rings + 2, JumpCircles.rings);
        } finally {
            j.others.set(false);
            j.setEnabled(false);
            Hook.leave(bob);
        }
    }

    @Test
    void orbsCircleThePlayerAndGoWithTheModule() {
        class_310 mc = Host.start();
        Orbs o = Modules.get(Orbs.class);
        Hook.on(o);
        try {
            Main.ticks(10);
            double[] at = o.anyPos();
            double dx = at[0] - mc.field_1724.method_23317(), dz = at[2] - mc.field_1724.method_23321();
            // Any one orb within 8 blocks horizontally of the player passes.
            assertTrue(Math.sqrt(dx * dx + dz * dz) < 8);
            assertTrue(Hook.draw(o).quadCount() > 0);
        } finally {
            o.setEnabled(false);
        }
        // After disable anyPos returns null, so no orb outlives the module.
        assertNull(o.anyPos());
    }

    @Test
    void aTotemPopPacketRaisesASpiritFromOthersButNotYou() {
        class_310 mc = Host.start();
        TotemSpirit t = Modules.get(TotemSpirit.class);
        Hook.on(t);
        // The fox is summoned before the counter is read, so its arrival cannot shift the
        // baseline.
        class_1309 fox = summon(mc, "fox", 10, -60, 12);
        int spirits = TotemSpirit.spirits;
        try {
            // Both packets carry status byte 35; only the entity id differs.
            Main.send(new class_2663(mc.field_1724.method_5628(), (byte) 35)); // your own pop: off by default
            assertEquals(spirits, TotemSpirit.spirits);
            Main.send(new class_2663(fox.method_5628(), (byte) 35));
            assertEquals(spirits + 1, TotemSpirit.spirits);
            assertTrue(Hook.draw(t).quadCount() > 0); // the glass body
        } finally {
            t.setEnabled(false);
            // The fox is removed by id so it does not stay in the shared world.
            mc.field_1687.remove(fox.method_5628());
        }
    }

    @Test
    void breakingABlockThrowsADigBurstOnlyWhenTheBreakCompletes() {
        class_310 mc = Host.start();
        DigBurst d = Modules.get(DigBurst.class);
        betaOn(d);
        class_2338 grass = new class_2338(8, -61, 11);
        int bursts = DigBurst.bursts;
        try {
            // The hook pair ran, but the break did not complete.
            dig(grass, false); // let go before it broke
            assertEquals(bursts, DigBurst.bursts);
            dig(grass, true);
            assertEquals(bursts + 1, DigBurst.bursts);
            // A completed break leaves live sparks and geometry to draw.
            assertTrue(d.liveSparks() > 0);
            assertFalse(Hook.draw(d).empty());
        } finally {
            betaOff(d);
        }
    }

    /** The start-breaking hooks around the game's method: BEGIN at its head, END with its result. */
    private static void dig(class_2338 pos, boolean broke) {
        // The head hook gets an empty cancellable callback, and the return hook gets one carrying
        // broke, so broke alone decides whether the break counts.
        CosmeticHooksMixin hooks = new CosmeticHooksMixin();
        Hook.call(hooks, "vantage$dig", pos, new CallbackInfoReturnable<Boolean>("method_2899", true));
        Hook.call(hooks, "vantage$dug", pos, new CallbackInfoReturnable<>("method_2899", true, broke));
    }

    @Test
    void walkingOnTheGroundLaysAGlowingTrail() {
        class_310 mc = Host.start();
        Footprints f = Modules.get(Footprints.class);
        // The player's ground state is saved here and restored in finally.
        boolean ground = mc.field_1724.method_24828();
        betaOn(f);
        int placed = Footprints.placed;
        try {
            // The player is held on the ground so each position step counts as walking.
            mc.field_1724.method_24830(true);
            for (int i = 1; i <= 6; i++) {
                // Six position packets each move the player 0.4 blocks along z, 2.4 in all; at one
                // print per 0.3 blocks that allows up to 8, and the check asks for more than 3.
                Main.send(new class_2708(8.5, -60, 8.5 + i * 0.4));
                Main.ticks(1);
            }
            assertTrue(Footprints.placed > placed + 3, "one print every 0.3 blocks walked");
            assertTrue(Hook.draw(f).quadCount() > 0);
        } finally {
            betaOff(f);
            // The player goes back to the start point before the ground state is restored.
            Main.send(new class_2708(8.5, -60, 8.5));
            mc.field_1724.method_24830(ground);
        }
    }

    @Test
    void landingAfterAFallOfThreeBlocksOrMoreDropsARing() throws Exception {
        class_310 mc = Host.start();
        LandingRing l = Modules.get(LandingRing.class);
        class_746 p = mc.field_1724;
        boolean ground = p.method_24828();
        betaOn(l);
        int rings = LandingRing.rings;
        try {
            // A 2-block fall counts as a hop and drops nothing.
            fall(p, 2f);
            assertEquals(rings, LandingRing.rings); // a hop
            // 4.5 blocks is above the 3-block minimum, so exactly one ring appears.
            fall(p, 4.5f);
            assertEquals(rings + 1, LandingRing.rings);
            assertEquals(8, LandingRing.lastCrumbs); // crumbs of the block landed on
            Thread.sleep(60); // the ring spreads from the moment of impact
            assertFalse(Hook.draw(l).empty());
        } finally {
            betaOff(l);
            // field_6017 is zeroed so no fall distance carries into later tests.
            p.field_6017 = 0;
            p.method_24830(ground);
        }
    }

    private static void fall(class_746 p, float blocks) {
        // One tick airborne with the given field_6017, then one tick grounded with it zeroed;
        // because the landing tick already reads 0, the ring depends on the distance seen the tick
        // before.
        p.method_24830(false);
        p.field_6017 = blocks;
        Main.ticks(1);
        p.method_24830(true);
        p.field_6017 = 0;
        Main.ticks(1);
    }

    @Test
    void swingingAWeaponCutsAnArc() throws Exception {
        class_310 mc = Host.start();
        BladeTrail b = Modules.get(BladeTrail.class);
        class_746 p = mc.field_1724;
        var target = mc.field_1765;
        betaOn(b);
        int arcs = BladeTrail.arcs;
        try {
            mc.field_1765 = null;
            // With field_1765 null, the swing has no target.
            swing(p);
            assertEquals(arcs, BladeTrail.arcs); // an empty hand is no weapon
            // field_8547 in slot field_6173 counts as a weapon.
            p.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8547));
            swing(p);
            assertEquals(arcs + 1, BladeTrail.arcs);
            Thread.sleep(60); // the arc sweeps out from the moment of the swing
            assertFalse(Hook.draw(b).empty());
        } finally {
            betaOff(b);
            p.field_6252 = false;
            // The slot gets a class_1802.field_8162 stack back.
            p.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8162));
            mc.field_1765 = target;
        }
    }

    /**
     * Marks a swing as starting, with progress 0, for one tick, then clears the flag so the next
     * call starts a fresh swing.
     */
    private static void swing(class_746 p) {
        p.field_6252 = true; // the swing starts this tick
        p.field_6279 = 0;
        Main.ticks(1);
        p.field_6252 = false;
    }

    @Test
    void aMobYouHitThatDiesBurstsIntoSouls() {
        class_310 mc = Host.start();
        KillEffect k = Modules.get(KillEffect.class);
        betaOn(k);
        class_1309 fox = summon(mc, "fox", 10, -60, 10);
        int kills = KillEffect.kills;
        try {
            // The attack hook records that the player hit this fox before it dies.
            Hook.cancels(new CosmeticHooksMixin(), "vantage$attack", mc.field_1724, fox);
            fox.setHealth(0); // the server's killing blow reaches the client
            // Two ticks let the module see the death.
            Main.ticks(2);
            assertEquals(kills + 1, KillEffect.kills);
            assertFalse(Hook.draw(k).empty());
        } finally {
            betaOff(k);
            mc.field_1687.remove(fox.method_5628());
        }
    }

    @Test
    void openingAChestYouClickedSparkles() {
        class_310 mc = Host.start();
        LootSparkle l = Modules.get(LootSparkle.class);
        class_746 p = mc.field_1724;
        Host.say("/setblock 8 -60 10 chest");
        betaOn(l);
        int sparkles = LootSparkle.sparkles;
        try {
            open(mc, new class_243(8.5, -61.5, 11)); // a click on the ground before it: nothing armed
            assertEquals(sparkles, LootSparkle.sparkles);
            // Aimed higher, toward the chest, the click arms the sparkle, and the container
            // opening then sets it off.
            open(mc, new class_243(8.5, -59.5, 11));
            assertEquals(sparkles + 1, LootSparkle.sparkles);
        } finally {
            betaOff(l);
            Host.say("/setblock 8 -60 10 air");
        }
    }

    /** A use-click where the player looks, then the server opens a container screen. */
    private static void open(class_310 mc, class_243 at) {
        // The use hook gets a pick toward the point and a cancellable callback, so the module
        // learns which block the click hit.
        Hook.call(new CosmeticHooksMixin(), "vantage$use", mc.field_1724, class_1268.field_5808, pick(mc, at),
            new CallbackInfoReturnable<>("method_2896", true));
        // An empty class_1703 and a class_465 screen are open for one tick, then the screen is
        // closed and field_7512 is set back to field_7498.
        mc.field_1724.field_7512 = new class_1703();
        mc.method_1507(new class_465<Object>());
        Main.ticks(1);
        mc.method_1507(null);
        mc.field_1724.field_7512 = mc.field_1724.field_7498;
    }

    @Test
    void paymentsAndShardsInChatPopTheirAmountButAPlayerSayingItDoesNot() {
        Host.start();
        PayPop p = Modules.get(PayPop.class);
        betaOn(p);
        int shown = PayPop.shown;
        try {
            // A line in angle-bracket chat form is a player speaking, so it pops nothing.
            receive("<Steve> paid you $5");
            assertEquals(shown, PayPop.shown);
            receive("Steve paid you $330m.");
            receive("Steve paid you $330m."); // the same line again at once counts once
            receive("You received 250 shards");
            // The doubled line counts once and the shards line once, so shown rises by exactly 2.
            assertEquals(shown + 2, PayPop.shown);
            List<String> hud = Hook.hud();
            // 330m appears on the HUD as +$330M.
            assertTrue(hud.contains("+$330M") && hud.contains("+250 shards"), hud.toString());
        } finally {
            betaOff(p);
        }
    }

    private static void receive(String line) {
        // Calls each GAME listener with literal text and false, as a server game message arrives.
        for (var l : ClientReceiveMessageEvents.GAME.listeners()) l.onReceiveGameMessage(class_2561.method_43470(line), false);
    }

    @Test
    void aFinderMarkSendsASonarRingAndAnEdgeFlash() throws Exception {
        Host.start();
        FindPulse f = Modules.get(FindPulse.class);
        betaOn(f);
        int pulses = FindPulse.pulses, flashes = FindPulse.flashes;
        try {
            // pulses rises at once; flashes rises only on the next HUD pass.
            FindEvents.marked("Stash", "", 40, -60, 8); // as a finder reports a new find
            assertEquals(pulses + 1, FindPulse.pulses);
            Thread.sleep(60);
            R3 r = Hook.draw(f);
            assertTrue(r.quadCount() > 0);
            Host.screenText();
            assertEquals(flashes + 1, FindPulse.flashes);
        } finally {
            betaOff(f);
        }
    }
}
