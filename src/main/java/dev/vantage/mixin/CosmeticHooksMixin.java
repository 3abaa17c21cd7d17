package dev.vantage.mixin;

import dev.vantage.module.cosmetic.DigBurst;
import dev.vantage.module.cosmetic.HitParticles;
import dev.vantage.module.cosmetic.HitTracker;
import dev.vantage.module.cosmetic.LootSparkle;
import dev.vantage.module.finder.DeepLeaks;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks on starting to break a block, on using an item on a block and on attacking an entity: they
 * feed the dig, loot and hit cosmetics, and report the player's own breaks to the leak finder.
 */
@Mixin(class_636.class)
public class CosmeticHooksMixin {

    @Inject(method = "method_2899(Lnet/minecraft/class_2338;)Z", at = @At("HEAD"))
    private void vantage$dig(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        DeepLeaks.noteOwnBreak(pos); // the player's own break, reported to the leak finder
        DigBurst d = DigBurst.active();
        if (d != null) d.begin(pos);
    }

    @Inject(method = "method_2899(Lnet/minecraft/class_2338;)Z", at = @At("RETURN"))
    private void vantage$dug(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        DigBurst d = DigBurst.active();
        if (d != null) d.end(cir.getReturnValueZ());
    }

    @Inject(method = "method_2896(Lnet/minecraft/class_746;Lnet/minecraft/class_1268;Lnet/minecraft/class_3965;)Lnet/minecraft/class_1269;", at = @At("HEAD"))
    private void vantage$use(class_746 player, class_1268 hand, class_3965 hit,
                             CallbackInfoReturnable<class_1269> cir) {
        LootSparkle l = LootSparkle.active();
        if (l != null) l.clicked(hit.method_17777());
    }

    /** HEAD, so the crit test still reads the player's state from before the attack resets it. */
    @Inject(method = "method_2918(Lnet/minecraft/class_1657;Lnet/minecraft/class_1297;)V", at = @At("HEAD"))
    private void vantage$attack(class_1657 player, class_1297 target, CallbackInfo ci) {
        HitTracker.hit(target);
        HitParticles h = HitParticles.active();
        if (h != null) h.burst(target);
    }
}
