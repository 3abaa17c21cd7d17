/*
 * Turns dimension keys into id strings, converts overworld and nether coordinates at a scale of 8,
 * and makes ids safe for file names.
 */
package dev.vantage.core.util;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class Dims {

	public static final double NETHER_SCALE = 8.0;

	public static final String NONE = "";
	public static final String OVERWORLD = "minecraft:overworld";
	public static final String NETHER = "minecraft:the_nether";
	public static final String END = "minecraft:the_end";

	public static String id(class_5321<class_1937> dimension) {
		// A null key gives NONE.
		return dimension == null ? NONE : dimension.method_29177().toString();
	}

	public static String id(class_1937 level) {
		return level == null ? NONE : id(level.method_27983());
	}

	public static boolean isNether(String id) {
		// Both the namespaced and the bare id are accepted.
		return NETHER.equals(id) || "the_nether".equals(id);
	}

	public static boolean isOverworld(String id) {
		return OVERWORLD.equals(id) || "overworld".equals(id);
	}

	public static double overworldToNether(double coord) {
		return coord / NETHER_SCALE;
	}

	public static double netherToOverworld(double coord) {
		return coord * NETHER_SCALE;
	}

	public static int overworldToNetherBlock(int block) {
		// floorDiv keeps negatives in the right cell, so -1 maps to -1, not 0.
		return Math.floorDiv(block, (int) NETHER_SCALE);
	}

	public static int netherToOverworldBlock(int block) {
		return block * (int) NETHER_SCALE;
	}

	public static String fileKey(String id) {
		// Every character outside [A-Za-z0-9._-] becomes "_", so "minecraft:the_end" becomes
		// "minecraft_the_end".
		return id.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private Dims() {
	}
}
