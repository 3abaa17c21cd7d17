/*
 * Classifies a chunk's containers for StashFinder by checking, in a fixed order, for signs,
 * spawners, sorters, hopper-fed farms and workstations, each of which returns a zero-percent
 * verdict with one reason. A chunk that passes all of these gets a confidence score built by
 * multiplying a miss factor for each stash-like trait. It is called a stash at 50 percent or more.
 * judge reads only the chunk's block entities, the blocks next to each container and the world
 * heightmap, and keeps no state between calls.
 */
package dev.vantage.module.finder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2587;
import net.minecraft.class_2589;
import net.minecraft.class_2595;
import net.minecraft.class_2599;
import net.minecraft.class_2605;
import net.minecraft.class_2609;
import net.minecraft.class_2627;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3481;
import net.minecraft.class_3719;

/**
 * Tells a real stash apart from shops, grinders, sorters, farm output and base
 * storage by looking at the chunk: how many containers, how close together,
 * what touches them, and where they sit relative to the surrounding surface.
 */
public final class StashLogic {
	// The verdict kind that counts as a real stash.
	public static final String STASH = "Stash";

	/**
	 * MANY and HUGE are compared against n, which includes hidden containers.
	 */
	private static final int MANY = 12;        // storage blocks in one chunk
	private static final int HUGE = 27;        // a lot more storage blocks in one chunk
	private static final int BURIED = 4;       // blocks below the surrounding ground
	private static final int CLOSE = 2;        // neighbours within this many blocks
	private static final int MIN_STORAGE = 4;
	private static final int COMPARATORS = 4;
	private static final int WORKSTATIONS = 3;

	public record Verdict(String kind, int pct, int storage, List<String> why) {}

	/** Whether the block is any kind of sign. */
	private static boolean sign(class_2680 s) {
		return s.method_26164(class_3481.field_41282);
	}

	/**
	 * @param surface lowest surface height around the chunk, used to see buriedness
	 * @param hidden containers known in this chunk that have no block entity here
	 */
	public static Verdict judge(class_1937 level, class_2818 chunk, int surface, int hidden) {
		// Only the three storage types get positions; hidden containers add to n but are never
		// checked for neighbours, signs or height.
		List<class_2338> storage = new ArrayList<>();
		int shulkers = 0, comparators = 0, workstations = 0;
		boolean spawner = false;
		for (class_2586 be : chunk.method_12214().values()) {
			if (be instanceof class_2595 || be instanceof class_3719 || be instanceof class_2627) {
				storage.add(be.method_11016());
			}
			if (be instanceof class_2627) shulkers++;
			if (be instanceof class_2599) comparators++;
			if (be instanceof class_2636) spawner = true;
			if (be instanceof class_2609
					|| be instanceof class_2587
					|| be instanceof class_2605
					|| be instanceof class_2589) workstations++;
		}
		int n = storage.size() + hidden;
		// Below four containers there is no verdict, and StashFinder stores a find with no pct
		// only when Only real stashes is off.
		if (n < MIN_STORAGE) return null;

		// Who feeds these, and whether anything labels them.
		int fed = 0, signs = 0, close = 0, underSky = 0, buried = 0;
		for (class_2338 p : storage) {
			boolean hopper = false, labelled = false;
			// All six neighbours are checked, and one hopper block or one sign on any side marks
			// the container.
			for (class_2350 d : class_2350.values()) {
				var s = level.method_8320(p.method_10093(d));
				hopper |= s.method_27852(class_2246.field_10312);
				labelled |= sign(s);
			}
			if (hopper) fed++;
			if (labelled) signs++;
			// close counts containers that have at least one other within 2 blocks on every axis;
			// the break keeps each container from counting more than once.
			for (class_2338 o : storage) {
				if (o != p && Math.abs(o.method_10263() - p.method_10263()) <= CLOSE
						&& Math.abs(o.method_10264() - p.method_10264()) <= CLOSE
						&& Math.abs(o.method_10260() - p.method_10260()) <= CLOSE) {
					close++;
					break;
				}
			}
			// underSky holds when the block above the container is at or above the surface height
			// of its column.
			if (p.method_10264() + 1 >= level.method_8624(class_2902.class_2903.field_13203,
					p.method_10263(), p.method_10260())) underSky++;
			if (p.method_10264() < surface - BURIED) buried++;
		}
		// The floor of 1 matters when every container is hidden: with seen 0, signs * 10 >= 0
		// would mark the chunk as a shop.
		int seen = Math.max(1, storage.size());

		// Somebody built this on purpose and labelled it.
		if (signs * 10 >= seen * 3) {
			// Fires when at least 30 percent of containers carry signs, for example 3 of 10.
			return new Verdict("Shop", 0, n, List.of(signs + " of " + seen + " containers have signs on them"));
		}
		// The first rule that matches wins, so a chunk with a spawner is a grinder even if it also
		// has workstations.
		if (spawner) {
			return new Verdict("Grinder", 0, n, List.of("a spawner in the chunk: mob drops go here"));
		}
		// Hoppers together with comparators make a sorting system.
		if (comparators >= COMPARATORS && fed * 4 >= seen) {
			// Needs at least 4 comparators and a quarter of the containers fed by hoppers.
			return new Verdict("Sorter", 0, n, List.of("hoppers and " + comparators + " comparators sort into these"));
		}
		if (fed * 2 >= seen) {
			// Half or more of the containers fed, whatever the comparator count.
			return new Verdict("Farm storage", 0, n, List.of("hoppers run into " + fed + " of " + seen + " containers"));
		}
		// Enough workstations around means players live here.
		if (workstations >= WORKSTATIONS) {
			return new Verdict("Base storage", 0, n,
					List.of(workstations + " workstations and beds around it: people live here"));
		}

		List<String> why = new ArrayList<>();
		// Each trait multiplies miss down, and pct = round((1 - miss) * 100): 15 containers (0.7),
		// nothing fed (0.85) and packed (0.9) give miss 0.5355 and 46, which is only Storage;
		// adding under cover (0.85) gives 0.455 and 54, which is a stash.
		double miss = 1.0;
		if (n >= HUGE) { miss *= 0.6; why.add(n + " containers in one chunk"); }
		else if (n >= MANY) { miss *= 0.7; why.add(n + " containers in one chunk"); }
		// Loot gets put there by hand, so nothing feeds it.
		if (fed == 0) { miss *= 0.85; why.add("nothing feeds them, somebody filled them by hand"); }
		// Loot keeps its pile: packed together.
		if (close * 10 >= seen * 7) { miss *= 0.9; why.add("packed together"); }
		// Buried and under cover exclude each other, so a mostly buried chunk never gets the cover
		// factor as well.
		if (buried * 2 >= seen) { miss *= 0.65; why.add("below the surface"); }
		else if (underSky * 2 < seen) { miss *= 0.85; why.add("kept under cover"); }
		if (shulkers >= 2) { miss *= 0.7; why.add(shulkers + " shulkers, that's packed loot"); }
		// Any hidden container halves miss by itself.
		if (hidden > 0) { miss *= 0.5; why.add(hidden + " hidden from you by the server"); }

		int pct = (int) Math.round((1 - miss) * 100);
		return new Verdict(pct >= 50 ? STASH : "Storage", pct, n, why);
	}

	private StashLogic() {}
}
