package dev.vantage.mixin;

import dev.vantage.module.cosmetic.Atmosphere;
import dev.vantage.module.cosmetic.AtmosphereSky;

import net.minecraft.class_12076;
import net.minecraft.class_12131;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the sky drawing for {@link Atmosphere}. We grab the sky state each frame, draw our own dome in place of
 * vanilla's, drop the stock horizon band, hide vanilla's stars, scale the moon, and draw the extra sky layers.
 * Each piece is gated by its own toggle and does nothing when the module is off.
 */
@Mixin(class_9975.class)
public class SkyRendererAtmosphereMixin {

    /**
     * Last sky state seen at the end of method_74926. It stays null until the first capture, and
     * the dome and extras draw nothing before then.
     */
    @Unique
    private class_12076 vantage$state;

    @Inject(method = "method_74926", at = @At("TAIL"))
    private void vantage$state(class_638 level, float partial, class_4184 camera, class_12076 state, CallbackInfo ci) {
        vantage$state = state;
        // While keepInRain is on, this sky state value is forced to full each frame.
        var m = Atmosphere.active();
        // This runs at TAIL, after vanilla has filled the state, so vanilla's own value for this
        // frame is replaced rather than overwriting ours.
        if (m != null && m.keepInRain.on()) state.field_63093 = 1f;
    }

    // The dome: draw ours from the cached state and skip vanilla's, unless our draw failed.
    @Inject(method = "method_62302", at = @At("HEAD"), cancellable = true)
    private void vantage$dome(int colour, CallbackInfo ci) {
        var m = Atmosphere.active();
        if (m == null || !m.gradient.on() || vantage$state == null) return;
        AtmosphereSky.dome(m, vantage$state);
        // If our dome reports failure, vanilla's dome still runs, so the sky is not left without
        // one.
        if (!AtmosphereSky.failed()) ci.cancel();
    }

    // Strip the flat horizon band whenever we're in gradient mode.
    @Inject(method = "method_62306", at = @At("HEAD"), cancellable = true)
    private void vantage$noBand(class_4587 pose, float sunAngle, int colour, CallbackInfo ci) {
        var m = Atmosphere.active();
        if (m != null && m.gradient.on()) ci.cancel();
    }

    // Skip vanilla's own starfield when our stars are on.
    @Inject(method = "method_62310", at = @At("HEAD"), cancellable = true)
    private void vantage$noVanillaStars(float brightness, class_4587 pose, CallbackInfo ci) {
        var m = Atmosphere.active();
        if (m != null && m.stars.on()) ci.cancel();
    }

    // Big moon: bracket vanilla's own moon draw with a scale, so the disc itself is drawn bigger.
    @Inject(method = "method_62304", at = @At("HEAD"))
    private void vantage$bigMoonIn(class_12131 phase, float brightness, class_4587 pose, CallbackInfo ci) {
        // Push every time, even with bigMoon off: the RETURN inject pops unconditionally, and the
        // two must stay paired one to one.
        pose.method_22903();
        var m = Atmosphere.active();
        if (m != null && m.bigMoon.on()) pose.method_22905(1.4f, 1f, 1.4f);
    }

    @Inject(method = "method_62304", at = @At("RETURN"))
    private void vantage$bigMoonOut(class_12131 phase, float brightness, class_4587 pose, CallbackInfo ci) {
        // Pairs with the push in vantage$bigMoonIn, whether or not the moon was scaled.
        pose.method_22909();
    }

    // All of the extra sky layers, drawn after the celestial bodies.
    @Inject(method = "method_62307", at = @At("TAIL"))
    private void vantage$extras(class_4587 pose, float sunAngle, float moonAngle, float starAngle, class_12131 phase, float rain, float starBrightness, CallbackInfo ci) {
        var m = Atmosphere.active();
        // The extras read the cached state, so none are drawn before the first capture.
        if (m == null || vantage$state == null) return;
        AtmosphereSky.extras(m, vantage$state, pose);
    }

}
