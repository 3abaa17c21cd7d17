/*
 * Scans loaded chunks for storage block entities, plus containers reported by HiddenStorage, and
 * keeps one Find per chunk keyed by dimension and chunk coordinates. Chunk load and data events,
 * and enabling the module, queue a scan through Chunks. The scan counts containers, applies the
 * weighted threshold, asks StashLogic for a verdict, and then adds, replaces or drops the chunk's
 * find. Finds live in an insertion-ordered map that is loaded for the current server key before
 * the first scan or tick on that server, and is written back through a JsonStore. Stored finds
 * drive chat alerts, optional waypoints and the in-world columns and labels.
 */
package dev.vantage.module.finder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Config;
import dev.vantage.core.HiddenStorage;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.Dims;
import dev.vantage.module.cosmetic.FindEvents;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.NumberSetting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2595;
import net.minecraft.class_2601;
import net.minecraft.class_2611;
import net.minecraft.class_2614;
import net.minecraft.class_2627;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3719;

/**
 * Marks chunks packed with storage blocks as stashes.
 */
public class StashFinder extends dev.vantage.core.Module {
	/**
	 * Compared in scan against a weighted count in which each shulker counts twice; the range runs
	 * from 2 to 100 in steps of 1.
	 */
	public final NumberSetting threshold = add(new NumberSetting(
			"Min storage", "Storage blocks in one chunk before it counts as a stash", 12.0, 2.0, 100.0, 1.0));
	public final BoolSetting chests = add(new BoolSetting("Chests", "Count chests and trapped chests", true));
	public final BoolSetting barrels = add(new BoolSetting("Barrels", "Count barrels", true));
	public final BoolSetting shulkers = add(new BoolSetting("Shulkers", "Count shulker boxes (each counts double)", true));
	public final BoolSetting hoppers = add(new BoolSetting("Hoppers etc.", "Count hoppers, droppers and dispensers", false));
	public final BoolSetting enderChests = add(new BoolSetting("Ender chests", "Count ender chests", false));
	/**
	 * When on, a chunk whose verdict is missing or is not STASH is never stored, and a stored find
	 * in such a chunk is removed on its next scan.
	 */
	public final BoolSetting onlyStashes = add(new BoolSetting("Only real stashes",
			"Skip farm output, sorters, grinders, shops and base storage. "
					+ "Old finds are judged again when you pass them", true));
	public final BoolSetting notify = add(new BoolSetting("Chat alert", "Message + sound when a new stash is found", true));
	public final BoolSetting waypoint = add(new BoolSetting("Auto waypoint", "Drop a waypoint on each new stash", false));
	public final BoolSetting show = add(new BoolSetting("Show in world", "Column + label over every stash", true));
	public final ColorSetting color = add(new ColorSetting("Color", "Marker colour", 0xFFAD879B));

	/**
	 * pct is null when the chunk had too few containers to be judged.
	 */
	public record Find(String dim, int x, int y, int z, int chests, int barrels, int shulkers, int other,
			long time, Integer pct, String why) {
		/**
		 * Raw sum with each shulker counted once, unlike the doubled weight used against the
		 * threshold; this number is also put in the waypoint name, which is how dropWaypoint
		 * matches it later.
		 */
		public int total() { return chests + barrels + shulkers + other; }
		/**
		 * Joins only the non-zero counts, so 5 chests and 2 shulkers give "5 chests, 2 shulkers",
		 * and all zero gives an empty string.
		 */
		public String detail() {
			List<String> p = new ArrayList<>();
			if (chests > 0) p.add(chests + " chests");
			if (barrels > 0) p.add(barrels + " barrels");
			if (shulkers > 0) p.add(shulkers + " shulkers");
			if (other > 0) p.add(other + " other");
			return String.join(", ", p);
		}
	}

	/** key = dim:cx:cz, one entry per chunk */
	private final Map<String, Find> finds = new LinkedHashMap<>();

	/**
	 * How many passes in a row a chunk has come up short of its stored find.
	 * Two are needed before the find gets replaced or thrown away.
	 */
	private final Map<String, Integer> strikes = new HashMap<>();


	/**
	 * Squares the horizontal offset between the chunk position value and the player and compares
	 * it with 48 squared, so no square root is taken; with no player nothing is near, so a short
	 * pass can never remove a find.
	 */
	private boolean nearPlayer(class_2818 chunk) {
		if (mc.field_1724 == null) return false;
		double dx = chunk.method_12004().method_33940() - mc.field_1724.method_23317();
		double dz = chunk.method_12004().method_33942() - mc.field_1724.method_23321();
		return dx * dx + dz * dz <= 48.0 * 48.0;
	}


	/**
	 * Removes every waypoint named "Stash <total>" at exactly the find's block, so it must be
	 * given the find as it was stored (with its old total) to match the waypoint added for it;
	 * looping over a copy lets the removal happen during the loop.
	 */
	private static void dropWaypoint(Find f) {
		var wp = Waypoints.get();
		for (var w : new ArrayList<>(wp.list())) {
			if (w.name != null && w.name.equals("Stash " + f.total()) && w.x == f.x() && w.y == f.y() && w.z == f.z()) {
				wp.remove(w);
			}
		}
	}

	/**
	 * Server key whose finds are in the map; empty means none are loaded, which blocks saving and
	 * gives the store a null path.
	 */
	private String loadedFor = "";


	public StashFinder() {
		super("Stash Finder", "Pings chunks packed with chests, barrels and shulkers", Category.FINDER);
		// Finds print in the map's insertion order, and a replaced find keeps its first slot
		// because LinkedHashMap.put on an existing key does not move it; with 25 finds, entries 15
		// to 24 are shown.
		add(new ActionSetting("List finds", "Print the last 10 stashes in chat", () -> {
			List<Find> l = new ArrayList<>(finds.values());
			if (l.isEmpty()) Chat.info("no stashes found yet");
			for (int i = Math.max(0, l.size() - 10); i < l.size(); i++) {
				Find f = l.get(i);
				Chat.info(Chat.coords(f.x(), f.y(), f.z()) + "  " + f.detail()
						+ "  " + f.dim().replace("minecraft:", ""));
			}
		}));
		// Empties the map and marks the store dirty, so the loaded server's file is written empty;
		// with no server loaded nothing is saved.
		add(new ActionSetting("Clear finds", "Forget every stash on this server", () -> {
			finds.clear();
			save();
			Chat.info("stashes cleared");
		}));
	}

	@Override
	protected void onEnable() {
		// With no world or player nothing is queued, and only later chunk events start scans.
		if (mc.field_1687 == null || mc.field_1724 == null) return;
		// Queue every chunk around the player that the scheduler already knows about.
		int r = mc.field_1690.method_38521() + 1;
		class_1923 pc = mc.field_1724.method_31476();
		for (int x = -r; x <= r; x++) {
			for (int z = -r; z <= r; z++) {
				if (Chunks.generation(pc.field_9181 + x, pc.field_9180 + z) >= 1) {
					enqueue(pc.field_9181 + x, pc.field_9180 + z);
				}
			}
		}
	}

	@Override public void onJoinWorld() { forgetWorld(); }
	/**
	 * Leaving the world also drops the strike counters, so a chunk needs two fresh short passes
	 * after that; joining and changing dimension keep them.
	 */
	@Override public void onLeaveWorld() { strikes.clear(); forgetWorld(); }
	@Override public void onDimensionChange() { forgetWorld(); }

	/** Makes the next tick load the finds again; nothing on disk is touched. */
	private void forgetWorld() { loadedFor = ""; }

	/**
	 * Queue a chunk for scanning and let the scheduler work out the rest.
	 */
	private void enqueue(int cx, int cz) {
		// The task looks the chunk up again by coordinates when it runs, so only a chunk still
		// present at that moment is scanned; it returns true either way.
		Chunks.submit(this, "scan", cx, cz, budget -> {
			if (mc.field_1687 != null) {
				if (mc.field_1687.method_2935().method_2857(cx, cz,
						class_2806.field_12803, false) instanceof class_2818 c) scan(c);
			}
			return true;
		});
	}

	@Override
	public void onChunkLoad(class_2818 chunk) { enqueue(chunk.method_12004().field_9181, chunk.method_12004().field_9180); }

	@Override
	public void onChunkData(class_2818 chunk) { enqueue(chunk.method_12004().field_9181, chunk.method_12004().field_9180); }

	@Override
	public void onTick() {
		// Reloads whenever the server key differs from the loaded one, which includes the reset
		// done by forgetWorld.
		String key = Config.serverKey();
		if (!key.equals(loadedFor)) load(key);
	}

	/** Lowest surface height at the chunk's corners and centre. */
	private int ground(class_2818 chunk) {
		// Samples the heightmap at the four corners and the centre (offsets 0, 15 and 8 from the
		// chunk origin) and keeps the minimum, so one low corner lowers the surface that
		// StashLogic measures buried containers against.
		int ox = chunk.method_12004().method_8326(), oz = chunk.method_12004().method_8328();
		int low = Integer.MAX_VALUE;
		for (int[] o : new int[][]{{0, 0}, {15, 0}, {0, 15}, {15, 15}, {8, 8}}) {
			low = Math.min(low, mc.field_1687.method_8624(class_2902.class_2903.field_13203, ox + o[0], oz + o[1]));
		}
		return low;
	}

	private void scan(class_2818 chunk) {
		// Chunks that BaseFinder.endCity reports are never scanned, so their finds are neither
		// added nor removed.
		if (BaseFinder.endCity(chunk)) return;
		// The chunk queue runs before this module's tick: load this server's finds first, or that load drops this one.
		if (!Config.serverKey().equals(loadedFor)) load(Config.serverKey());
		// sx, sy and sz sum the positions of every counted container so the find can sit at their
		// average.
		int ch = 0, ba = 0, sh = 0, ot = 0, hiddenHere = 0;
		long sx = 0, sy = 0, sz = 0;
		for (class_2586 be : chunk.method_12214().values()) {
			boolean hit = true;
			// Each block entity counts at most once, under the first enabled category it matches;
			// a type whose setting is off falls through and is usually left uncounted.
			if (be instanceof class_2595 && chests.on()) ch++;
			else if (be instanceof class_3719 && barrels.on()) ba++;
			else if (be instanceof class_2627 && shulkers.on()) sh++;
			else if (hoppers.on() && (be instanceof class_2614 || be instanceof class_2601)) ot++;
			else if (enderChests.on() && be instanceof class_2611) ot++;
			else hit = false;
			if (hit) { var p = be.method_11016(); sx += p.method_10263(); sy += p.method_10264(); sz += p.method_10260(); }
		}
		// Containers known from HiddenStorage that have no block entity in this chunk.
		for (var h : HiddenStorage.in(
				chunk.method_12004().field_9181, chunk.method_12004().field_9180)) {
			// Skips a hidden entry once a block entity exists at its position, so the same
			// container is not counted twice.
			if (chunk.method_8321(h.pos()) != null) continue; // a normal one arrived since
			boolean hit = true;
			class_2591<?> t = h.type();
			// Hidden entries count only in the chest, barrel and shulker categories; the hopper
			// and ender-chest settings have no effect on them.
			if ((t == class_2591.field_11914
					|| t == class_2591.field_11891)
					&& chests.on()) ch++;
			else if (t == class_2591.field_16411 && barrels.on()) ba++;
			else if (t == class_2591.field_11896 && shulkers.on()) sh++;
			else hit = false;
			if (hit) {
				sx += h.pos().method_10263(); sy += h.pos().method_10264(); sz += h.pos().method_10260();
				// hiddenHere counts only the hidden entries that were counted, and is what
				// StashLogic receives as its hidden total.
				hiddenHere++;
			}
		}
		int n = ch + ba + sh + ot;
		String dim = Dims.id(mc.field_1687);
		String id = dim + ":" + chunk.method_12004().field_9181 + ":" + chunk.method_12004().field_9180;
		Find old = finds.get(id);
		// Shulkers weigh double here: with a threshold of 12, 4 chests and 4 shulkers give 4 + 8 =
		// 12 and pass, though total() is only 8. The n == 0 check also keeps the division by n
		// below safe.
		if (n == 0 || ch + ba + sh * 2 + ot < threshold.i()) {
			// A find is only dropped from a chunk near the player, and only after
			// two passes in a row came up short.
			if (old != null && nearPlayer(chunk)
					&& strikes.merge(id, 1, Integer::sum) >= 2) {
				// merge returns the incremented count, so the first short pass stores 1 and keeps
				// the find, and the second reaches 2 and removes it; a chunk away from the player
				// never adds a strike.
				strikes.remove(id);
				finds.remove(id);
				dropWaypoint(old);
				save();
			}
			return;
		}
		// judge sees every storage block entity in the chunk whatever the category settings are,
		// plus hiddenHere.
		var verdict = StashLogic.judge(mc.field_1687, chunk, ground(chunk), hiddenHere);
		// Only chunks judged this way count as found, whatever is stored already.
		if (onlyStashes.on() && (verdict == null || !verdict.kind().equals(StashLogic.STASH))) {
			// A stored find that no longer holds up gets dropped.
			if (old != null) {
				// This removal is immediate and uses no strikes, unlike the short-count path
				// above.
				finds.remove(id);
				dropWaypoint(old);
				save();
			}
			return;
		}
		// Average position by integer division truncating toward zero, so containers at x 10 and
		// 13 give 23 / 2 = 11. With onlyStashes off, a null verdict gives a find with no pct and
		// no why.
		Find f = new Find(dim, (int) (sx / n), (int) (sy / n), (int) (sz / n), ch, ba, sh, ot,
				System.currentTimeMillis(),
				verdict == null ? null : verdict.pct(),
				verdict == null ? null : String.join(", ", verdict.why()));
		// A smaller count than stored has to show up twice before it replaces the find.
		boolean lower = old != null && old.total() > f.total();
		// An equal or larger count clears any strikes left over from earlier short passes.
		if (!lower) strikes.remove(id);
		// An already scored find isn't replaced by an equal or smaller one.
		if (old != null && old.pct() != null
				&& old.total() >= f.total()
				&& (!lower || strikes.merge(id, 1, Integer::sum) < 2)) return;
		// Reached when there is no old find, the old find has no pct, the new total is larger, or
		// on the second lower pass in a row; old 20 and new 15 return with one strike the first
		// time and replace on the next lower pass, while an unscored old find is replaced at once.
		strikes.remove(id);
		finds.put(id, f);
		save();
		// A changed find raises no alert and no FindEvents call; only its waypoint is moved, and
		// only when Auto waypoint is on.
		if (old != null) {
			// A find that changed: move the waypoint to match it.
			// Only ever the one this module dropped, never one of yours.
			if (waypoint.on()) {
				dropWaypoint(old);
				Waypoints.get().add("Stash " + f.total(), f.x(), f.y(), f.z(), color.argb());
			}
			return;
		}
		// Reached only for a chunk with no stored find, so each chunk alerts once until its find
		// is removed.
		FindEvents.marked("Stash",
				f.detail() == null ? "" : f.detail(), f.x(), f.y(), f.z());
		if (notify.on()) {
			// Takes the square root of the squared distance from the player to the find's block,
			// truncated to whole blocks.
			int dist = (int) Math.sqrt(mc.field_1724.method_5649(f.x(), f.y(), f.z()));
			Chat.alert(class_2561.method_43470("STASH ").method_54663(color.argb())
					.method_10852(class_2561.method_43470((f.pct() == null ? "" : f.pct() + "%  ")
							+ Chat.coords(f.x(), f.y(), f.z()) + "  " + f.detail() + "  " + dist + "m"
							+ (f.why() == null ? "" : "  " + f.why()))
							.method_54663(0xFFD3DCD4)), 1.4f);
		}
		if (waypoint.on()) Waypoints.get().add("Stash " + f.total(), f.x(), f.y(), f.z(), color.argb());
	}

	/** Confidence of the find for this chunk, null when there is none. */
	public Integer pctAt(int cx, int cz) {
		if (mc.field_1687 == null) return null;
		Find f = finds.get(Dims.id(mc.field_1687) + ":" + cx + ":" + cz);
		return f == null ? null : f.pct();
	}

	/** Chunks still waiting in the scheduler for this module. */
	public int pending() { return Chunks.pending(this); }

	/** 1 when this chunk holds a find, else 0. */
	public int inChunk(int cx, int cz) {
		// The key is built from the current dimension, so only finds in the player's dimension are
		// seen.
		return finds.containsKey(Dims.id(mc.field_1687) + ":" + cx + ":" + cz) ? 1 : 0;
	}

	@Override
	public String info() { return finds.isEmpty() ? null : String.valueOf(finds.size()); }

	@Override
	public void onRender3D(R3 r) {
		if (!show.on()) return;
		String dim = Dims.id(mc.field_1687);
		int minY = mc.field_1687.method_31607(), maxY = mc.field_1687.method_31600();
		int c = color.argb();
		for (Find f : finds.values()) {
			if (!f.dim().equals(dim)) continue;
			// Snaps the find to its chunk's centre: x = -37 gives -37 >> 4 = -3, then << 4 = -48,
			// then + 8 = -40; the arithmetic shift keeps negative coordinates in the right chunk.
			double cx = (f.x() >> 4 << 4) + 8, cz = (f.z() >> 4 << 4) + 8;
			// Finds more than 1024 blocks from the camera on either axis are skipped, and labels
			// also need the find within 512 blocks.
			if (Math.abs(cx - r.cam.field_1352) > 1024 || Math.abs(cz - r.cam.field_1350) > 1024) continue;
			// A column 4 blocks wide spans from the world's lowest to highest build height; OR
			// with 0xFF000000 makes it fully opaque whatever alpha the colour has.
			r.column(new class_238(cx - 2, minY, cz - 2, cx + 2, maxY, cz + 2), c | 0xFF000000, 1.4f, 0, cx, cz);
			r.kind("stash");
			EspStyle.box(r, new class_238(
					f.x(), f.y(), f.z(), f.x() + 1, f.y() + 1, f.z() + 1), c, true);
			var lp = new class_243(f.x() + 0.5, f.y() + 2, f.z() + 0.5);
			if (lp.method_1022(r.cam) < 512) r.label(lp, "STASH " + (f.pct() == null ? "?  " : f.pct() + "%  ") + f.detail(), c);
		}
	}

	private Path file(String key) {
		return Config.dir().resolve("stashes").resolve(key + ".json");
	}

	/**
	 * The path supplier gives null while no server is loaded; the loader replaces the map contents
	 * with the parsed map in file order, or leaves it empty when the file parses to null.
	 */
	private final JsonStore store = new JsonStore("stashes", () -> loadedFor.isEmpty() ? null : file(loadedFor), 1, () -> GSON.toJsonTree(finds), (root, v) -> {
		Map<String, Find> m = GSON.fromJson(root, new TypeToken<LinkedHashMap<String, Find>>() {
		}.getType());
		finds.clear();
		if (m != null) finds.putAll(m);
	}).pretty();
	/**
	 * As a static field, GSON is set up before any instance field, so the store's lambdas can use
	 * it.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private void load(String key) {
		// loadedFor is set first so the store's path supplier resolves the new server's file; a
		// failed load leaves the map empty rather than holding the previous server's finds.
		loadedFor = key;
		if (!store.load()) finds.clear();
	}

	private void save() {
		// Only marks the store dirty; with no server loaded, changes stay in memory.
		if (loadedFor.isEmpty()) return;
		store.markDirty();
	}

	@Override
	public int labelClass() {
		return 1;
	}

	@Override
	public boolean groupsBoxes() {
		return true;
	}
}
