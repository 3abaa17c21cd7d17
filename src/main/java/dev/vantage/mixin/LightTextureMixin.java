package dev.vantage.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.vantage.module.render.Fullbright;

import net.minecraft.class_310;
import net.minecraft.class_7172;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lights the lightmap with Fullbright's gamma in place of the Brightness option while it is active. */
@Mixin(class_765.class)
public class LightTextureMixin {

    @WrapOperation(method = "method_3313", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7172;method_41753()Ljava/lang/Object;"))
    private Object vantage$gamma(class_7172<?> option, Operation<Object> original) {
        // Only the Brightness option is replaced; the update's other options read as usual.
        if (Fullbright.active() && option == class_310.method_1551().field_1690.method_42473()) return Fullbright.gamma();
        return original.call(option);
    }
}
