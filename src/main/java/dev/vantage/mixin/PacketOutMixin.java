/*
 * Fires PacketOutEvent at the head of the connection's send method for packets going out in one
 * direction and sent from the client thread; packets that miss either check pass through with no
 * event.
 */
package dev.vantage.mixin;

import dev.vantage.core.event.PacketOutEvent;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class PacketOutMixin {
    /**
     * Shadows the connection's direction getter; its result is compared with field_11941 to pick
     * the packets that fire the event.
     */
    @Shadow public abstract class_2598 method_36122();

    @Inject(method = "method_52906(Lnet/minecraft/class_2596;Lio/netty/channel/ChannelFutureListener;Z)V", at = @At("HEAD"))
    private void vantage$packetOut(class_2596<?> packet, ChannelFutureListener listener, boolean flush, CallbackInfo ci) {
        // Only packets going out in this direction, and only when sent from the client thread.
        if (method_36122() != class_2598.field_11941) return;
        class_310 mc = class_310.method_1551();
        // A null client, as can happen before it is created, or a call from another thread, fires
        // no event.
        if (mc == null || !mc.method_18854()) return;

        PacketOutEvent.fire(packet);
    }
}
