package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_C;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_F9;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_G;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_R;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;

import com.mojang.authlib.GameProfile;

import dev.vantage.Host;
import dev.vantage.gui.ClickGui;
import dev.vantage.gui.WheelScreen;
import dev.vantage.mixin.FovMixin;
import dev.vantage.mixin.ZoomMouseMixin;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.FriendsModule;
import dev.vantage.module.client.HudModule;
import dev.vantage.module.client.PanicKey;
import dev.vantage.module.cosmetic.Zoom;
import dev.vantage.module.donut.RtpLoop;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.render.FreeLook;
import dev.vantage.module.render.Freecam;
import dev.vantage.module.render.Radar;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_2703;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.class_745;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stub.PresenceService;

/** Keys as a user presses or holds them, read by the mod each tick. */
class KeyBindsTest {
    /** A key held down until {@link #up}, as the game's keyboard reports it. */
    private static void down(int key) {
        class_3675.set(key, true);
        Main.ticks(1);
    }

    private static void up(int key) {
        class_3675.set(key, false);
        Main.ticks(1);
    }

    /** Another player, in the tab list and standing in the world. */
    private static class_745 player(class_310 mc, String name, double x, double z) {
        GameProfile p = new GameProfile(UUID.randomUUID(), name);
        mc.method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136),
            List.of(new class_2703.class_2705(p.id(), p, true, class_1934.field_9215))));
        class_745 body = new class_745(mc.field_1687, p);
        body.method_5814(x, -60, z);
        mc.field_1687.method_53875(body);
        return body;
    }

    private static void gone(class_310 mc, class_745 body) {
        mc.field_1687.remove(body.method_5628());
        mc.method_1562().remove(body.method_5667());
        String name = body.method_7334().name();
        if (Friends.is(name)) Friends.toggle(name);
    }

    @Test
    void theMenuKeyClosesTheMenuOnlyWhileTheSearchIsEmpty() throws Exception {
        class_310 mc = Host.start();
        ClickGuiModule gui = Modules.get(ClickGuiModule.class);
        gui.animations.set(false);
        try {
            Host.say(":key RIGHT_SHIFT");
            assertInstanceOf(ClickGui.class, mc.field_1755);
            Thread.sleep(200); // what is typed right after opening is dropped
            Host.say(":type rad");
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
            assertFalse(Modules.get(HudModule.class).on());
            assertTrue(Modules.get(ClickGuiModule.class).on());
            Host.say(":key F9");
            assertFalse(Panic.active());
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
            assertFalse(radar.isEnabled());
            assertNull(mc.field_1755);
            Host.say(":key F9");
            assertFalse(Panic.active());

            Modules.setPaused(true); // paused, only the menu key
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

    /** The field of view as the FOV hook returns it for the game's 70. */
    private static float fov(class_310 mc) throws Exception {
        Method m = FovMixin.class.getDeclaredMethod("vantage$fov", class_4184.class, float.class, boolean.class, CallbackInfoReturnable.class);
        m.setAccessible(true);
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("method_3196", true, 70f);
        m.invoke(new FovMixin(), mc.field_1773.method_19418(), 1f, true, cir);
        return cir.getReturnValue();
    }

    /** Whether the mouse wheel hook takes a notch up. */
    private static boolean wheel() throws Exception {
        Method m = ZoomMouseMixin.class.getDeclaredMethod("vantage$wheel", long.class, double.class, double.class, CallbackInfo.class);
        m.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("method_1598", true);
        m.invoke(new ZoomMouseMixin(), 1L, 0.0, 1.0, ci);
        return ci.isCancelled();
    }

    @Test
    void holdingTheZoomKeyEasesTheViewInAndTheWheelAdjustsIt() throws Exception {
        class_310 mc = Host.start();
        Zoom zoom = Modules.get(Zoom.class);
        boolean was = zoom.isEnabled();
        zoom.setEnabled(true);
        try {
            assertEquals(70f, fov(mc));
            assertFalse(wheel());
            down(GLFW_KEY_C);
            float first = fov(mc);
            Thread.sleep(30);
            float next = fov(mc);
            assertTrue(first < 70f && next < first, first + " then " + next);
            assertTrue(wheel());
            assertTrue(zoom.sensitivity() < 1);
            up(GLFW_KEY_C);
            assertFalse(zoom.held());
            assertFalse(wheel());
        } finally {
            class_3675.set(GLFW_KEY_C, false);
            zoom.setEnabled(was);
        }
    }

    @Test
    void holdingFreeLookOrbitsTheCameraWhileThePlayerKeepsItsRotation() {
        class_310 mc = Host.start();
        FreeLook look = Modules.get(FreeLook.class);
        Modules.betaForTest(look, true, true);
        look.setEnabled(true);
        class_5498 view = mc.field_1690.method_31044();
        float yaw = mc.field_1724.method_36454();
        try {
            down(GLFW_KEY_LEFT_ALT);
            assertSame(look, FreeLook.active()); // the turn hook hands the mouse to it
            assertEquals(class_5498.field_26665, mc.field_1690.method_31044());
            look.turn(300, 0);
            assertEquals(yaw, mc.field_1724.method_36454());
            assertNotEquals(yaw, look.yaw());
            up(GLFW_KEY_LEFT_ALT);
            assertNull(FreeLook.active());
            assertEquals(view, mc.field_1690.method_31044());
            assertEquals(yaw, mc.field_1724.method_36454()); // Return on: the player never turned
        } finally {
            class_3675.set(GLFW_KEY_LEFT_ALT, false);
            look.setEnabled(false);
            Modules.betaForTest(look, true, null);
        }
    }

    @Test
    void f4DetachesTheCameraThatFliesWhileThePlayerStandsStill() throws Exception {
        class_310 mc = Host.start();
        Freecam cam = Modules.get(Freecam.class);
        double z = mc.field_1724.method_23321();
        try {
            Host.say(":key F4");
            assertSame(cam, Freecam.active());
            double from = cam.z();
            class_304.set(GLFW_KEY_W, true); // forward held; the camera hook moves it each frame
            Thread.sleep(30);
            cam.frame();
            class_304.set(GLFW_KEY_W, false);
            assertTrue(cam.z() > from, cam.z() + " from " + from);
            assertEquals(z, mc.field_1724.method_23321());
            Host.say(":key F4");
            assertNull(Freecam.active());
        } finally {
            class_304.set(GLFW_KEY_W, false);
            cam.setEnabled(false);
        }
    }

    @Test
    void holdingTheWheelKeyOpensTheWheelAndLettingGoRunsTheHoveredSlice() throws Exception {
        class_310 mc = Host.start();
        BaseFinder bf = Modules.get(BaseFinder.class);
        boolean was = bf.isEnabled();
        bf.setEnabled(true); // the wheel is one of its parts, on by default
        int sent = mc.method_1562().commands().size();
        try {
            down(GLFW_KEY_G);
            WheelScreen wheel = assertInstanceOf(WheelScreen.class, mc.field_1755);
            // the cursor on the third of six slices, "Auction"
            double a = Math.toRadians(120), r = 130, s = Ui.scale();
            wheel.method_25394(new class_332(mc), (int) ((Ui.W() / 2 + Math.sin(a) * r) * s),
                (int) ((Ui.H() / 2 - Math.cos(a) * r) * s), 1f);
            up(GLFW_KEY_G);
            assertNull(mc.field_1755);
            var commands = mc.method_1562().commands();
            for (int i = 0; i < 20 && commands.size() == sent; i++) { Thread.sleep(50); Main.ticks(1); } // 250 ms apart
            assertEquals("ah", commands.get(sent));
        } finally {
            class_3675.set(GLFW_KEY_G, false);
            mc.method_1507(null);
            bf.setEnabled(was);
        }
    }

    @Test
    void theFriendKeyTogglesThePlayerLookedAt() {
        class_310 mc = Host.start();
        FriendsModule friends = Modules.get(FriendsModule.class);
        boolean was = friends.isEnabled();
        friends.setEnabled(true);
        class_745 bo = player(mc, "Bo_77", 8.5, 40.5); // 32 blocks ahead
        class_745 aside = player(mc, "Di_88", 30.5, 8.5);
        try {
            Host.say(":key F7");
            assertTrue(Friends.is("Bo_77"));
            assertFalse(Friends.is("Di_88"));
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
        PresenceService svc = new PresenceService(0, dir.resolve("feedback"), Set.of());
        System.setProperty(Presence.PROPERTY, svc.url());
        class_745 cy = player(mc, "Cy_55", 12.5, 12.5);
        class_745 far = player(mc, "Ed_66", 8.5, 30.5);
        try {
            String place = Presence.place(mc);
            for (UUID id : List.of(cy.method_5667(), far.method_5667())) // the other clients' pings
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(svc.url() + "/ping"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + id + "\",\"server\":\"" + place + "\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            Presence.ping(mc.field_1724.method_5667(), place).join(); // ours, once a minute
            class_304.method_1420(FriendsModule.ADD_NEAREST.method_1429()); // the key set in Controls
            Main.ticks(1);
            assertTrue(Friends.is("Cy_55"));
            assertFalse(Friends.is("Ed_66")); // more than 8 blocks away
        } finally {
            gone(mc, cy);
            gone(mc, far);
            System.clearProperty(Presence.PROPERTY);
            svc.stop();
        }
    }

    @Test
    void zeroStartsAndStopsTheRtpLoop() {
        class_310 mc = Host.start();
        RtpLoop rtp = Modules.get(RtpLoop.class);
        int sent = mc.method_1562().commands().size();
        Host.say(".rtp 5000 5000");
        try {
            Host.say(":key 0");
            assertTrue(rtp.on());
            assertTrue(mc.method_1562().commands().get(sent).startsWith("rtp"));
            List<String> out = Host.say(":key 0");
            assertFalse(rtp.on());
            assertTrue(out.get(0).startsWith("[Vantage] RTP loop off after 1 teleports"), out.toString());
        } finally {
            rtp.setEnabled(false);
            rtp.targetX.reset();
            rtp.targetZ.reset();
        }
    }
}
