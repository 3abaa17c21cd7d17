/*
 * Converts between block, chunk and packed-long chunk keys, and measures chunk gaps.
 */
package dev.vantage.core.util;

import net.minecraft.class_1923;
import net.minecraft.class_3532;
import net.minecraft.class_4076;

public final class ChunkMath {

	public static int chunk(int block) {
		return class_4076.method_18675(block);
	}

	public static int chunk(double coord) {
		// Flooring comes first, so coordinate -0.5 lands in the chunk of block -1, not block 0.
		return class_4076.method_18675(class_3532.method_15357(coord));
	}

	public static int minBlock(int chunk) {
		return class_4076.method_18688(chunk);
	}

	public static int maxBlock(int chunk) {
		return class_4076.method_32205(chunk, 15);
	}

	public static int centre(int chunk) {
		return class_4076.method_32205(chunk, 8);
	}

	public static long key(int cx, int cz) {
		return class_1923.method_8331(cx, cz);
	}

	public static long keyAt(double x, double z) {
		return class_1923.method_8331(chunk(x), chunk(z));
	}

	public static int keyX(long key) {
		return class_1923.method_8325(key);
	}

	public static int keyZ(long key) {
		return class_1923.method_8332(key);
	}

	/**
	 * This is the larger of the two axis gaps, so (0,0) to (3,-5) is 5.
	 */
	public static int chunkDistance(int ax, int az, int bx, int bz) {
		return Math.max(Math.abs(ax - bx), Math.abs(az - bz));
	}

	public static double distanceToChunk(double x, double z, int cx, int cz) {
		return Math.sqrt(distanceToChunkSq(x, z, cx, cz));
	}

	/**
	 * Each axis measures from the point to the chunk span [min, min+16], and the gap is 0 inside
	 * it. For x=20 and cx=0 the span is [0,16], so dx=4.
	 */
	public static double distanceToChunkSq(double x, double z, int cx, int cz) {
		double dx = gap(x, minBlock(cx), minBlock(cx) + 16.0);
		double dz = gap(z, minBlock(cz), minBlock(cz) + 16.0);
		return dx * dx + dz * dz;
	}

	private static double gap(double v, double lo, double hi) {
		return v < lo ? lo - v : (v > hi ? v - hi : 0.0);
	}

	private ChunkMath() {
	}
}
