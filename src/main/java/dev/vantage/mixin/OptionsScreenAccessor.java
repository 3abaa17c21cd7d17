package dev.vantage.mixin;

import net.minecraft.class_429;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** What the options screen was opened over. */
@Mixin(class_429.class)
public interface OptionsScreenAccessor {
    /**
     * Getter only. Nothing is written through this accessor.
     */
    @Accessor("field_2501") class_437 vantage$lastScreen();
}
