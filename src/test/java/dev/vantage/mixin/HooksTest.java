/*
 * Invokes the client's private mixin hook methods by reflection, with the same arguments the woven
 * game would pass, and then checks the modules' observable effects. The attack hook should burst
 * hit particles and queue a damage number that a later frame draws. The motion-blur hook should
 * blur only once a previous capture exists to compare with. The brightness-option hook should
 * replace only the gamma read. Each test snapshots static counters first and asserts on the
 * difference, and restores modules and settings in finally, because module state is shared across
 * tests.
 */
package dev.vantage.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.module.Rig;
import dev.vantage.module.cosmetic.DamageNumbers;
import dev.vantage.module.cosmetic.HitParticles;
import dev.vantage.module.cosmetic.MotionBlur;
import dev.vantage.module.render.Fullbright;

import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_7172;
import net.minecraft.client.main.Main;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The hooks the woven game would run, called as their mixins call them. */
class HooksTest {
    @Test
    void anAttackQueuesADamageNumberThatTheNextFrameDrawsAndBurstsParticles() throws Exception {
        class_310 mc = Host.start();
        DamageNumbers numbers = Modules.get(DamageNumbers.class);
        HitParticles particles = Modules.get(HitParticles.class);
        // The finally block calls betaForTest again with null in place of the second true,
        // reversing this before the module is left.
        Modules.betaForTest(numbers, true, true);
        numbers.setEnabled(true);
        particles.setEnabled(true);
        Host.say("/summon fox 10 -60 10");
        // Of all entities, keeps the class_1309 that is not a player and has the largest
        // method_5628 value, which the summon just made.
        class_1309 fox = null; // the newest mob
        for (class_1297 e : mc.field_1687.method_18112())
            if (e instanceof class_1309 l && !(e instanceof class_1657) && (fox == null || l.method_5628() > fox.method_5628())) fox = l;
        // These are static counters, so their values before the hook are kept and the asserts
        // compare against them rather than against zero.
        int shown = DamageNumbers.shown, drawn = DamageNumbers.drawn, spawned = HitParticles.spawned;
        try {
            // The hook is looked up by its exact parameter types, so a change to its signature
            // makes getDeclaredMethod throw NoSuchMethodException.
            Method attack = CosmeticHooksMixin.class.getDeclaredMethod("vantage$attack", class_1657.class, class_1297.class, CallbackInfo.class);
            attack.setAccessible(true);
            attack.invoke(new CosmeticHooksMixin(), mc.field_1724, fox, new CallbackInfo("method_2918", false));
            // Particles come from the attack hook itself: exactly amount.i() more are counted,
            // with no tick needed.
            assertEquals(spawned + particles.amount.i(), HitParticles.spawned);
            // The damage number is only counted once the health drop has been seen, here a drop of
            // 4 followed by two ticks.
            fox.setHealth(fox.method_6032() - 4); // the server's damage reaches the client
            Main.ticks(2);
            assertEquals(shown + 1, DamageNumbers.shown);
            Main.frame(); // the camera at your eyes, the fox in front of you
            assertTrue(DamageNumbers.drawn > drawn, "the number is drawn over the fox");
        } finally {
            particles.setEnabled(false);
            numbers.setEnabled(false);
            Modules.betaForTest(numbers, true, null);
            // The fox is removed by its method_5628 id so later tests do not find it as the newest
            // mob.
            mc.field_1687.remove(fox.method_5628());
        }
    }

    @Test
    void aTurnBetweenTwoFramesIsBlurred() throws Exception {
        class_310 mc = Host.start();
        MotionBlur blur = Modules.get(MotionBlur.class);
        blur.setEnabled(true);
        // The view is the identity matrix. The projection has a vertical field of view of 1.2
        // radians, a 16:9 aspect, and near and far planes at 0.05 and 512.
        Matrix4f view = new Matrix4f(), projection = new Matrix4f().perspective(1.2f, 16 / 9f, 0.05f, 512f);
        int frames = MotionBlur.frames;
        try {
            // Two captures, with spin 0 and then 5: the first only records a frame, so only the
            // second blurs, which is why the count rises by exactly one.
            for (float spin : new float[]{0, 5}) { // the first frame has nothing to reproject from
                MotionBlur.testSpin = spin;
                // as the capture hook does with the world render's matrices, then the hook before the hands
                MotionBlur.capture(mc.field_1773.method_19418(), view, projection);
                Method world = GameRendererMotionBlurMixin.class.getDeclaredMethod("vantage$blurWorld", CallbackInfo.class);
                world.setAccessible(true);
                world.invoke(new GameRendererMotionBlurMixin(), new CallbackInfo("method_3188", false));
            }
            assertEquals(frames + 1, MotionBlur.frames);
        } finally {
            // testSpin is put back to 0 so later captures see no extra turn.
            MotionBlur.testSpin = 0;
            blur.setEnabled(false);
        }
    }

    @Test
    void fullbrightReplacesOnlyTheBrightnessOption() throws Exception {
        class_310 mc = Host.start();
        Fullbright fb = Modules.get(Fullbright.class);
        Method gamma = LightTextureMixin.class.getDeclaredMethod("vantage$gamma", class_7172.class, Operation.class);
        gamma.setAccessible(true);
        LightTextureMixin hook = new LightTextureMixin();
        // This Operation stands in for the wrapped original call: it simply reads the option
        // passed in, so the hook's return shows whether it replaced the value.
        Operation<Object> read = args -> ((class_7172<?>) args[0]).method_41753();
        class_7172<Double> brightness = mc.field_1690.method_42473(), other = mc.field_1690.method_48580();
        // Before the fullbright part is on, the hook returns the option's own value unchanged.
        assertEquals(brightness.method_41753(), gamma.invoke(hook, brightness, read));
        fb.gamma.set(8.0);
        // The fullbright toggle under Base Finder is switched on for the block; closing the part
        // restores both the toggle and Base Finder.
        try (var part = Rig.part("fullbright")) { // Base Finder's part
            assertEquals(8.0, gamma.invoke(hook, brightness, read));
            // A different option read through the same hook keeps its own value, even with
            // fullbright on.
            assertEquals(other.method_41753(), gamma.invoke(hook, other, read));
        } finally {
            // The gamma setting goes back to its default whether or not the asserts passed.
            fb.gamma.set(fb.gamma.defaultValue());
        }
    }
}
