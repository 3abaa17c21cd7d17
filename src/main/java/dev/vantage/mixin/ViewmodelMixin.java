package dev.vantage.mixin;

import dev.vantage.module.cosmetic.Viewmodel;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves, scales, tilts and mirrors the held item before it renders. The transform is wrapped in push/pop:
 * pushed at the head of the method and popped at every return, so it is always undone.
 */
@Mixin(class_759.class)
public class ViewmodelMixin {

    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
    private void vantage$pose(class_742 player, float partial, float pitch, class_1268 hand, float swing,
                              class_1799 stack, float equip, class_4587 pose, class_11659 out, int light, CallbackInfo ci) {
        var v = Viewmodel.active();
        // The RETURN inject below pops this push whenever the method runs to its end.
        pose.method_22903();
        // With no active viewmodel the push is still left in place for the RETURN pop to balance.
        if (v == null) return;

        boolean main = hand == class_1268.field_5808;
        if (!main && !v.offHand.on()) {
            // The off hand is skipped entirely. Pop here: the RETURN inject never runs on a cancelled method.
            pose.method_22909();
            ci.cancel();
            return;
        }

        // side is +1 when this hand is on the right, -1 when on the left.
        boolean right = player.method_6068() == class_1306.field_6183;
        // Example: a right-handed player's main hand gives 1, their off hand gives -1, and a
        // left-handed main hand gives -1.
        float side = (right == main) ? 1f : -1f;
        // With mirror off, the x offset and tilt keep the same sign for both hands.
        float sx = v.mirror.on() ? side : 1f;

        // The z setting is applied negated.
        pose.method_46416(v.x.f() * sx, v.y.f(), -v.z.f());
        float s = v.scale.f();
        pose.method_22905(s, s, s);
        // A zero tilt skips the rotation. The tilt's sign follows sx, like the x offset.
        if (v.tilt.f() != 0f) pose.method_22907(class_7833.field_40718.rotationDegrees(-v.tilt.f() * sx));
        // Counted only when a transform was applied, never on the early returns.
        Viewmodel.applied++;
    }

    // Undo our push.
    @Inject(method = "method_3228", at = @At("RETURN"))
    private void vantage$unpose(class_742 player, float partial, float pitch, class_1268 hand, float swing,
                                class_1799 stack, float equip, class_4587 pose, class_11659 out, int light, CallbackInfo ci) {
        pose.method_22909();
    }
}
