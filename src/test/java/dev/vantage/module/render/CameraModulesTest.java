/*
 * Drives the Freecam and FreeLook camera modules through the hooks their mixins add, using the
 * running game's own camera. WovenCamera extends CameraMixin and forwards method_19318,
 * method_19325 and method_19327 to the real camera. This lets the freecam hook run right after the
 * game's own setup. Each test turns a module on by key or helper, then checks the camera position,
 * the player position and which hooks cancel. In finally, it releases the keys and restores the
 * settings and perspective it changed.
 */
package dev.vantage.module.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.mixin.CameraMixin;
import dev.vantage.mixin.MinecraftMixin;
import dev.vantage.mixin.MouseHandlerMixin;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CameraModulesTest {
    /** The camera setup hook on the game's own camera, as the woven camera would run it. */
    static final class WovenCamera extends CameraMixin {
        /**
         * The game's single camera, so every WovenCamera's setup moves this same object.
         */
        final class_4184 cam = class_310.method_1551().field_1773.method_19418();
        @Override protected float method_19318(float desired) { return cam.method_19318(desired); }
        @Override protected void method_19325(float yRot, float xRot) { cam.method_19325(yRot, xRot); }
        @Override protected void method_19327(double x, double y, double z) { cam.method_19327(x, y, z); }

        class_4184 setup(boolean thirdPerson) throws ReflectiveOperationException {
            class_310 mc = class_310.method_1551();
            // Both eye-height fields declared in CameraMixin are written by reflection with the
            // player's value. The hook then works from the height the real camera would hold.
            for (String eye : new String[]{"field_18721", "field_18722"}) { // the camera's eye height, shadowed
                Field f = CameraMixin.class.getDeclaredField(eye);
                f.setAccessible(true);
                f.setFloat(this, mc.field_1724.method_5751());
            }
            cam.method_19321(mc.field_1687, mc.field_1724, thirdPerson, false, 1f);
            // Vanilla setup runs first and the freecam hook second, with the same arguments, so
            // the hook's placement is what the camera ends with; the cancel result is not used
            // here.
            Hook.cancels(this, "vantage$freecam", mc.field_1687, mc.field_1724, thirdPerson, false, 1f);
            return cam;
        }
    }

    @Test
    void f4DetachesACameraThatFliesOnWasdWhileThePlayerStandsStill() throws Exception {
        class_310 mc = Host.start();
        Freecam f = Modules.get(Freecam.class);
        class_243 stood = mc.field_1724.method_73189();
        Host.say(":key F4");
        assertTrue(f.isEnabled());
        try {
            class_304.set(GLFW.GLFW_KEY_W, true);
            // Two setups 20 ms apart with W held and no ticks in between: the z must grow, so the
            // forward step comes from the setup calls themselves.
            double z = new WovenCamera().setup(false).method_71156().field_1350;
            Thread.sleep(20);
            class_4184 cam = new WovenCamera().setup(false);
            assertTrue(cam.method_71156().field_1350 > z, "forward is +z at yaw 0");
            assertEquals(f.z(), cam.method_71156().field_1350);
            assertEquals(stood, mc.field_1724.method_73189());
            assertTrue(Hook.cancels(new MinecraftMixin(), "vantage$use")); // no using items from the flying camera
            assertTrue(Hook.cancels(new MouseHandlerMixin(), "vantage$speed", 0L, 0.0, 1.0)); // the wheel speeds up
            assertEquals(15.0, f.speed.get());
        } finally {
            class_304.set(GLFW.GLFW_KEY_W, false);
            f.speed.set(f.speed.defaultValue());
            Host.say(":key F4");
        }
        // After the second F4 the use hook stops cancelling, so items can be used again.
        assertFalse(f.isEnabled());
        assertFalse(Hook.cancels(new MinecraftMixin(), "vantage$use"));
    }

    @Test
    void holdingLeftAltOrbitsTheCameraBehindTheStillPlayer() throws Exception {
        class_310 mc = Host.start();
        FreeLook look = Modules.get(FreeLook.class);
        class_5498 was = mc.field_1690.method_31044();
        Modules.betaForTest(look, true, true);
        Hook.on(look);
        try {
            class_3675.set(GLFW.GLFW_KEY_LEFT_ALT, true);
            Main.ticks(1);
            assertSame(look, FreeLook.active());
            assertEquals(class_5498.field_26665, mc.field_1690.method_31044()); // third person while held
            // The player stays at yaw 0 while the 600 units turn only the look, and the orbit
            // camera's yaw must follow look.yaw().
            look.turn(600, 0); // the mouse, handed over by the turn hook instead of turning the player
            class_4184 cam = new WovenCamera().setup(true);
            assertEquals(look.yaw(), cam.yaw());
            assertEquals(0f, mc.field_1724.method_36454());
            // The camera must sit exactly 4.0 blocks from the point method_33571 gives for the
            // player.
            assertEquals(4.0, cam.method_71156().method_1022(mc.field_1724.method_33571()), 1e-6);

            class_3675.set(GLFW.GLFW_KEY_LEFT_ALT, false);
            Main.ticks(1);
            assertNull(FreeLook.active());
            // Releasing Alt must restore the perspective from before; finally sets it again in
            // case an assertion failed first.
            assertEquals(was, mc.field_1690.method_31044());
        } finally {
            class_3675.set(GLFW.GLFW_KEY_LEFT_ALT, false);
            look.setEnabled(false);
            Modules.betaForTest(look, true, null);
            mc.field_1690.method_31043(was);
        }
    }

    @Test
    void freecamEndsWhenThePlayerIsHurt() {
        class_310 mc = Host.start();
        Freecam f = Modules.get(Freecam.class);
        Host.say(":key F4");
        try {
            assertTrue(f.isEnabled());
            // Dropping health from 20 to 17 and running one tick must turn Freecam off; finally
            // restores 20 and forces it off if the check failed.
            mc.field_1724.setHealth(17); // hit while flying
            Main.ticks(1);
            assertFalse(f.isEnabled());
        } finally {
            mc.field_1724.setHealth(20);
            f.setEnabled(false);
        }
    }
}
