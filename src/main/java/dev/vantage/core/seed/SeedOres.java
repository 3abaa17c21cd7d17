package dev.vantage.core.seed;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2919;
import net.minecraft.class_3532;
import net.minecraft.class_6677;

/**
 * Seed-derived coal and emerald vein placement, deterministic from (seed, chunk).
 *
 * <p>Terrain lookups (replaceable targets, air, per-column floor) come from the
 * caller through {@link Terrain}. Emerald uses a separate target predicate
 * ({@link Terrain#emeraldTarget}) and biome gate ({@link Terrain#emeraldBiome}).
 */
public final class SeedOres {
	public static final int STEP = 6;
	/** Feature indices of the upper and lower coal veins. */
	public static int INDEX_UPPER = 9;
	public static int INDEX_LOWER = 10;
	/** Emerald feature index; a negative value disables emerald placement. */
	public static int INDEX_EMERALD = 33;
	private static final int SIZE = 17;
	private static final int EMERALD_SIZE = 3;

	public interface Terrain {
		boolean replaceable(int x, int y, int z);

		boolean air(int x, int y, int z);

		/** Floor height of the column at (x, z). */
		int floor(int x, int z);

		/** Emerald target match; default = replaceable. */
		default boolean emeraldTarget(int x, int y, int z) { return replaceable(x, y, z); }

		/** Emerald biome gate; default true. */
		default boolean emeraldBiome(int x, int y, int z) { return true; }
	}

	/** A placed ore block; list order is placement order. */
	public record Ore(int x, int y, int z, boolean upper, boolean emerald) {
		public Ore(int x, int y, int z, boolean upper) { this(x, y, z, upper, false); }
	}

	private SeedOres() {}

	public static List<Ore> coal(long seed, int cx, int cz, int minY, int height, Terrain t) {
		List<Ore> out = new ArrayList<>();
		Set<Long> placed = new HashSet<>();
		class_2919 random = new class_2919(new class_6677(0L));
		// This is the chunk origin in block coordinates; cx = -1 gives -16.
		int ox = cx << 4, oz = cz << 4;
		long deco = random.method_12661(seed, ox, oz);
		// Upper veins: 30 attempts, y uniform in [136, top].
		int top = minY + height - 1;
		random.method_12664(deco, INDEX_UPPER, STEP);
		for (int i = 0; i < 30; i++) {
			int x = random.method_43048(16) + ox;
			int z = random.method_43048(16) + oz;
			int y = between(random, 136, top);
			place(random, x, y, z, 0.0F, true, SIZE, minY, height, t, placed, out);
		}
		// Lower veins: 20 attempts, y is the sum of two uniforms spanning [0, 192].
		random.method_12664(deco, INDEX_LOWER, STEP);
		for (int i = 0; i < 20; i++) {
			int x = random.method_43048(16) + ox;
			int z = random.method_43048(16) + oz;
			// Two uniform draws over [0, 96] give y in [0, 192], most likely near 96.
			int span = 192, half = span / 2, rest = span - half;
			int y = 0 + between(random, 0, rest) + between(random, 0, half);
			place(random, x, y, z, 0.5F, false, SIZE, minY, height, t, placed, out);
		}
		return out;
	}

	public static List<Ore> emerald(long seed, int cx, int cz, int minY, int height, Terrain t) {
		List<Ore> out = new ArrayList<>();
		// It returns before any draw is made.
		if (INDEX_EMERALD < 0) return out;
		Set<Long> placed = new HashSet<>();
		class_2919 random = new class_2919(new class_6677(0L));
		int ox = cx << 4, oz = cz << 4;
		long deco = random.method_12661(seed, ox, oz);
		random.method_12664(deco, INDEX_EMERALD, STEP);
		// Routes target checks through the emerald-specific predicate.
		Terrain et = new Terrain() {
			@Override public boolean replaceable(int x, int y, int z) { return t.emeraldTarget(x, y, z); }
			@Override public boolean air(int x, int y, int z) { return t.air(x, y, z); }
			@Override public int floor(int x, int z) { return t.floor(x, z); }
		};
		// 100 attempts, y is -16 plus the sum of two uniforms spanning [0, 496].
		for (int i = 0; i < 100; i++) {
			int x = random.method_43048(16) + ox;
			int z = random.method_43048(16) + oz;
			// Two uniform draws over [0, 248] give y in [-16, 480], most likely near 232.
			int span = 496, half = span / 2, rest = span - half;
			int y = -16 + between(random, 0, rest) + between(random, 0, half);
			// Skipping here also skips the draws inside place, so the biome gate changes every
			// later attempt's values.
			if (!t.emeraldBiome(x, y, z)) continue; // position draws are consumed even when skipped
			// A discard of 0 places every replaceable cell, so air never matters for emerald.
			place(random, x, y, z, 0.0F, false, EMERALD_SIZE, minY, height, et, placed, out, true);
		}
		return out;
	}

	/** Uniform integer in [low, high]. */
	private static int between(class_2919 random, int low, int high) {
		return random.method_43048(high - low + 1) + low;
	}

	private static void place(class_2919 random, int bx, int by, int bz, float discard,
							  boolean upper, int size, int minY, int height, Terrain t,
							  Set<Long> placed, List<Ore> out) {
		place(random, bx, by, bz, discard, upper, size, minY, height, t, placed, out, false);
	}

	/**
	 * Rolls the vein's line segment and bounding box, and places it only if the
	 * box bottom lies at or below the floor of some column inside the box.
	 */
	private static void place(class_2919 random, int bx, int by, int bz, float discard,
							  boolean upper, int size, int minY, int height, Terrain t,
							  Set<Long> placed, List<Ore> out, boolean emerald) {
		float angle = random.method_43057() * (float) Math.PI;
		// For coal this is 17 / 8 = 2.125 blocks each way from the centre.
		float radius = size / 8.0F;
		int margin = class_3532.method_15386((size / 16.0F * 2 + 1) / 2.0F);
		double xA = bx + Math.sin(angle) * radius, xB = bx - Math.sin(angle) * radius;
		double zA = bz + Math.cos(angle) * radius, zB = bz - Math.cos(angle) * radius;
		double yA = by + random.method_43048(3) - 2, yB = by + random.method_43048(3) - 2;
		int minX = bx - class_3532.method_15386(radius) - margin;
		int bottomY = by - 2 - margin;
		int minZ = bz - class_3532.method_15386(radius) - margin;
		int spanXZ = 2 * (class_3532.method_15386(radius) + margin);
		int spanY = 2 * (2 + margin);
		boolean go = false;
		// The break leaves only the inner loop; the !go test stops the outer one.
		for (int sx = minX; sx <= minX + spanXZ && !go; sx++)
			for (int sz = minZ; sz <= minZ + spanXZ; sz++)
				if (bottomY <= t.floor(sx, sz)) { go = true; break; }
		if (!go) return;
		doPlace(random, discard, upper, emerald, size, xA, xB, zA, zB, yA, yB,
				minX, bottomY, minZ, spanXZ, spanY, minY, height, t, placed, out);
	}

	/** Samples balls along the segment, prunes contained balls, then writes
	 * replaceable blocks inside the remaining balls, applying the air-exposure discard. */
	private static void doPlace(class_2919 random, float discard, boolean upper, boolean emerald,
							   int size, double xA, double xB, double zA, double zB, double yA, double yB,
							   int minX, int bottomY, int minZ, int spanXZ, int spanY,
							   int minY, int height, Terrain t, Set<Long> placed, List<Ore> out) {
		BitSet bits = new BitSet(spanXZ * spanY * spanXZ);
		int count = size;
		double[] samples = new double[count * 4];
		for (int idx = 0; idx < count; idx++) {
			// The fraction runs from 0 to 16/17 and never reaches 1, so the B end is not sampled
			// exactly.
			float fraction = idx / (float) count;
			double sx = class_3532.method_16436(fraction, xA, xB);
			double sy = class_3532.method_16436(fraction, yA, yB);
			double sz = class_3532.method_16436(fraction, zA, zB);
			// With a size of 17, radiusRand lies in [0, 1.0625). Near the middle of the segment,
			// sin is about 1, giving radii up to about 1.56; at the ends they are about 0.5 to
			// 1.03.
			double radiusRand = random.method_43058() * count / 16.0;
			double sampleRadius = ((class_3532.method_15374((float) Math.PI * fraction) + 1.0F) * radiusRand + 1.0)
					/ 2.0;
			samples[idx * 4] = sx;
			samples[idx * 4 + 1] = sy;
			samples[idx * 4 + 2] = sz;
			samples[idx * 4 + 3] = sampleRadius;
		}
		for (int idx = 0; idx < count - 1; idx++) {
			if (samples[idx * 4 + 3] <= 0.0) continue;
			for (int other = idx + 1; other < count; other++) {
				if (samples[other * 4 + 3] <= 0.0) continue;
				double dx = samples[idx * 4] - samples[other * 4];
				double dy = samples[idx * 4 + 1] - samples[other * 4 + 1];
				double dz = samples[idx * 4 + 2] - samples[other * 4 + 2];
				double dr = samples[idx * 4 + 3] - samples[other * 4 + 3];
				// If the radius difference exceeds the centre distance, one ball lies wholly
				// inside the other, so the smaller one is marked -1 and skipped when writing.
				// Radii are otherwise at least 0.5, so a negative value only ever means pruned.
				if (dr * dr > dx * dx + dy * dy + dz * dz) {
					if (dr > 0.0) samples[other * 4 + 3] = -1.0;
					else samples[idx * 4 + 3] = -1.0;
				}
			}
		}
		for (int si = 0; si < count; si++) {
			double radius = samples[si * 4 + 3];
			if (radius < 0.0) continue;
			double cx = samples[si * 4], cy = samples[si * 4 + 1], cz = samples[si * 4 + 2];
			int x0 = Math.max(class_3532.method_15357(cx - radius), minX);
			int y0 = Math.max(class_3532.method_15357(cy - radius), bottomY);
			int z0 = Math.max(class_3532.method_15357(cz - radius), minZ);
			int x1 = Math.max(class_3532.method_15357(cx + radius), x0);
			int y1 = Math.max(class_3532.method_15357(cy + radius), y0);
			int z1 = Math.max(class_3532.method_15357(cz + radius), z0);
			for (int bx = x0; bx <= x1; bx++) {
				double nx = (bx + 0.5 - cx) / radius;
				if (nx * nx >= 1.0) continue;
				for (int by = y0; by <= y1; by++) {
					double ny = (by + 0.5 - cy) / radius;
					if (nx * nx + ny * ny >= 1.0) continue;
					for (int bz = z0; bz <= z1; bz++) {
						double nz = (bz + 0.5 - cz) / radius;
						if (nx * nx + ny * ny + nz * nz >= 1.0) continue;
						// Cells outside [minY, minY + height) are dropped before they touch the
						// mask or terrain.
						if (by < minY || by >= minY + height) continue;
						// The mask is per vein and indexed x fastest, then y, then z. It keeps a
						// block shared by two balls from being tested twice.
						int index = (bx - minX) + (by - bottomY) * spanXZ + (bz - minZ) * spanXZ * spanY;
						if (bits.get(index)) continue;
						bits.set(index);
						long pos = class_2338.method_10064(bx, by, bz);
						// The placed set spans every vein in one call, so overlapping veins never
						// report a block twice. It is checked before the discard roll, so repeats
						// consume no draw.
						if (placed.contains(pos)) continue;
						if (!t.replaceable(bx, by, bz)) continue;
						boolean place;
						if (discard <= 0.0F) place = true;
						else if (discard >= 1.0F) place = !adjacentAir(t, bx, by, bz);
						else place = random.method_43057() >= discard || !adjacentAir(t, bx, by, bz);
						if (!place) continue;
						placed.add(pos);
						out.add(new Ore(bx, by, bz, upper, emerald));
					}
				}
			}
		}
	}

	private static boolean adjacentAir(Terrain t, int x, int y, int z) {
		return t.air(x - 1, y, z) || t.air(x + 1, y, z)
				|| t.air(x, y - 1, z) || t.air(x, y + 1, z)
				|| t.air(x, y, z - 1) || t.air(x, y, z + 1);
	}
}
