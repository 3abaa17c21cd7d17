/*
 * Hooks the start of a living entity's jump. Only for the client's own player, and only while
 * JumpCircles is active, the entity is passed to JumpCircles.jumped.
 */
package dev.vantage.mixin;

import dev.vantage.module.cosmetic.JumpCircles;

import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies jump circles when the local player jumps. */
@Mixin(class_1309.class)
public class JumpMixin {

    @Inject(method = "method_6043()V", at = @At("HEAD"))
    private void vantage$jump(CallbackInfo ci) {
        // Every living entity shares this method, so the identity check stops other mobs and
        // players from creating circles.
        if ((Object) this != class_310.method_1551().field_1724) return;
        JumpCircles j = JumpCircles.active();
        // A null from active() means no circle is recorded for this jump.
        if (j != null) j.jumped((class_1309) (Object) this);
    }
}
