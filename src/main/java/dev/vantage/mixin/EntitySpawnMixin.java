package dev.vantage.mixin;

import dev.vantage.core.event.EntitySpawnEvent;

import net.minecraft.class_1297;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires an event for every entity added to the client world. */
@Mixin(class_638.class)
public class EntitySpawnMixin {
    @Inject(method = "method_53875", at = @At("TAIL"))
    private void vantage$entitySpawn(class_1297 entity, CallbackInfo ci) {
        EntitySpawnEvent.fire(entity);
    }
}
