/*
 * Finds player entries that the client network handler knows about (method_2880) but that are
 * absent from its method_45732 set, lists them in a HUD panel and announces newcomers. Packet
 * events go to onInfo and onTeam, which push short messages through event(), while onTick rebuilds
 * rows and known once every 20 world ticks. Enabling, joining, leaving and changing dimension all
 * call reset(), and for the next 100 ticks settle keeps announcements quiet while rows still
 * refresh. When at least ten hidden entries match or outnumber the listed ones, custom is set and
 * the panel shows one notice instead of names.
 */
package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.Friends;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Module;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.setting.BoolSetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_2703;
import net.minecraft.class_5900;
import net.minecraft.class_640;

/**
 * Spots players the server knows about but keeps off the visible tab list.
 *
 * The "Odd profiles too" toggle also counts profiles that don't look like
 * real accounts.
 */
public class VanishWatch extends Module {
	public final BoolSetting panel = add(new BoolSetting("Panel", "List on the right", true));
	public final BoolSetting toast = add(new BoolSetting("Toast", "Card when someone new shows up", true));
	public final BoolSetting allIds = add(new BoolSetting("Odd profiles too",
			"Also show profiles that don't look like real accounts (NPCs, tab fillers)", false));

	/**
	 * Caps only how many rows are drawn and sized; rows itself holds every hidden entry from the
	 * last sweep.
	 */
	private static final int MAX_ROWS = 8;

	/**
	 * IDs from the previous sweep, compared with the current one so that only entries missing last
	 * time count as arrivals.
	 */
	private final Set<UUID> known = new HashSet<>();
	private final List<String> rows = new ArrayList<>();
	/**
	 * Newest message first, trimmed to four by event(), of which the panel draws two.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Set by onTick; while true the panel prints a single notice line and info() shows "?" instead
	 * of a count.
	 */
	private boolean custom;
	/** Ticks left after a join / dimension change. While > 0, rows still update but nothing is announced. */
	private int settle;

	public VanishWatch() {
		super("Vanish Watch", "Players who are online but hidden from the tab list", Category.FINDER);

		hudPanel("vanish-watch", "Vanish Watch", "Top Right")
				.overScreens()
				.when(() -> panel.on() && (!rows.isEmpty() || !events.isEmpty() || custom))
				.size(s -> {
					s[0] = 240;
					// The height is a 34-pixel header plus 15 per line: 3 rows and 5 events give
					// 34 + (3 + 2) * 15 = 109, while custom gives 34 + 15 = 49.
					s[1] = 34 + (custom ? 1 : Math.min(rows.size(), MAX_ROWS) + Math.min(events.size(), 2)) * 15;
				})
				.draw((g, x, y, w, h) -> {
					Ui.rr(g, x, y, w, h, 7, Ui.GLASS, Ui.BORDER);
					Ui.text(g, "HIDDEN FROM TAB", x + 10, y + 8, 0xFFE8ECF4, 1.05f, false);
					Ui.hline(g, x + 10, y + 26, w - 20, 0x24FFFFFF);
					float ly = y + 31;
					if (custom) {
						Ui.text(g, "Server hides most of tab, list is no use", x + 10, ly, 0xFFA3ACBE, 0.85f, false);
					} else {
						for (int i = 0; i < Math.min(rows.size(), MAX_ROWS); i++) {
							Ui.text(g, rows.get(i), x + 10, ly, 0xFFE5C05C, 0.9f, false);
							ly += 15;
						}
						for (int i = 0; i < Math.min(events.size(), 2); i++) {
							Ui.text(g, events.get(i), x + 10, ly, 0xFFA3ACBE, 0.82f, false);
							ly += 15;
						}
					}
				});

		listen(PacketHandledEvent.class, e -> {
			if (e.packet instanceof class_2703 p) onInfo(p);
			else if (e.packet instanceof class_5900 p) onTeam(p);
		});
	}

	@Override
	public String info() { return custom ? "?" : String.valueOf(known.size()); }

	public List<String> rows() { return List.copyOf(rows); }
	public List<String> events() { return List.copyOf(events); }

	/**
	 * Friends are rejected first, so they stay out even with "Odd profiles too" on. Otherwise a
	 * profile needs a version 3 or 4 UUID and a 3 to 16 character name of letters, digits and
	 * underscores: "Steve_01" passes, and "ab" fails.
	 */
	private boolean real(class_640 e) {
		if (Friends.is(e.method_2966().name())) return false;
		if (allIds.on()) return true;
		var v = e.method_2966().id().version();
		return (v == 4 || v == 3) && e.method_2966().name().matches("[A-Za-z0-9_]{3,16}");
	}

	private boolean me(UUID id) {
		return mc.field_1724 != null && mc.field_1724.method_5667().equals(id);
	}

	/**
	 * While settle is above zero the message is dropped entirely, so it is neither stored, logged
	 * nor toasted. A fifth message pushes the oldest off the end.
	 */
	private void event(String s) {
		if (settle > 0) return;
		events.add(0, s);
		while (events.size() > 4) events.remove(events.size() - 1);
		LeakLog.note("VANISH", s);
		if (toast.on()) Toasts.warn("Vanish Watch", s);
	}

	public void onInfo(class_2703 pkt) {
		var net = mc.method_1562();
		if (net == null) return;
		var listed = net.method_45732();
		// Each entry is resolved through method_2871 by its comp_1106 ID, and unknown entries, the
		// local player and profiles failing real() are skipped.
		for (var e : pkt.method_46329()) {
			var info = net.method_2871(e.comp_1106());
			if (info == null || me(e.comp_1106()) || !real(info)) continue;
			var actions = pkt.method_46327();
			String name = info.method_2966().name();

			// An entry absent from listed yields at most one message, preferring field_29137 over
			// field_52324. The continue keeps it away from the spectator check, which only applies
			// to listed entries.
			if (!listed.contains(info)) {
				if (actions.contains(class_2703.class_5893.field_29137)) event(name + " is hidden, game mode " + e.comp_1110().method_8381());
				else if (actions.contains(class_2703.class_5893.field_52324)) event(name + " is hidden, list order changed");
				continue;
			}
			if (actions.contains(class_2703.class_5893.field_29137) && e.comp_1110() == class_1934.field_9219)
				event(name + " switched to spectator");
		}
	}

	/** Somebody who isn't in the visible list was added to a team. */
	public void onTeam(class_5900 pkt) {
		var net = mc.method_1562();
		// Only team packets whose method_34174 is field_29155 are examined; every other kind
		// returns here.
		if (net == null || pkt.method_34174() != class_5900.class_5901.field_29155) return;
		for (String n : pkt.method_34178()) {
			// Team members arrive as names, so each is looked up by name via method_2874, and
			// names without an entry are skipped.
			var info = net.method_2874(n);
			if (info == null || me(info.method_2966().id())) continue;
			if (!net.method_45732().contains(info) && real(info))
				event(n + " joined a team while hidden");
		}
	}

	@Override
	public void onTick() {
		// The countdown runs on every tick, ahead of the network check and the 20-tick gate, so
		// 100 ticks of settle last five sweeps.
		if (settle > 0) settle--;

		var net = mc.method_1562();
		if (net == null || mc.field_1687.method_75260() % 20 != 0) return;

		var listed = net.method_45732();
		var now = new HashSet<UUID>();
		var out = new ArrayList<String>();
		for (var p : net.method_2880()) {
			var id = p.method_2966().id();
			if (me(id) || listed.contains(p) || !real(p)) continue;
			now.add(id);
			// A row reads name, method_2958 mode (or "?" when null) and method_2959 with "ms",
			// separated by two spaces.
			out.add(p.method_2966().name() + "  "
					+ (p.method_2958() == null ? "?" : p.method_2958().method_8381()) + "  " + p.method_2959() + "ms");
		}

		// For example, 12 hidden against 5 listed sets custom, while 12 hidden against 30 listed
		// does not.
		custom = now.size() >= 10 && now.size() >= listed.size();

		// A first sweep after joining would turn every hidden player present
		// into a notification. Only those who arrive later are announced.
		if (!custom && settle == 0) {
			// Only say so when somebody actually arrived, or this repeats every second.
			for (var p : net.method_2880()) {
				// An arrival is an ID present now but not in known. These notices go straight to
				// LeakLog and Toasts, bypassing event(), so they never enter the events list.
				if (now.contains(p.method_2966().id()) && !known.contains(p.method_2966().id())) {
					LeakLog.note("VANISH", p.method_2966().name() + " online, hidden from tab");
					if (toast.on()) Toasts.warn("Vanish Watch", p.method_2966().name() + " is online, hidden from tab");
				}
			}
		}
		// known is replaced on every sweep, including while settling or custom, so anyone already
		// present during settle is never announced later.
		known.clear();
		known.addAll(now);

		rows.clear();
		rows.addAll(out);
	}

	private void reset() {
		known.clear();
		rows.clear();
		events.clear();
		custom = false;
		settle = 100;
	}

	@Override protected void onEnable() { reset(); }
	@Override public void onJoinWorld() { reset(); }
	@Override public void onLeaveWorld() { reset(); }
	@Override public void onDimensionChange() { reset(); }
}
