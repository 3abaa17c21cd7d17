package dev.vantage.mixin;

import dev.vantage.module.client.FastXp;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Lets {@link FastXp} adjust the item-use cooldown at the start of each client tick.
 */
@Mixin(class_310.class)
public class FastXpMixin {

    @Shadow private int field_1752;

    /**
     * Runs at the head of every tick, so the value FastXp returns is what the rest of this tick's
     * vanilla code sees.
     */
    @Inject(method = "method_1508", at = @At("HEAD"))
    private void vantage$fastXp(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        field_1752 = FastXp.adjust((class_310) (Object) this, field_1752);
    }
}
