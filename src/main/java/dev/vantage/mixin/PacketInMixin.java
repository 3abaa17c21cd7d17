package dev.vantage.mixin;

import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.event.PacketInEvent;

import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_8042;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires {@link PacketInEvent} and {@link PacketHandledEvent} for packets handled by the client play
 * listener. A bundle fires the events once for each packet it carries.
 */
@Mixin(targets = "net/minecraft/class_11980$class_11981")
public class PacketInMixin {
    @Shadow @Final private class_2547 comp_4821;
    @Shadow @Final private class_2596<?> comp_4822;

    /** Before the packet is handled. */
    @Inject(method = "method_74450", at = @At("HEAD"))
    private void vantage$packetIn(CallbackInfo ci) {
        // The size check skips unpacking bundles when no one listens. Only class_2602 listeners
        // fire events.
        if (!((Object) comp_4821 instanceof class_2602) || PacketInEvent.CHANNEL.size() == 0) return;
        // Each packet in the bundle fires separately, in iteration order. The bundle itself never
        // fires.
        if ((Object) comp_4822 instanceof class_8042 bundle) {
            for (class_2596<?> sub : bundle.method_48324()) PacketInEvent.fire(sub);
        } else {
            PacketInEvent.fire(comp_4822);
        }
    }

    /** After the packet has been handled. */
    @Inject(method = "method_74450", at = @At("TAIL"))
    private void vantage$packetHandled(CallbackInfo ci) {
        // Checked apart from the HEAD hook, so a listener added during handling can get Handled
        // without the matching In.
        if (!((Object) comp_4821 instanceof class_2602) || PacketHandledEvent.CHANNEL.size() == 0) return;
        if ((Object) comp_4822 instanceof class_8042 bundle) {
            for (class_2596<?> sub : bundle.method_48324()) PacketHandledEvent.fire(sub);
        } else {
            PacketHandledEvent.fire(comp_4822);
        }
    }
}
