package dev.vantage.core;

import dev.vantage.core.seed.SeedOres;
import dev.vantage.module.finder.SeedCoal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;

/**
 * Scoring captured coal against seeds.
 *
 * <p>Collects the exposed coal in loaded chunks and measures how much of it a
 * seed's predicted ore explains, as a hit rate that can be compared against
 * control seeds.
 */
public final class SeedCrackScore
{

	private SeedCrackScore()
	{
	}

	/** All exposed coal in a chunk radius, by chunk. */
	public record Real(Map<Long, long[]> perChunk, int total)
	{
	}

	/** One seed's agreement with reality. */
	public record Score(long seed, int real, int hit, int chunksUsed)
	{
		public double rate()
		{
			return real == 0 ? 0.0 : hit / (double) real;
		}
	}

	private static final Set<class_2248> COAL = Set.of(class_2246.field_10418, class_2246.field_29219);

	/** Everything exposed in the square of (2*radius+1)^2 loaded chunks around
	 *  center. */
	public static Real collect(class_1937 level, class_1923 center, int radius)
	{
		Map<Long, long[]> out = new HashMap<>();
		int total = 0;
		class_2338.class_2339 pos = new class_2338.class_2339();
		class_2338.class_2339 scratch = new class_2338.class_2339();
		for (int dx = -radius; dx <= radius; dx++)
		{
			for (int dz = -radius; dz <= radius; dz++)
			{
				if (!(level.method_8398().method_12121(center.field_9181 + dx, center.field_9180 + dz, class_2806.field_12803, false) instanceof class_2818 chunk))
				{
					continue;
				}
				List<Long> found = new ArrayList<>();
				var sections = chunk.method_12006();
				for (int i = 0; i < sections.length; i++)
				{
					var s = sections[i];
					if (s == null || s.method_38292() || !s.method_12265().method_19526(st -> COAL.contains(st.method_26204())))
					{
						continue; // the palette gate: no coal in this section
					}
					int baseY = level.method_31607() + i * 16;
					for (int x = 0; x < 16; x++)
					{
						for (int y = 0; y < 16; y++)
						{
							for (int z = 0; z < 16; z++)
							{
								if (COAL.contains(s.method_12254(x, y, z).method_26204()))
								{
									int wx = (chunk.method_12004().field_9181 << 4) + x;
									int wy = baseY + y;
									int wz = (chunk.method_12004().field_9180 << 4) + z;
									if (exposed(level, pos.method_10103(wx, wy, wz), scratch))
									{
										found.add(class_2338.method_10064(wx, wy, wz));
									}
								}
							}
						}
					}
				}
				if (!found.isEmpty())
				{
					out.put(chunk.method_12004().method_8324(), found.stream().mapToLong(Long::longValue).toArray());
					total += found.size();
				}
			}
		}
		return new Real(out, total);
	}

	/** Neighbour directions for {@link #exposed}: a coal block counts when air or fluid
	 *  touches any of its 6 sides; neighbours in unloaded chunks don't count. The
	 *  neighbour positions are read through a reused scratch cursor. */
	private static final class_2350[] DIRS = class_2350.values();

	private static boolean exposed(class_1937 level, class_2338 pos, class_2338.class_2339 scratch)
	{
		for (class_2350 d : DIRS)
		{
			scratch.method_25505(pos, d);
			if (!(level.method_8398().method_12121(scratch.method_10263() >> 4, scratch.method_10260() >> 4, class_2806.field_12803, false) instanceof class_2818 chunk))
			{
				continue;
			}
			class_2680 st = chunk.method_8320(scratch);
			if (st.method_26215() || !st.method_26227().method_15769())
			{
				return true;
			}
		}
		return false;
	}

	/** The predicted coal positions in the 3x3 chunks around a chunk, emeralds
	 *  excluded. */
	private static Set<Long> predictedAround(SeedCoal seedCoal, long seed, int cx, int cz)
	{
		Set<Long> set = new HashSet<>();
		for (int dx = -1; dx <= 1; dx++)
		{
			for (int dz = -1; dz <= 1; dz++)
			{
				for (SeedOres.Ore ore : seedCoal.predict(seed, cx + dx, cz + dz))
				{
					if (!ore.emerald())
					{
						set.add(class_2338.method_10064(ore.x(), ore.y(), ore.z()));
					}
				}
			}
		}
		return set;
	}

	/** Score one seed against the captured coal over the richest chunks: a block
	 *  hits when it is among the predictions for the 3x3 chunks around its chunk. */
	public static Score score(SeedCoal seedCoal, long seed, Real real, int maxChunks)
	{
		int chunksUsed = 0;
		int hit = 0;
		int total = 0;
		for (long key : richest(real, maxChunks))
		{
			long[] ores = real.perChunk().get(key);
			Set<Long> pred = predictedAround(seedCoal, seed, class_1923.method_8325(key), class_1923.method_8332(key));
			for (long ore : ores)
			{
				if (pred.contains(ore))
				{
					hit++;
				}
			}
			total += ores.length;
			chunksUsed++;
		}
		return new Score(seed, total, hit, chunksUsed);
	}

	/** Spot-check ONE chunk: does this seed's prediction for that chunk alone explain
	 *  at least a fifth of its exposed coal? */
	public static boolean firstChunkHits(SeedCoal seedCoal, long seed, Real real, long chunkKey)
	{
		long[] ores = real.perChunk().get(chunkKey);
		Set<Long> pred = new HashSet<>();
		for (SeedOres.Ore ore : seedCoal.predict(seed, class_1923.method_8325(chunkKey), class_1923.method_8332(chunkKey)))
		{
			if (!ore.emerald())
			{
				pred.add(class_2338.method_10064(ore.x(), ore.y(), ore.z()));
			}
		}
		int hit = 0;
		for (long o : ores)
		{
			if (pred.contains(o))
			{
				hit++;
			}
		}
		return hit * 5 >= ores.length;
	}

	/** Chunk keys by exposed-coal count, descending, at most {@code max} of them. */
	public static List<Long> richest(Real real, int max)
	{
		List<Long> keys = new ArrayList<>(real.perChunk().keySet());
		keys.sort((a, b) -> Integer.compare(real.perChunk().get(b).length, real.perChunk().get(a).length));
		return keys.size() > max ? keys.subList(0, max) : keys;
	}

	/** Reads a seed's score against two control scores: RIGHT at an 80%+ hit rate with
	 *  both controls under 30%, WRONG at 20% or less, unclear otherwise. Needs at least
	 *  8 exposed coal blocks. */
	public static String verdict(Score s, Score c1, Score c2)
	{
		if (s.real() < 8)
		{
			return "not enough exposed coal yet (" + s.real() + ", need 8+): walk through caves and ravines first";
		}
		double ctl = Math.max(c1.rate(), c2.rate());
		return s.rate() >= 0.80D && ctl < 0.30D ? "looks RIGHT"
			: s.rate() <= 0.20D ? "looks WRONG"
			: "unclear (anti-xray fill or mined ore can lower it; try more chunks)";
	}
}
