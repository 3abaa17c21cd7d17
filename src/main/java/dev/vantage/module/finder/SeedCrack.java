/*
 * Collects structure observations for the loaded world as JSON evidence. It writes them to a
 * per-world file under the config folder, and mirrors them into the sync folder when that folder
 * exists. Every 100 ticks it looks for a result file whose stamp equals the evidence stamp. A
 * confirmed seed is checked against the login hash, and unverified structure seeds are ranked by
 * predicted coal across many ticks. The field key picks the files and must be set by syncWorld
 * before anything loads or saves. Each save sets a new stamp, so results made for older evidence
 * are ignored.
 */
package dev.vantage.module.finder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Config;
import dev.vantage.core.Hud;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Modules;
import dev.vantage.core.SeedCheck;
import dev.vantage.core.SeedCrackScore;
import dev.vantage.core.SeedTrust;
import dev.vantage.core.Ui;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.store.JsonStore;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.TextSetting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.class_1937;

/**
 * Client half of the seed cracker. It collects structure evidence: buried
 * treasure chests are noticed at chunk load, `.crack here <type>` adds the
 * structure at your feet, and `.crack add` adds one by chunk coordinates.
 *
 * The search runs on the home server, never here: this module only writes
 * evidence files and reads the answer. When that answer is a set of
 * unverified structure seeds, the candidates are ranked locally against
 * the exposed coal around the player.
 */
public class SeedCrack extends dev.vantage.core.Module {
	/** structure type -> {regionSalt, spacing, separation, triangular} */
	private static final Map<String, int[]> TYPES = Map.ofEntries(
			Map.entry("village", new int[]{10387312, 34, 8, 0}),
			Map.entry("ancient_city", new int[]{20083232, 24, 8, 0}),
			Map.entry("trial_chambers", new int[]{94251327, 34, 12, 0}),
			Map.entry("desert_pyramid", new int[]{14357617, 32, 8, 0}),
			Map.entry("igloo", new int[]{14357618, 32, 8, 0}),
			Map.entry("jungle_temple", new int[]{14357619, 32, 8, 0}),
			Map.entry("swamp_hut", new int[]{14357620, 32, 8, 0}),
			Map.entry("ocean_ruin", new int[]{14357621, 20, 8, 0}),
			Map.entry("shipwreck", new int[]{165745295, 24, 4, 0}),
			Map.entry("monument", new int[]{10387313, 32, 5, 1}),
			Map.entry("mansion", new int[]{10387319, 80, 20, 1}),
			Map.entry("ruined_portal", new int[]{34222645, 40, 15, 0}));

	/** Observation bits the crack needs. */
	private static final double NEED_BITS = 36.0;

	public final BoolSetting hud = add(new BoolSetting("HUD panel", "Progress panel on screen", true));
	public final ModeSetting corner = (ModeSetting) add(new ModeSetting("Corner", "Where the panel goes", "Top Right", Hud.CORNERS))
			.visibleIf(hud::on);
	public final BoolSetting treasure = add(new BoolSetting("Buried treasure",
			"Collect buried treasure chests (chest at 9,9 of a chunk under sand or stone) as evidence", true));
	public final BoolSetting auto = add(new BoolSetting("Apply seed",
			"Put a confirmed seed into Seed Ores by itself", true));
	public final TextSetting sync = add(new TextSetting("Sync folder",
			"Folder the home-server cracker reads evidence from and writes results to. "
					+ "Empty or missing folder = config/vantage/crack only",
			"~/claude/vantage/seedcrack/io"));

	/** Collected observations, in the evidence file's shape. */
	private final List<JsonObject> obs = new ArrayList<>();
	/** world key of the loaded file, no file when this is empty */
	private String key = "";
	/**
	 * Milliseconds of the last save. It is written into the evidence and must equal a result
	 * file's stamp for poll to accept that result.
	 */
	private long stamp;
	private String state = "";
	/**
	 * Search progress reported by the cracker as a fraction. -1 means no progress figure.
	 */
	private double progress = -1;
	private long structureSeeds;
	/**
	 * Counts ticks between polls. onTick resets it to zero after each poll.
	 */
	private int timer;
	/**
	 * Set once a "done" result has been handled, so the same result seen on later polls is not
	 * announced or ranked again. save, load and ".crack result" clear it.
	 */
	private boolean announced;
	/** "verified" / "unverified" for the current seed, empty when none */
	private String trust = "";
	/** candidate list being ranked locally, empty when idle */
	private List<Long> rankList = List.of();
	/**
	 * Index of the next candidate in rankList. The ranking loop resumes here on each tick.
	 */
	private int rankAt;
	private SeedCrackScore.Real rankReal;
	/**
	 * Chunks picked by SeedCrackScore.richest from rankReal. Only the first one is used for the
	 * cheap pre-test.
	 */
	private List<Long> rankChunks;
	/**
	 * At most five scores, kept sorted by hit count from highest to lowest.
	 */
	private final List<SeedCrackScore.Score> rankBest = new ArrayList<>();
	private long rankStart;

	public SeedCrack() {
		super("Seed Cracker", "Collects structure evidence to recover the world seed (the search runs on the home server)", Category.FINDER);
		// The command runs even while the module is off. The optional text argument is passed
		// whole to the static command method, and its reply goes to the caller.
		command(Command.named("crack",
						"Seed cracker: show its state, add structure evidence, check a seed")
				.usableWhileOff()
				.arg(Args.text("args", "status, here <type> [r], add <type> cx cz [r], check <seed>, rank, result, clear or types",
						List.of("status", "here", "add", "check", "rank", "result", "clear", "types")).optional())
				.runs((a, r) -> r.info(command(a.has(0) ? (String) a.get(0) : ""))));
	}

	@Override
	public String info() {
		// Reads like "3/6 searching 12.0%": the pieces collected, the pieces needed, then the
		// state when there is one.
		return obs.size() + "/" + needPieces()
				+ (state.isEmpty() ? "" : " " + state);
	}

	/** Bits the current observations provide. */
	private double bits() {
		// Sums bitsOf over every observation. An empty list gives 0.
		double b = 0;
		for (JsonObject o : obs) b += bitsOf(o);
		return b;
	}

	private static double bitsOf(JsonObject o) {
		// A frequency observation gives -log2(p) bits. The treasure probability of 0.01 gives
		// about 6.64 bits.
		if (o.get("kind").getAsString().equals("freq"))
			return -Math.log(o.get("p").getAsDouble()) / Math.log(2);
		int sp = o.get("spacing").getAsInt();
		// b is the number of chunk offsets a start can take in each axis. wx and wz are capped at
		// b, so a window at least as wide as b gives 0 bits. Village example: spacing 34 and
		// separation 8 give b = 26. Radius 0 gives log2(676/1) ≈ 9.4 bits, and radius 2 gives
		// log2(676/25) ≈ 4.8 bits.
		int b = sp - o.get("sep").getAsInt();
		int wx = Math.min(b, o.get("cx1").getAsInt() - o.get("cx0").getAsInt() + 1);
		int wz = Math.min(b, o.get("cz1").getAsInt() - o.get("cz0").getAsInt() + 1);
		return Math.log((double) b * b / ((double) wx * wz)) / Math.log(2);
	}

	/** Pieces needed for the bit budget at the average strength collected. */
	private int needPieces() {
		// With no evidence yet, the average is taken as what one treasure gives. Example: 36 /
		// 6.64 rounded up is 6 pieces, and an average of 9.4 bits gives 4. The average is floored
		// at 1 bit so weak windows cannot push the count without bound, and the result never falls
		// below the pieces already held.
		double avg = obs.isEmpty() ? 6.64 : bits() / obs.size();
		return Math.max(obs.size(), (int) Math.ceil(NEED_BITS / Math.max(avg, 1)));
	}

	private Path dir() {
		return Config.dir().resolve("crack");
	}

	private Path syncDir() {
		// A leading "~" becomes the user.home property. Any path that is not an existing directory
		// gives null, which turns off syncing and reading from the sync folder. Each call checks
		// the file system again.
		String s = sync.text() == null ? "" : sync.text().trim();
		if (s.isEmpty()) return null;
		if (s.startsWith("~")) s = System.getProperty("user.home") + s.substring(1);
		Path p = Path.of(s);
		return Files.isDirectory(p) ? p : null;
	}

	/** File name (evidence or result) for the loaded world. */
	private String file(String suffix) {
		// Joins the world key and the suffix, so each world has its own evidence and result files.
		return key + "-" + suffix + ".json";
	}

	/** Evidence as it serializes: version, stamp, dimension, login hash
	 * (when in a world) and the observations. */
	private JsonObject evidenceTree() {
		JsonObject o = new JsonObject();
		o.addProperty("version", 1);
		o.addProperty("stamp", stamp);
		o.addProperty("dimension", "overworld");
		// The login hash is only written while mc.field_1687 is non-null.
		if (mc.field_1687 != null) o.addProperty("loginHash", SeedCheck.loginHash());
		JsonArray a = new JsonArray();
		// Each observation is deep-copied, so the serialized tree shares no objects with obs.
		for (JsonObject x : obs) a.add(x.deepCopy());
		o.add("obs", a);
		return o;
	}

	/**
	 * The path supplier returns null while no world key is set. The loader replaces obs with the
	 * file's "obs" array and reads the stamp, falling back to 0 when the file has none.
	 */
	private final JsonStore evidenceStore = new JsonStore("crack evidence",
			() -> key.isEmpty() ? null : dir().resolve(file("evidence")), 1,
			this::evidenceTree,
			(root, v) -> {
				JsonObject o = root.getAsJsonObject();
				obs.clear();
				for (JsonElement e : o.getAsJsonArray("obs")) obs.add(e.getAsJsonObject());
				stamp = o.has("stamp") ? o.get("stamp").getAsLong() : 0;
			}).unversioned();

	/** Mirror of the evidence into the sync folder the cracker watches;
	 * nothing is read back from it. */
	private final JsonStore syncStore = new JsonStore("crack evidence (sync folder)",
			() -> syncDir() != null && !key.isEmpty() ? syncDir().resolve(file("evidence")) : null, 1,
			this::evidenceTree,
			(root, v) -> { }).unversioned();

	private void load() {
		// When loading fails, the module starts with empty evidence and stamp 0. Either way every
		// status figure drawn from a previous result is reset, including the pending structure
		// seeds that ".crack rank" reuses.
		boolean ok = evidenceStore.load();
		if (!ok) {
			obs.clear();
			stamp = 0;
		}
		state = "";
		progress = -1;
		structureSeeds = 0;
		announced = false;
		trust = "";
		pendingStructure = List.of();
	}

	private void save() {
		// Without a world key there is no file to write, so nothing changes, not even the stamp.
		if (key.isEmpty()) return;
		// A new stamp makes result files for the old evidence stop matching in poll. The cleared
		// state, progress and flag let the next result show up.
		stamp = System.currentTimeMillis();
		evidenceStore.markDirty();
		// Marks the stores dirty instead of writing at once. The sync copy is only marked when the
		// folder exists at this moment.
		if (syncDir() != null) syncStore.markDirty();
		state = "";
		progress = -1;
		announced = false;
	}

	/**
	 * Duplicate test. Frequency observations match on the exact chunk a, b. Spread observations
	 * match by type name when the chunk lies inside the stored window, so a second structure whose
	 * chunk falls in an existing window of the same type is refused.
	 */
	private boolean has(String kind, int a, int b, String name) {
		for (JsonObject o : obs) {
			if (!o.get("kind").getAsString().equals(kind)) continue;
			if (kind.equals("freq")
					? o.get("a").getAsInt() == a && o.get("b").getAsInt() == b
					: o.get("name").getAsString().equals(name)
					&& o.get("cx0").getAsInt() <= a && o.get("cx1").getAsInt() >= a
					&& o.get("cz0").getAsInt() <= b && o.get("cz1").getAsInt() >= b)
				return true;
		}
		return false;
	}

	/** A buried chest in this chunk, kept as a frequency observation. */
	public boolean addTreasure(int cx, int cz) {
		// Refuses a chunk already held, and returns false so callers neither save nor announce it.
		if (has("freq", cx, cz, "buried_treasure")) return false;
		JsonObject o = new JsonObject();
		o.addProperty("kind", "freq");
		o.addProperty("name", "buried_treasure");
		o.addProperty("a", cx);
		o.addProperty("b", cz);
		o.addProperty("c", 10387320);
		o.addProperty("p", 0.01);
		o.addProperty("present", true);
		obs.add(o);
		return true;
	}

	/** Observed structure: its start chunk lies somewhere in this window. */
	public String addStructure(String type, int cx, int cz, int r) {
		// The radius r widens the window by r chunks on every side: radius 1 around (10, -4)
		// stores cx 9..11 and cz -5..-3. A null return means the observation was added. Any other
		// return is the message for the user.
		int[] t = TYPES.get(type);
		if (t == null) return "unknown type " + type + ". Known: treasure, "
				+ String.join(", ", new TreeSet<>(TYPES.keySet()));
		if (has("spread", cx, cz, type)) return "already have that " + type;
		JsonObject o = new JsonObject();
		o.addProperty("kind", "spread");
		o.addProperty("name", type);
		o.addProperty("salt", t[0]);
		o.addProperty("spacing", t[1]);
		o.addProperty("sep", t[2]);
		o.addProperty("triangular", t[3] == 1);
		o.addProperty("cx0", cx - r);
		o.addProperty("cx1", cx + r);
		o.addProperty("cz0", cz - r);
		o.addProperty("cz1", cz + r);
		obs.add(o);
		return null;
	}

	@Override
	protected void onEnable() {
		// Clearing the key makes syncWorld treat the current world as new and reload its evidence.
		key = "";
		syncWorld();
	}

	/** Load evidence for the current world when it changes. */
	private void syncWorld() {
		// Does nothing while the world is unchanged. A new server key loads its evidence and drops
		// any ranking in progress.
		if (mc.field_1687 == null) return;
		String k = Config.serverKey();
		if (k.equals(key)) return;
		key = k;
		load();
		rankList = List.of();
	}

	/** Forget which world it is: the next tick re-reads the current
	 * world's evidence. */
	@Override
	public void onJoinWorld() {
		forgetWorld();
	}

	@Override
	public void onLeaveWorld() {
		forgetWorld();
	}

	@Override
	public void onDimensionChange() {
		forgetWorld();
	}

	private void forgetWorld() {
		// With an empty key, onTick returns early until syncWorld sets a key again, and the
		// ranking queue is dropped.
		key = "";
		rankList = List.of();
	}

	/** Buried treasure is a chest tile entity at 9,9 of a chunk under sand
	 * or stone: nothing visible marks it, so the loaded chunks are
	 * scanned for it. */
	@Override
	public void onChunkLoad(net.minecraft.class_2818 chunk) {
		// Scans only when the treasure setting is on, a world and key are present, and the world's
		// method_27983 equals class_1937.field_25179.
		if (!treasure.on() || mc.field_1687 == null
				|| mc.field_1687.method_27983() != class_1937.field_25179 || key.isEmpty()) return;
		for (var e : chunk.method_12214().entrySet()) {
			net.minecraft.class_2338 p = e.getKey();
			// The & 15 takes the position within the 16-wide chunk, including for negative
			// coordinates: x = -7 gives 9. Only entries of type class_2595 at local 9,9 go on to
			// the block check.
			if (!(e.getValue() instanceof net.minecraft.class_2595)
					|| (p.method_10263() & 15) != 9 || (p.method_10260() & 15) != 9) continue;
			// The block directly above must pass method_26215, the fluid-state check, and one of
			// the listed tag or block tests. Anything else skips this entry.
			net.minecraft.class_2680 above = chunk.method_8320(p.method_10084());
			if (above.method_26215() || !above.method_26227().method_15769()
					|| !(above.method_26164(net.minecraft.class_3481.field_15466)
					|| above.method_27852(net.minecraft.class_2246.field_10255)
					|| above.method_27852(net.minecraft.class_2246.field_10340)
					|| above.method_27852(net.minecraft.class_2246.field_9979)
					|| above.method_27852(net.minecraft.class_2246.field_10566))) continue;
			if (addTreasure(chunk.method_12004().field_9181, chunk.method_12004().field_9180)) {
				save();
				Chat.send(net.minecraft.class_2561.method_43470("Buried treasure at chunk "
						+ chunk.method_12004().field_9181 + " " + chunk.method_12004().field_9180
						+ " saved: structure data " + obs.size() + "/" + needPieces() + " pieces")
						.method_27692(net.minecraft.class_124.field_1080));
			}
		}
	}

	/** Look for the cracker's answer: a result file for this world's current
	 * evidence stamp. */
	private void poll() {
		// There is no evidence, so no result is expected.
		if (obs.isEmpty()) return;
		List<Path> where = new ArrayList<>();
		// The sync folder's result is tried first, then the local one. An unreadable or unparsable
		// file, or one with no matching stamp, moves on to the next location.
		if (syncDir() != null) where.add(syncDir().resolve(file("result")));
		where.add(dir().resolve(file("result")));
		for (Path f : where) {
			try {
				if (!Files.exists(f)) continue;
				com.google.gson.JsonObject r = new com.google.gson.Gson()
						.fromJson(Files.readString(f), com.google.gson.JsonObject.class);
				if (r == null || !r.has("stamp") || r.get("stamp").getAsLong() != stamp) continue;
				result(r);
				return;
			} catch (Exception ignored) { }
		}
		// Only fills an empty state, so a status set by an earlier result stays shown.
		if (state.isEmpty()) state = "waiting for the cracker";
	}

	private void result(com.google.gson.JsonObject r) {
		// progress and structureSeeds are refreshed on every result, whatever its status.
		String st = r.get("status").getAsString();
		progress = r.has("progress") ? r.get("progress").getAsDouble() : -1;
		structureSeeds = r.has("structureSeedCount") ? r.get("structureSeedCount").getAsLong() : 0;
		switch (st) {
			case "done" -> {
				// With announced set, later polls of the same finished result stop here and leave
				// state untouched.
				if (announced) return;
				announced = true;
				JsonArray conf = r.getAsJsonArray("confirmedSeeds");
				if (conf != null && conf.size() > 0) {
					long seed = conf.get(0).getAsLong();
					// A confirmed seed counts only when the login hash matches. Otherwise the code
					// falls through to ranking the structure seeds.
					if (SeedCheck.matches(seed)) {
						found(seed, "the login hash confirms it", true);
						return;
					}
					Chat.info("Cracker said " + seed + " but this world's login hash "
							+ "does not match (another world?)");
				}
				// no seed fits the login hash: rank the structure seeds
				// against the coal around us
				state = structureSeeds + " candidates (unverified)";
				trust = "unverified";
				List<Long> ss = new ArrayList<>();
				for (JsonElement e : r.getAsJsonArray("structureSeeds")) ss.add(e.getAsLong());
				Chat.send(net.minecraft.class_2561.method_43470("Cracker done: " + structureSeeds
						+ " structure seed(s), none matches the login hash, "
						+ "so whatever comes out stays unverified on this server. "
						+ "Ranking them by the coal you can see...")
						.method_27692(net.minecraft.class_124.field_1054));
				// Ranking only starts for one to four structure seeds, which means at most 4 ×
				// 65536 = 262144 full seeds.
				if (!ss.isEmpty() && ss.size() <= 4) startRank(ss);
				else Chat.info("Too many or no structure seeds (" + structureSeeds
						+ "): add more structures with .crack add");
			}
			case "need-more" -> state = "need more pieces";
			case "running" -> state = String.format(Locale.ROOT,
					"searching %.1f%%", progress * 100);
			case "error" -> state = "cracker error";
			default -> state = st;
		}
	}

	/** A seed was found: show it, log it and, when Apply seed is on, hand
	 * it to Seed Ores. */
	private void found(long seed, String why, boolean verified) {
		// A verified seed is shown as "SEED n". An unverified one is shown in lower case with a
		// marker.
		trust = verified ? "verified" : "unverified";
		state = verified ? "SEED " + seed : "seed " + seed + " (unverified)";
		if (verified)
			Chat.send(net.minecraft.class_2561.method_43470("SEED FOUND: " + seed + " (" + why + ")")
					.method_27692(net.minecraft.class_124.field_1060));
		else
			Chat.send(net.minecraft.class_2561.method_43470("Likely seed " + seed
							+ " (unverified on this server: " + why
							+ ", the login hash does not confirm it)")
					.method_27692(net.minecraft.class_124.field_1054));
		LeakLog.note("SEED", "cracked " + seed + " (" + why + ")");
		if (auto.on()) {
			// Only the seed text of that module's seed setting is changed. Whether that module is
			// on stays as it is.
			SeedCoal sc = Modules.get(SeedCoal.class);
			sc.seed.set(String.valueOf(seed));
			Chat.info("Seed Ores now uses it"
					+ (verified ? "" : ", marked unverified on this server")
					+ (sc.on() ? "" : " (switch Seed Ores on)"));
		}
	}

	/** Collect the coal this world actually shows us and queue the
	 * candidates for the budgeted ranking loop. */
	private void startRank(List<Long> structure) {
		if (mc.field_1687 == null || mc.field_1724 == null) return;
		// Collects the exposed coal found near the player's chunk. The 8 is passed to
		// SeedCrackScore.collect.
		rankReal = SeedCrackScore.collect(mc.field_1687, mc.field_1724.method_31476(), 8);
		// Set before the coal check, so a failed start can be retried later with ".crack rank".
		pendingStructure = structure;
		if (rankReal.total() < 8) {
			Chat.info("Only " + rankReal.total() + " exposed coal ores around you; "
					+ "walk through caves, then type .crack rank");
			return;
		}
		// The richest chunks are picked first, and the first of them serves as the cheap filter in
		// rankTick.
		rankChunks = SeedCrackScore.richest(rankReal, 6);
		// the candidate set: every structure seed combined with each of the
		// 65536 values of the upper 16 bits
		List<Long> l = new ArrayList<>();
		for (long w : structure)
			for (long hi = 0; hi < 65536; hi++) l.add(hi << 48 | w);
		rankList = l;
		rankAt = 0;
		rankBest.clear();
		rankStart = System.nanoTime();
		state = "ranking 0%";
	}

	private List<Long> pendingStructure = List.of();


	/** Spend a slice of the tick budget on ranking; on finish report the best. */
	private void rankTick(long budgetNs) {
		SeedCoal sc = Modules.get(SeedCoal.class);
		long t0 = System.nanoTime();
		// Works only until the time budget is spent, then resumes at rankAt on the next tick.
		while (rankAt < rankList.size() && System.nanoTime() - t0 < budgetNs) {
			long seed = rankList.get(rankAt++);
			// cheap first-chunk test before the full grade
			if (!SeedCrackScore.firstChunkHits(sc, seed, rankReal, rankChunks.get(0))) continue;
			SeedCrackScore.Score s = SeedCrackScore.score(sc, seed, rankReal, 6);
			rankBest.add(s);
			// A new score is inserted, the list is re-sorted from most hits down, and the last
			// entry is dropped past five.
			rankBest.sort((a, b) -> Integer.compare(b.hit(), a.hit()));
			if (rankBest.size() > 5) rankBest.remove(rankBest.size() - 1);
		}
		// Integer percent: 131072 of 262144 shows "ranking 50%".
		state = "ranking " + 100 * rankAt / rankList.size() + "%";
		if (rankAt < rankList.size()) return;
		rankList = List.of();
		state = "";
		if (rankBest.isEmpty()) {
			state = "no candidate fits the coal";
			Chat.send(net.minecraft.class_2561.method_43470("None of the candidates predicts the coal "
							+ "you see. An observation may be wrong, or Donut's coal differs.")
					.method_27692(net.minecraft.class_124.field_1061));
			return;
		}
		SeedCrackScore.Score best = rankBest.get(0);
		// With only one survivor the runner-up rate is 0, so a single strong candidate can still
		// clear the second-place rule.
		double second = rankBest.size() > 1 ? rankBest.get(1).rate() : 0;
		Chat.info(String.format(Locale.ROOT,
				"Unverified on this server: best candidate %d: %d of %d exposed coal ores "
						+ "predicted (%.0f%%), runner-up %.0f%%",
				best.seed(), best.hit(), best.real(), best.rate() * 100, second * 100));
		// a wide lead is reported as a likely seed: >=80% coal, runner-up
		// below 30%, and enough exposed coal to mean something.
		if (best.rate() >= 0.80 && second < 0.30 && best.real() >= 8) {
			found(best.seed(), "predicts " + best.hit() + " of " + best.real()
					+ " exposed coal ores", false);
		}
	}

	/** The trust label of the current seed: "verified", "unverified" or empty. */
	public String trust() {
		return trust;
	}

	public String trustLine() {
		return trust.isEmpty() ? ""
				: trust.equals("verified") ? "verified by the login hash"
				: "unverified on this server";
	}

	/** Test hook: runs the found path without a crack. */
	public void testFound(long seed, boolean verified) {
		// A verified call uses the same reason text as a real login-hash confirmation.
		found(seed, verified ? "the login hash confirms it" : "test", verified);
	}

	@Override
	public void onTick() {
		syncWorld();
		if (mc.field_1687 == null || key.isEmpty()) return;
		// Ranking keeps going every tick, separate from the poll timer.
		if (!rankList.isEmpty()) rankTick(8_000_000); // ~8 ms per tick
		if (++timer < 100) return; // ~5 s
		timer = 0;
		poll();
	}

	/** Panel width last measured in onRender2D. */
	public static float panelW;
	/** Force the panel on screen, data or not. */
	public boolean testShow;

	static {
		// Registers the panel with the HUD once, when the class is loaded.
		HudElements.declare("crack", "Seed Cracker", "Top Right", SeedCrack.class);
	}

	@Override
	public void onRender2D(net.minecraft.class_332 g, net.minecraft.class_9779 delta) {
		// The panel shows only when there is evidence, or when testShow is set.
		if (!hud.on() || obs.isEmpty() && !testShow || Hud.hidden()) return;
		float w = SeedTrust.panelWidth(170);
		// The extra 14 units of height hold the trust line, which is drawn only while trust is
		// set.
		float h = trust.isEmpty() ? 58 : 72;
		panelW = w;
		// A null slot means the panel is not placed this frame, so nothing is drawn.
		float[] at = Hud.slot("crack", corner.get(), w, h);
		if (at == null) return;
		Ui.begin(g);
		float x = at[0], y = at[1];
		Ui.panel(g, x, y, w, h);
		Ui.text(g, "SEED CRACKER", x + 10, y + 8, -7695448, 0.85f, false);
		Ui.hline(g, x + 10, y + 23, w - 20, 620756991);
		Ui.text(g, "structure data: " + obs.size() + "/" + needPieces() + " pieces",
				x + 10, y + 29, -1512204, 0.9f, false);
		// Before any result arrives, the line shows the collected bits against the 36 needed.
		Ui.text(g,
				state.isEmpty() ? String.format(Locale.ROOT, "%.0f of %.0f bits",
						bits(), NEED_BITS) : state,
				x + 10, y + 42, -6050626, 0.88f, false);
		if (!trust.isEmpty())
			Ui.text(g, trust.equals("verified") ? "verified by the login hash"
							: "unverified on this server",
					x + 10, y + 57, trust.equals("verified") ? -5123991 : -1720228, 0.85f, false);
		Ui.end(g);
	}

	/**
	 * {@code .crack}: status, evidence, ranking, checking.
	 */
	public static String command(String arg) {
		SeedCrack m = Modules.get(SeedCrack.class);
		// Brings the world key up to date first, because the command can run while the module is
		// off and ticking has not done it.
		m.syncWorld();
		String[] a = arg.trim().isEmpty() ? new String[0] : arg.trim().split("\\s+");
		String sub = a.length == 0 ? "status" : a[0].toLowerCase(Locale.ROOT);
		try {
			switch (sub) {
				case "result" -> {
					// Clearing announced lets an already handled "done" result be processed and
					// ranked again.
					m.announced = false;
					m.poll();
					return m.status();
				}
				case "clear" -> {
					m.obs.clear();
					m.save();
					return "Evidence cleared";
				}
				case "types" -> {
					return "treasure (a chest at 9,9 under sand; automatic), "
							+ String.join(", ", new TreeSet<>(TYPES.keySet()));
				}
				case "here" -> {
					if (a.length < 2 || m.mc.field_1724 == null)
						return ".crack here <type> [chunk radius]  (stand in the structure's "
								+ "start chunk: well of a village, middle of a temple)";
					// Uses the player's own chunk. The radius defaults to 0, meaning the window is
					// exactly that chunk.
					return m.add(a[1], m.mc.field_1724.method_31476().field_9181,
							m.mc.field_1724.method_31476().field_9180,
							a.length > 2 ? Integer.parseInt(a[2]) : 0);
				}
				case "add" -> {
					if (a.length < 4) return ".crack add <type> <chunkX> <chunkZ> [chunk radius]";
					return m.add(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]),
							a.length > 4 ? Integer.parseInt(a[4]) : 0);
				}
				case "rank" -> {
					if (m.pendingStructure.isEmpty())
						return "Nothing to rank yet: the cracker has to finish first (.crack status)";
					m.startRank(m.pendingStructure);
					// An empty reply means startRank did not queue anything. Either no world is
					// loaded or too little coal was seen, and in that case the message has already
					// gone to chat.
					return m.rankList.isEmpty() ? "" : "Ranking " + m.rankList.size()
							+ " candidates by exposed coal";
				}
				case "check" -> {
					if (a.length < 2) return ".crack check <seed or text seed>";
					// substring(5) drops the five letters of the subcommand, so the rest of the
					// argument, spaces included, reaches SeedCheck.parse.
					return m.check(SeedCheck.parse(arg.trim().substring(5)));
				}
				case "status" -> {
					m.poll();
					return m.status();
				}
				default -> {
					return "usage: .crack [status|here <type> [r]|add <type> cx cz [r]"
							+ "|check <seed>|rank|result|clear|types]";
				}
			}
		} catch (NumberFormatException e) {
			return "numbers expected";
		}
	}

	/** Add a structure or treasure at the given chunk coordinates.
	 * Saves and reports progress. */
	private String add(String type, int cx, int cz, int r) {
		// "treasure" ignores the radius and records a single chunk. Other types go through the
		// TYPES table.
		String err = type.equals("treasure")
				? (addTreasure(cx, cz) ? null : "already have that chunk")
				: addStructure(type, cx, cz, r);
		if (err != null) return err;
		save();
		return "Saved " + type + " at chunk " + cx + " " + cz + ": structure data "
				+ obs.size() + "/" + needPieces() + " pieces, "
				+ String.format(Locale.ROOT, "%.0f of %.0f bits", bits(), NEED_BITS);
	}

	/** The one-line status for the chat command. */
	private String status() {
		if (obs.isEmpty())
			return "No structure data yet. Walk beaches for buried treasure, or stand at a "
					+ "village/temple and type .crack here <type>. .crack types lists them";
		return "structure data: " + obs.size() + "/" + needPieces() + " pieces ("
				+ String.format(Locale.ROOT, "%.0f of %.0f bits", bits(), NEED_BITS) + "), "
				+ (state.isEmpty() ? "not sent yet" : state)
				+ (structureSeeds > 0 ? ", " + structureSeeds + " candidates" : "")
				+ (syncDir() == null ? ". Sync folder missing: copy "
				+ "config/vantage/crack/" + file("evidence") + " to the server by hand" : "");
	}

	/** Is this seed the real terrain? Two signals: the login hash
	 * (deterministic) and the coal grade against the exposed ores in
	 * loaded chunks (statistical, compared with two wrong seeds). */
	public String check(long seed) {
		if (mc.field_1687 == null || mc.field_1724 == null) return "Join a world first";
		StringBuilder sb = new StringBuilder();
		sb.append("Seed ").append(seed)
				.append(SeedCheck.matches(seed)
						? ": login hash MATCHES. " : ": login hash does not match (unverified on this server). ");
		SeedCrackScore.Real real = SeedCrackScore.collect(mc.field_1687, mc.field_1724.method_31476(), 8);
		SeedCoal sc = Modules.get(SeedCoal.class);
		// The real seed and the two control seeds are scored over up to 40 chunks, against 6 when
		// ranking.
		SeedCrackScore.Score s = SeedCrackScore.score(sc, seed, real, 40);
		// two wrong seeds as the null distribution to beat
		SeedCrackScore.Score c1 = SeedCrackScore.score(sc, seed + 1, real, 40);
		SeedCrackScore.Score c2 = SeedCrackScore.score(sc, seed ^ 0x5deece66dL, real, 40);
		sb.append(String.format(Locale.ROOT,
				"Coal: %d of %d exposed ores predicted (%.0f%%) in %d chunks; "
						+ "two wrong seeds %d and %d. ",
				s.hit(), s.real(), s.rate() * 100, s.chunksUsed(), c1.hit(), c2.hit()));
		sb.append(SeedCrackScore.verdict(s, c1, c2));
		LeakLog.note("SEED", sb.toString());
		return sb.toString();
	}
}
