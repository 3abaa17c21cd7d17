package dev.vantage.core.chunk;

import net.minecraft.class_2338;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

/**
 * A view of one block entity — its position, type and block state — captured on the client thread
 * so it can be handed to a worker thread instead of the live block entity.
 */
public record BlockEntityInfo(class_2338 pos, class_2591<?> type, class_2680 state) {}
