/*
 * Keeps a per-server list of Waypoint records, added by hand, by the "Add here" action or on
 * death, and draws each one as a box with an optional beam and label. The list is loaded lazily by
 * ensureLoaded whenever Config.serverKey() differs from loadedFor, and the world and dimension
 * hooks clear loadedFor so the next access reloads. JsonStore writes the list with Gson to
 * waypoints/<key>.json under Config.dir(), and save() only marks it dirty. Rendering maps points
 * between overworld and nether through Dims, and only the newest deathBeams points named "Death
 * ..." keep a beam.
 */
package dev.vantage.module.finder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Config;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.Dims;
import dev.vantage.core.util.Fmt;
import dev.vantage.gui.WaypointScreen;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;

/** Named points per server, drawn as a beam through the world height with a label. */
public class Waypoints extends Module {

	/**
	 * Public fields are what Gson writes and reads. dim holds a dimension id string compared with
	 * equals in add, shownPos and onRender3D.
	 */
	public static class Waypoint {
		public String name;
		public int x, y, z;
		public String dim;
		public int color;
		public boolean visible = true;

		public Waypoint(String name, int x, int y, int z, String dim, int color) {
			this.name = name; this.x = x; this.y = y; this.z = z;
			this.dim = dim; this.color = color;
		}
	}

	/**
	 * "Add here" picks a colour by list.size() % 7, so a list of 8 points gives the ninth point
	 * index 1.
	 */
	public static final int[] PALETTE = {
			0xFF6CBC7A, 0xFF78A8A8, 0xFFE0BD62, 0xFFDE6F4D, 0xFFAD879B, 0xFF7FBEA4, 0xFFEEF3EE
	};

	public final BoolSetting beams = add(new BoolSetting("Beams", "Vertical line through the whole world height", true));
	public final BoolSetting labels = add(new BoolSetting("Labels", "Name and distance above the point", true));
	public final NumberSetting maxDist = add(new NumberSetting("Max distance", "Hide waypoints further than this (0 = no limit)", 0, 0, 30000, 100));
	public final BoolSetting deaths = add(new BoolSetting("Death points", "Drop a waypoint where you die", true));
	public final NumberSetting deathBeams = add(new NumberSetting("Death beams",
			"Only the newest N death points keep their beam. Box and label stay for all of them.",
			3, 0, 20, 1));
	/** Death beams actually drawn in the last frame. */
	public static int deathBeamsDrawn;
	public final BoolSetting netherCoords = add(new BoolSetting("Cross-dimension", "Show overworld points in the Nether (/8) and the other way round", true));

	private final List<Waypoint> list = new ArrayList<>();
	/**
	 * An empty key means nothing is loaded: save() then writes nothing and the store's path
	 * supplier returns null.
	 */
	private String loadedFor = "";
	private boolean wasDead;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public Waypoints() {
		super("Waypoints", "Saved points with beams and distance labels", Category.FINDER);
		onByDefault();

		add(new ActionSetting("Open manager", "List, add, hide and delete waypoints",
				() -> mc.method_1507(new WaypointScreen(mc.field_1755))));
		add(new ActionSetting("Add here", "Waypoint at your feet", () -> {
			if (mc.field_1724 == null) return;
			var p = mc.field_1724.method_24515();
			// The default name counts from the current size, so with 2 points the new one is
			// "Point 3". After removals, names can repeat.
			add("Point " + (list.size() + 1), p.method_10263(), p.method_10264(), p.method_10260(), PALETTE[list.size() % PALETTE.length]);
		}));
	}

	public static Waypoints get() { return Modules.get(Waypoints.class); }

	public List<Waypoint> list() { ensureLoaded(); return list; }

	/**
	 * Without a world this returns at once, so list() then returns whatever was loaded before,
	 * possibly nothing.
	 */
	public void ensureLoaded() {
		if (mc.field_1687 == null) return;
		String key = Config.serverKey();
		if (!key.equals(loadedFor)) load(key);
	}

	/**
	 * A point in the same dimension at the same block returns the existing record unchanged,
	 * ignoring the new name and colour, with no save and no chat message.
	 */
	public Waypoint add(String name, int x, int y, int z, int color) {
		ensureLoaded();
		String dim = mc.field_1687 == null ? "minecraft:overworld" : Dims.id(mc.field_1687);
		for (var w : list) {
			if (w.dim.equals(dim) && w.x == x && w.y == y && w.z == z) return w;
		}
		var w = new Waypoint(name, x, y, z, dim, color);
		list.add(w);
		save();
		Chat.send(class_2561.method_43470("waypoint ").method_54663(0xFF7D8A80)
				.method_10852(class_2561.method_43470(name).method_54663(color))
				.method_10852(class_2561.method_43470(" at " + Chat.coords(x, y, z)).method_54663(0xFF7D8A80)));
		return w;
	}

	/**
	 * Waypoint does not override equals, so this removes the given instance by identity.
	 */
	public void remove(Waypoint w) { list.remove(w); save(); }

	@Override public void onJoinWorld() { forgetWorld(); }
	@Override public void onLeaveWorld() { forgetWorld(); }
	@Override public void onDimensionChange() { forgetWorld(); }

	/** Drop the loaded-for key and the death flag. Called on world and dimension changes. */
	private void forgetWorld() {
		loadedFor = "";
		// The next tick compares against false, so a player already dead after a world change gets
		// one death point.
		wasDead = false;
	}

	@Override
	public void onTick() {
		ensureLoaded();
		// Only the change from alive to dead adds a point, so lying dead for many ticks adds one.
		// The name is "Death " plus local HH:mm, for example "Death 14:05".
		boolean dead = mc.field_1724.method_29504();
		if (dead && !wasDead && deaths.on()) {
			var p = mc.field_1724.method_24515();
			add("Death " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")),
					p.method_10263(), p.method_10264(), p.method_10260(), 0xFFDE6F4D);
		}
		wasDead = dead;
	}

	/** Where a waypoint should be drawn relative to the current dimension, or null if it can't. */
	public class_243 shownPos(Waypoint w) {
		// Same-dimension points sit at the block's centre. Overworld and nether points are
		// converted through Dims, and any other pairing returns null and is not drawn.
		String dim = Dims.id(mc.field_1687);
		if (w.dim.equals(dim)) return new class_243(w.x + 0.5, w.y, w.z + 0.5);
		if (!netherCoords.on()) return null;
		if (dim.equals("minecraft:the_nether") && w.dim.equals("minecraft:overworld"))
			return new class_243(Dims.overworldToNether(w.x) + 0.5, w.y, Dims.overworldToNether(w.z) + 0.5);
		if (dim.equals("minecraft:overworld") && w.dim.equals("minecraft:the_nether"))
			return new class_243(Dims.netherToOverworld(w.x) + 0.5, w.y, Dims.netherToOverworld(w.z) + 0.5);
		return null;
	}

	@Override
	public void onRender3D(R3 draw) {
		int minY = mc.field_1687.method_31607();
		int maxY = mc.field_1687.method_31600();

		// The newest death points keep their beam; older ones lose it.
		Set<Waypoint> beamed = Collections.newSetFromMap(new IdentityHashMap<>());
		// The loop walks backwards because add() appends, so the newest death points use the
		// budget first. Every point that is not a death point gets a beam, and hidden or distant
		// death points still use up the budget: with a budget of 3 and 5 deaths, only the last 3
		// qualify.
		int budget = deathBeams.i();
		for (int i = list.size() - 1; i >= 0; i--) {
			Waypoint w = list.get(i);
			if (!w.name.startsWith("Death ")) beamed.add(w);
			else if (budget > 0) { beamed.add(w); budget--; }
		}
		int drawnDeaths = 0;

		for (var w : list) {
			if (!w.visible) continue;
			class_243 pos = shownPos(w);
			if (pos == null) continue;
			double dist = draw.cam.method_1022(pos);
			// A Max distance of 0 disables this cutoff.
			if (maxDist.get().doubleValue() > 0 && dist > maxDist.get().doubleValue()) continue;

			boolean foreign = !w.dim.equals(Dims.id(mc.field_1687));
			// Points from the other dimension keep their RGB but get alpha 0x90, so 0xFF6CBC7A
			// becomes 0x906CBC7A.
			int col = foreign ? (w.color & 0x00FFFFFF) | 0x90000000 : w.color;

			if (beams.on() && beamed.contains(w)) {
				EspStyle.beam(draw, pos.field_1352, minY, maxY, pos.field_1350, col);
				// Only beams actually drawn are counted, so deathBeamsDrawn can fall below the
				// budget when qualifying points are hidden or out of range.
				if (w.name.startsWith("Death ")) drawnDeaths++;
			}
			EspStyle.box(draw, new class_238(pos.field_1352 - 0.5, pos.field_1351, pos.field_1350 - 0.5, pos.field_1352 + 0.5, pos.field_1351 + 1, pos.field_1350 + 0.5), col, true);

			if (labels.on()) {
				// A point 500 blocks away gets its label placed 128 blocks from the camera along
				// the same direction, while the text still shows the true 500-block distance.
				class_243 lp = pos.method_1031(0, 1.6, 0);
				// Pull far labels in to 128 blocks from the camera.
				if (dist > 128) lp = draw.cam.method_1019(lp.method_1020(draw.cam).method_1029().method_1021(128));
				draw.label(lp, w.name + (foreign ? " *" : "") + "  " + Fmt.distance(dist), col);
			}
		}
		deathBeamsDrawn = drawnDeaths;
	}

	// persistence
	private java.nio.file.Path file(String key) { return Config.dir().resolve("waypoints").resolve(key + ".json"); }

	// One file per server key, written without a version.
	private final JsonStore store = new JsonStore("waypoints", () -> loadedFor.isEmpty() ? null : file(loadedFor),
			1, () -> GSON.toJsonTree(list),
			(root, note) -> {
				// The loaded JSON replaces the whole list, and a null result leaves it empty
				// rather than keeping the previous server's points.
				List<Waypoint> loaded = GSON.fromJson(root, new TypeToken<List<Waypoint>>() {}.getType());
				list.clear();
				if (loaded != null) list.addAll(loaded);
			}).pretty().unversioned();

	private void load(String key) {
		loadedFor = key;
		// When the store reports no load, the list is cleared so points from the previous key do
		// not carry over.
		if (!store.load()) list.clear();
	}

	public void save() {
		// Until a key is loaded, edits stay in memory only and are lost on the next load.
		if (loadedFor.isEmpty()) return;
		store.markDirty();
	}

	@Override
	public int labelClass() { return 0; }

}
