package dev.vantage.mixin;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches the static render type factory, for custom render types. */
@Mixin(class_1921.class)
public interface RenderTypeInvoker {
    @Invoker("method_75940")
    static class_1921 vantage$create(String name, class_12247 setupState) {
        // The invoker replaces this body when the mixin applies. Reaching it means it did not.
        throw new AssertionError();
    }
}
