/*
 * Presses keys through the hosted client and checks what the mod does on the next read: opening
 * and closing the menu, the panic key, binds under panic, pause or an open screen, the friend keys
 * and the RTP loop key. Helpers add other players and remove them again. Every test puts back
 * binds, switches, friends and screens in finally, because later tests share the same modules.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_F9;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_R;

import com.mojang.authlib.GameProfile;

import dev.vantage.Host;
import dev.vantage.gui.ClickGui;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.FriendsModule;
import dev.vantage.module.client.HudModule;
import dev.vantage.module.client.PanicKey;
import dev.vantage.module.donut.RtpLoop;
import dev.vantage.module.render.Radar;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_2703;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_745;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keys as a user presses them, read by the mod each tick. */
class KeyBindsTest {
    /** Another player, in the tab list and standing in the world. */
    private static class_745 player(class_310 mc, String name, double x, double z) {
        GameProfile p = new GameProfile(UUID.randomUUID(), name);
        // The profile enters the tab list first, then a body is placed at y -60 on the given x and
        // z.
        mc.method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136),
            List.of(new class_2703.class_2705(p.id(), p, true, class_1934.field_9215))));
        class_745 body = new class_745(mc.field_1687, p);
        body.method_5814(x, -60, z);
        mc.field_1687.method_53875(body);
        return body;
    }

    private static void gone(class_310 mc, class_745 body) {
        // Removes the body and its tab entry, and unfriends the name, so the friend list is as it
        // was before.
        mc.field_1687.remove(body.method_5628());
        mc.method_1562().remove(body.method_5667());
        String name = body.method_7334().name();
        if (Friends.is(name)) Friends.toggle(name);
    }

    @Test
    void theMenuKeyClosesTheMenuOnlyWhileTheSearchIsEmpty() throws Exception {
        class_310 mc = Host.start();
        ClickGuiModule gui = Modules.get(ClickGuiModule.class);
        // Animations are off so the menu opens and closes within one key press.
        gui.animations.set(false);
        try {
            Host.say(":key RIGHT_SHIFT");
            assertInstanceOf(ClickGui.class, mc.field_1755);
            Thread.sleep(200); // what is typed right after opening is dropped
            Host.say(":type rad");
            // With "rad" in the search, the menu key does not close the menu.
            Host.say(":key RIGHT_SHIFT");
            assertInstanceOf(ClickGui.class, mc.field_1755);
            Host.say(":key ESCAPE"); // clears the search
            Host.say(":key RIGHT_SHIFT");
            assertNull(mc.field_1755);
        } finally {
            gui.animations.reset();
            mc.method_1507(null);
        }
    }

    @Test
    void thePanicKeySwitchesEverythingOffAndBringsItBack() {
        Host.start();
        PanicKey panic = Modules.get(PanicKey.class);
        Radar radar = Modules.get(Radar.class);
        boolean was = radar.isEnabled();
        Modules.betaForTest(panic, true, true);
        panic.bind = GLFW_KEY_F9;
        radar.setEnabled(true);
        Host.say(":tick 1");
        try {
            Host.say(":key F9");
            assertTrue(Panic.active());
            assertFalse(radar.isEnabled());
            // Panic switches off radar and the HUD module, but ClickGuiModule stays on.
            assertFalse(Modules.get(HudModule.class).on());
            assertTrue(Modules.get(ClickGuiModule.class).on());
            Host.say(":key F9");
            assertFalse(Panic.active());
            // The second press brings back what panic switched off, so radar and the HUD are on
            // again.
            assertTrue(radar.isEnabled());
            assertTrue(Modules.get(HudModule.class).on());
        } finally {
            panic.setEnabled(false);
            panic.bind = -1;
            Modules.betaForTest(panic, true, null);
            radar.setEnabled(was);
        }
    }

    @Test
    void bindsFollowPanicPauseAndOpenScreens() {
        class_310 mc = Host.start();
        PanicKey panic = Modules.get(PanicKey.class);
        Radar radar = Modules.get(Radar.class);
        boolean was = radar.isEnabled();
        Modules.betaForTest(panic, true, true);
        panic.bind = GLFW_KEY_F9;
        // R becomes the radar's bind; -1 in finally clears both binds.
        radar.bind = GLFW_KEY_R;
        Host.say(":tick 1");
        try {
            Host.say(":key RIGHT_SHIFT"); // with a screen open no bind fires...
            Host.say(":key R");
            assertEquals(was, radar.isEnabled());
            Host.say(":key F9"); // ...but panic does, in the menu, and closes it
            assertTrue(Panic.active());
            assertNull(mc.field_1755);
            Host.say(":key R"); // under panic only the panic key
            Host.say(":key RIGHT_SHIFT");
            // Under panic, neither R nor the menu key did anything: radar is still off and no
            // screen opened.
            assertFalse(radar.isEnabled());
            assertNull(mc.field_1755);
            Host.say(":key F9");
            assertFalse(Panic.active());

            Modules.setPaused(true); // paused, only the menu key
            // While paused, R is ignored, but the menu key still opens the menu.
            Host.say(":key R");
            assertFalse(radar.isEnabled());
            Host.say(":key RIGHT_SHIFT");
            assertInstanceOf(ClickGui.class, mc.field_1755);
        } finally {
            mc.method_1507(null);
            Modules.setPaused(false);
            panic.setEnabled(false);
            panic.bind = radar.bind = -1;
            Modules.betaForTest(panic, true, null);
            radar.setEnabled(was);
        }
    }

    @Test
    void theFriendKeyTogglesThePlayerLookedAt() {
        class_310 mc = Host.start();
        FriendsModule friends = Modules.get(FriendsModule.class);
        boolean was = friends.isEnabled();
        friends.setEnabled(true);
        // Bo at z 40.5 is 32 blocks ahead. Di at x 30.5 and z 8.5 is 22 blocks to the side. F7
        // takes the player looked at, not the nearest one, so Di is never added.
        class_745 bo = player(mc, "Bo_77", 8.5, 40.5); // 32 blocks ahead
        class_745 aside = player(mc, "Di_88", 30.5, 8.5);
        try {
            Host.say(":key F7");
            assertTrue(Friends.is("Bo_77"));
            assertFalse(Friends.is("Di_88"));
            // A second press on the same player removes the friend.
            Host.say(":key F7");
            assertFalse(Friends.is("Bo_77"));
        } finally {
            gone(mc, bo);
            gone(mc, aside);
            friends.setEnabled(was);
        }
    }

    @Test
    void theAddNearestKeyBefriendsTheClosestVantageUser(@TempDir Path dir) throws Exception {
        class_310 mc = Host.start();
        class_745 cy = player(mc, "Cy_55", 12.5, 12.5);
        class_745 far = player(mc, "Ed_66", 8.5, 30.5);
        try (PresenceRig rig = new PresenceRig(dir, Set.of())) {
            // The two others and our own player ping the service on the same place, so it knows
            // all three.
            for (UUID id : List.of(cy.method_5667(), far.method_5667(), mc.field_1724.method_5667())) rig.ping(mc, id);
            // The key bound to ADD_NEAREST is pressed through the key binding itself, then one
            // tick reads it.
            class_304.method_1420(FriendsModule.ADD_NEAREST.method_1429()); // the key set in Controls
            Main.ticks(1);
            assertTrue(Friends.is("Cy_55"));
            // Cy is 4 blocks off on each axis, about 5.7 away, and is added; Ed is not.
            assertFalse(Friends.is("Ed_66")); // more than 8 blocks away
        } finally {
            gone(mc, cy);
            gone(mc, far);
        }
    }

    @Test
    void zeroStartsAndStopsTheRtpLoop() throws Exception {
        class_310 mc = Host.start();
        RtpLoop rtp = Modules.get(RtpLoop.class);
        int sent = mc.method_1562().commands().size();
        // A target is set before the loop starts, and finally resets it.
        Host.say(".rtp 5000 5000");
        try {
            Host.say(":key 0");
            assertTrue(rtp.on());
            // serverGot reads the commands sent since index sent; the first one must be an rtp
            // command.
            assertTrue(ChatCommandsTest.serverGot(mc, sent).startsWith("rtp"));
            List<String> out = Host.say(":key 0");
            assertFalse(rtp.on());
            // Stopping reports the number of teleports made, here one.
            assertTrue(out.get(0).startsWith("[Vantage] RTP loop off after 1 teleports"), out.toString());
        } finally {
            rtp.setEnabled(false);
            rtp.targetX.reset();
            rtp.targetZ.reset();
        }
    }
}
