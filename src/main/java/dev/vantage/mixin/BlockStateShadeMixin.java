package dev.vantage.mixin;

import dev.vantage.module.render.Xray;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While xray is on, a block it hides reports full shade brightness, so a block that is never drawn
 * doesn't darken the faces that still are. require=1 so a renamed method fails loudly instead of
 * silently bringing the shading back.
 */
@Mixin(targets = "net/minecraft/class_4970$class_4971")
public class BlockStateShadeMixin {
    @Inject(method = "method_26210", at = @At("HEAD"), cancellable = true, require = 1)
    private void vantage$hiddenCastsNoShade(class_1922 level, class_2338 pos, CallbackInfoReturnable<Float> cir) {
        if (Xray.active() && !Xray.shows((class_2680) (Object) this))
            cir.setReturnValue(1.0f); // nothing to be in shadow from
    }

}
