/*
 * Exercises the view cosmetics by calling their mixin handlers directly through Hook with
 * hand-built arguments. Results are read from callback return values, pose matrices, static frame
 * counters or HUD passes. Each test switches a shared module on with Hook.on and changes its
 * settings. In finally it restores settings, enable state and any global client option, so later
 * tests start from defaults. Where an effect eases or fades, real sleeps between calls let the
 * value move on.
 */
package dev.vantage.module.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.mixin.ClientLevelDataMixin;
import dev.vantage.mixin.FogRendererAtmosphereMixin;
import dev.vantage.mixin.FovMixin;
import dev.vantage.mixin.GameRendererHandAuraMixin;
import dev.vantage.mixin.GlintMixin;
import dev.vantage.mixin.GuiColorGradingMixin;
import dev.vantage.mixin.GuiMixin;
import dev.vantage.mixin.SkyRendererAtmosphereMixin;
import dev.vantage.mixin.SwingArmMixin;
import dev.vantage.mixin.ViewmodelMixin;
import dev.vantage.mixin.ZoomMouseMixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1043;
import net.minecraft.class_12076;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5498;
import net.minecraft.class_9779;
import net.minecraft.client.main.Main;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Cosmetics that change how the game looks from the player's eyes: hands, camera, screen and sky. */
class ViewCosmeticsTest {
    /**
     * Builds a cancellable callback that holds the game's value, runs the FovMixin handler on it
     * with the current camera, and returns whatever the handler left there; when the handler does
     * nothing, that is the input itself, as with 70 in and 70 out before C is held.
     */
    static float fov(float vanilla) {
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("method_3196", true, vanilla);
        Hook.call(new FovMixin(), "vantage$fov", class_310.method_1551().field_1773.method_19418(), 1f, true, cir);
        return cir.getReturnValue();
    }

    @Test
    void threeDHandMovesAndScalesTheHeldItemInsideAPushedPose() {
        class_310 mc = Host.start();
        Viewmodel v = Modules.get(Viewmodel.class);
        class_4587 pose = new class_4587();
        // The array follows the hooked method's parameter order, with the pose stack at index 7,
        // so the pose and unpose handlers read and change the same stack.
        Object[] args = {mc.field_1724, 1f, 0f, class_1268.field_5808, 0f, new class_1799(class_1802.field_8802), 0f, pose, null, 0};
        Hook.cancels(new ViewmodelMixin(), "vantage$pose", args);
        assertTrue(pose.method_23760().method_23761().equals(new Matrix4f(), 0)); // off: left as it was
        // Pose and unpose run as a pair here, as around the game's own call, so the stack is
        // balanced again before the module is switched on.
        Hook.cancels(new ViewmodelMixin(), "vantage$unpose", args);
        Hook.on(v);
        v.x.set(0.5);
        v.scale.set(2.0);
        try {
            assertFalse(Hook.cancels(new ViewmodelMixin(), "vantage$pose", args));
            Matrix4f m = pose.method_23760().method_23761();
            // With x at 0.5 and scale at 2, the top matrix holds 0.5 as its x translation and 2 as
            // its first diagonal entry.
            assertEquals(0.5f, m.m30(), 1e-6); // right-handed main hand: outward is +x
            assertEquals(2f, m.m00(), 1e-6);
            Hook.cancels(new ViewmodelMixin(), "vantage$unpose", args);
            assertTrue(pose.method_23760().method_23761().equals(new Matrix4f(), 0)); // undone on return
        } finally {
            v.x.set(v.x.defaultValue());
            v.scale.set(v.scale.defaultValue());
            v.setEnabled(false);
        }
    }

    @Test
    void swingAnimationTakesOverTheSwingPoseAndItsTempo() {
        Host.start();
        SwingAnimation s = Modules.get(SwingAnimation.class);
        // While the module is off, the swing handler cancels nothing and the game's own swing pose
        // stays in charge.
        assertFalse(Hook.cancels(new SwingArmMixin(), "vantage$swing", 0.5f, new class_4587(), 1, class_1306.field_6183));
        Hook.on(s);
        s.style.set("Chop");
        s.tempo.set(2.0);
        try {
            class_4587 pose = new class_4587();
            assertTrue(Hook.cancels(new SwingArmMixin(), "vantage$swing", 0.5f, pose, 1, class_1306.field_6183));
            assertFalse(pose.method_23760().method_23761().equals(new Matrix4f(), 1e-4f));
            // With tempo 2.0 the swing length is divided: 6 ticks in, 6 / 2 = 3 out.
            assertEquals(3, s.ticks(6)); // what the tempo hook hands back for the local player's swing
        } finally {
            s.style.set(s.style.defaultValue());
            s.tempo.set(s.tempo.defaultValue());
            s.setEnabled(false);
        }
    }

    @Test
    void holdingCEasesTheFovInAndLettingGoEasesItBack() throws Exception {
        Host.start();
        Zoom z = Modules.get(Zoom.class);
        boolean was = z.isEnabled();
        Hook.on(z);
        // With smoothness 0, the ten 25 ms steps below are enough for the fov to settle near its
        // target.
        z.smoothness.set(0.0);
        try {
            assertEquals(70f, fov(70f));
            holdC(true);
            float f = 70f;
            for (int i = 0; i < 10; i++) { Thread.sleep(25); f = fov(70f); }
            // 70 / 4 = 17.5, with 0.5 allowed for easing that is still under way.
            assertEquals(17.5f, f, 0.5f); // 4 times closer
            assertTrue(z.sensitivity() < 0.3); // the mouse slows with it
            assertTrue(Hook.cancels(new ZoomMouseMixin(), "vantage$wheel", 0L, 0.0, 1.0)); // the wheel zooms further
            holdC(false);
            // Fifteen steps after release must bring the fov exactly back to the 70 passed in, so
            // the eased value has to land on it, not just approach it.
            for (int i = 0; i < 15; i++) { Thread.sleep(25); f = fov(70f); }
            assertEquals(70f, f);
        } finally {
            // C is released again in finally, so a failed assertion does not leave the key held
            // for later tests.
            holdC(false);
            z.smoothness.set(z.smoothness.defaultValue());
            z.setEnabled(was);
        }
    }

    /**
     * Sets C's state on class_3675 and runs one tick, so the change reaches the zoom module before
     * the next fov call.
     */
    private static void holdC(boolean down) {
        net.minecraft.class_3675.set(GLFW.GLFW_KEY_C, down);
        Main.ticks(1);
    }

    @Test
    void customFovReplacesTheGameFovAndMirrorsTheOptionUpTo110() {
        class_310 mc = Host.start();
        CustomFov c = Modules.get(CustomFov.class);
        // Saves the vanilla fov option so finally can write it back, whatever this test sets it
        // to.
        int option = mc.field_1690.method_41808().method_41753();
        Hook.on(c);
        try {
            Host.say(".set custom-fov field-of-view 140");
            assertEquals(140f, fov(70f));
            // The module keeps 140 for itself, while the option it mirrors is held back.
            assertEquals(110, mc.field_1690.method_41808().method_41753()); // vanilla's slider stops at 110
            CustomFov.edit(mc, 95); // the Options slider, while on
            assertEquals(95f, fov(70f));
            // After the Reset action, the handler returns 110.
            c.reset.action.run(); // the Reset button
            assertEquals(110f, fov(70f));
            c.setEnabled(false);
            // Once the module is off, edits land on the vanilla option alone, clamped to 110, and
            // the handler hands back the 70 it was given.
            CustomFov.edit(mc, 150); // off: the slider goes to vanilla's option, clamped
            assertEquals(110, mc.field_1690.method_41808().method_41753());
            assertEquals(70f, fov(70f));
        } finally {
            c.fov.set(c.fov.defaultValue());
            c.setEnabled(false);
            mc.field_1690.method_41808().method_41748(option);
        }
    }

    @Test
    void timeChangerReplacesTheTimeWithinTheDayOnly() {
        Host.start();
        TimeChanger t = Modules.get(TimeChanger.class);
        assertEquals(30000L, time(30000L));
        Hook.on(t);
        try {
            Host.say(".set time-changer time Night");
            // With 30000 in, the day index 30000 / 24000 = 1 keeps its 24000 base, and Night
            // replaces the remaining 6000 with 14000, giving 38000.
            assertEquals(24000L + 14000L, time(30000L)); // day two kept, night within it
            Host.say(".set time-changer time Custom");
            Host.say(".set time-changer custom-time 1000");
            // Custom time 1000 on the same day gives 24000 + 1000 = 25000.
            assertEquals(25000L, time(30000L));
        } finally {
            Host.say(".reset time-changer");
            t.setEnabled(false);
        }
    }

    /**
     * Follows the same pattern as fov: the callback starts with the real time, and the
     * ClientLevelDataMixin handler may replace it.
     */
    private static long time(long real) {
        CallbackInfoReturnable<Long> cir = new CallbackInfoReturnable<>("method_217", true, real);
        Hook.call(new ClientLevelDataMixin(), "vantage$time", cir);
        return cir.getReturnValue();
    }

    @Test
    void crosshairDrawsItsOwnAndCancelsVanillasInFirstPersonOnly() {
        class_310 mc = Host.start();
        Crosshair c = Modules.get(Crosshair.class);
        class_5498 was = mc.field_1690.method_31044();
        assertFalse(Hook.cancels(new GuiMixin(), "vantage$crosshair"));
        Hook.on(c);
        try {
            mc.field_1690.method_31043(class_5498.field_26664);
            int drawn = Crosshair.drawn;
            // Each screenText call is one HUD pass, so in first person the counter rises by
            // exactly one.
            Host.screenText();
            assertEquals(drawn + 1, Crosshair.drawn);
            assertTrue(Hook.cancels(new GuiMixin(), "vantage$crosshair"));
            mc.field_1690.method_31043(class_5498.field_26665); // third person: none of ours by default
            Host.screenText();
            assertEquals(drawn + 1, Crosshair.drawn);
        } finally {
            mc.field_1690.method_31043(was);
            c.setEnabled(false);
        }
    }

    @Test
    void lowHealthPulsesTheEdgesOnlyBelowItsThreshold() throws Exception {
        class_310 mc = Host.start();
        LowHealth low = Modules.get(LowHealth.class);
        Hook.on(low);
        int drawn = LowHealth.drawn;
        try {
            // At full health the edges are not drawn at all.
            Host.screenText(); // full health
            assertEquals(drawn, LowHealth.drawn);
            // Health 3 is below the module's default threshold; finally sets health back to 20.
            mc.field_1724.setHealth(3);
            Thread.sleep(50); // the red fades in over the frames
            Host.screenText();
            assertEquals(drawn + 1, LowHealth.drawn);
        } finally {
            mc.field_1724.setHealth(20);
            low.setEnabled(false);
        }
    }

    @Test
    void colourGradingRunsItsPostPassEachHudFrame() {
        Host.start();
        ColorGrading g = Modules.get(ColorGrading.class);
        int frames = ColorGrading.frames;
        // The handler is called with null and class_9779.WHOLE; while the module is off, it counts
        // no frame.
        Hook.cancels(new GuiColorGradingMixin(), "vantage$grade", null, class_9779.WHOLE);
        assertEquals(frames, ColorGrading.frames); // off
        Hook.on(g);
        try {
            Hook.cancels(new GuiColorGradingMixin(), "vantage$grade", null, class_9779.WHOLE);
            assertEquals(frames + 1, ColorGrading.frames);
            assertTrue(g.isEnabled()); // the pass ran without failing
        } finally {
            g.setEnabled(false);
        }
    }

    @Test
    void handAuraGlowsAfterTheHandsInFirstPersonOnly() {
        class_310 mc = Host.start();
        HandAura a = Modules.get(HandAura.class);
        class_5498 was = mc.field_1690.method_31044();
        Hook.on(a);
        int frames = HandAura.frames;
        try {
            mc.field_1690.method_31043(class_5498.field_26664);
            // In first person, one call to the aura handler counts exactly one frame.
            Hook.cancels(new GameRendererHandAuraMixin(), "vantage$aura", 1f, true, new Matrix4f());
            assertEquals(frames + 1, HandAura.frames);
            mc.field_1690.method_31043(class_5498.field_26665);
            Hook.cancels(new GameRendererHandAuraMixin(), "vantage$aura", 1f, true, new Matrix4f());
            assertEquals(frames + 1, HandAura.frames); // it would cover the body
            assertTrue(a.isEnabled());
        } finally {
            mc.field_1690.method_31043(was);
            a.setEnabled(false);
        }
    }

    @Test
    void atmosphereDrawsItsDomeInPlaceOfVanillasAndTintsTheFog() {
        class_310 mc = Host.start();
        Atmosphere at = Modules.get(Atmosphere.class);
        SkyRendererAtmosphereMixin sky = new SkyRendererAtmosphereMixin();
        class_12076 state = new class_12076();
        Operation<Vector4f> vanilla = args -> new Vector4f(0.6f, 0.7f, 0.9f, 1f);
        Hook.on(at);
        int frames = Atmosphere.frames;
        try {
            // Before the dome is asked to draw, the state handler is given the level, partial tick
            // 1, the camera and a fresh class_12076.
            Hook.cancels(sky, "vantage$state", mc.field_1687, 1f, mc.field_1773.method_19418(), state);
            // The dome handler cancels vanilla's sky and counts one frame.
            assertTrue(Hook.cancels(sky, "vantage$dome", 0));
            assertEquals(frames + 1, Atmosphere.frames);
            assertTrue(Hook.cancels(sky, "vantage$noVanillaStars", 1f, new class_4587()));
            // The vanilla operation always yields one fixed colour, so any other result came from
            // the module.
            Vector4f fog = (Vector4f) Hook.call(new FogRendererAtmosphereMixin(), "vantage$fogColour", null,
                mc.field_1773.method_19418(), 1f, mc.field_1687, 12, 0f, vanilla);
            assertNotEquals(new Vector4f(0.6f, 0.7f, 0.9f, 1f), fog); // the dome's horizon colour
            assertFalse(AtmosphereSky.failed());
        } finally {
            at.setEnabled(false);
        }
        // Checked after finally: once the module is off, the dome hook no longer cancels
        // vanilla's.
        assertFalse(Hook.cancels(sky, "vantage$dome", 0));
    }

    @Test
    void hitColourRewritesTheHurtFlashAndGivesVanillaItsRedBack() {
        Host.start();
        HitColor h = Modules.get(HitColor.class);
        assertFalse(HitColor.armourFlash());
        Hook.on(h);
        try {
            // Strength 0.7 sets the alpha byte: 0.7 × 255 = 178.5, which becomes 179, on top of
            // colour 0x7B6BFF.
            assertEquals(179 << 24 | 0x7B6BFF, HitColor.current()); // the colour at Strength 0.7
            Host.say(".set hit-colour strength 1");
            // Strength 1 raises the alpha byte to 0xFF and keeps the same colour.
            assertEquals(0xFF7B6BFF, HitColor.current());
            assertTrue(HitColor.armourFlash()); // armour and cape flash with the body
        } finally {
            Host.say(".reset hit-colour");
            h.setEnabled(false);
        }
        // After reset and disable, current() reports 0xB2FF0000 again.
        assertEquals(0xB2FF0000, HitColor.current());
    }

    @Test
    void customGlintRetintsTheGlintTextureAndDrivesItsScroll() {
        class_310 mc = Host.start();
        CustomGlint g = Modules.get(CustomGlint.class);
        class_2960 item = class_2960.method_60656("textures/misc/enchanted_glint_item.png");
        // The callback is left without a return value, so a null after the call means the handler
        // set no transform.
        CallbackInfoReturnable<Matrix4f> cir = new CallbackInfoReturnable<>("method_76031", true);
        Hook.call(GlintMixin.class, "vantage$glint", 8f, cir);
        assertEquals(null, cir.getReturnValue()); // off: vanilla's transform
        g.colorMode.set("Custom");
        g.color.set(0xFF123456);
        g.pattern.set(2.0);
        Hook.on(g);
        try {
            // texture() now returns the module's replacement for the item glint, and its pixel at
            // (0, 0) carries the chosen colour exactly.
            class_1043 t = (class_1043) mc.method_1531().texture(item); // a white glint, retinted
            assertEquals(0xFF123456, t.method_4525().method_61940(0, 0));
            // The armour glint texture is replaced as well.
            assertNotNull(mc.method_1531().texture(class_2960.method_60656("textures/misc/enchanted_glint_armor.png")));
            Hook.call(GlintMixin.class, "vantage$glint", 8f, cir);
            assertEquals(4f, cir.getReturnValue().getScale(new Vector3f()).x, 1e-4); // pattern 2 stretches it
        } finally {
            // Every setting of the module is reset, not only the three this test changed.
            for (var s : g.settings) s.reset();
            g.setEnabled(false);
        }
        // After disable the replacement is dropped, so texture() gives null for the item glint.
        assertEquals(null, mc.method_1531().texture(item)); // dropped: the game's own comes back
    }
}
