package dev.vantage.core.chunk;

import java.util.List;

import net.minecraft.class_2826;

/**
 * Immutable capture of one loaded chunk's sections and block entities.
 *
 * Built on the client thread by copying each section, so a scanner reads the copies and never
 * touches the live chunk.
 */
public record ChunkSnapshot(
		int cx, int cz,
		int generation,                     // ChunkIndex generation this was captured from
		int minSectionY,                    // index 0 of `sections` is this Y
		class_2826[] sections,
		List<BlockEntityInfo> blockEntities
) {}
