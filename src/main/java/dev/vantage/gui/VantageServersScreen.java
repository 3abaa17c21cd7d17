/*
 * Draws a paged list of server entries from `servers` inside the shared MenuKit window. Clicks,
 * scrolling and keys are all turned into string action ids that `act` handles. Initialisation
 * reloads the list, keeps or picks a selection, and starts one ping thread per entry through
 * `pingAll`. Rendering reads `selected` and `scroll` and clamps scroll on every frame. Add, edit,
 * delete and direct connect open other screens whose callbacks change the list and then hand
 * control back to this screen.
 */
package dev.vantage.gui;

import dev.vantage.core.Streamer;
import dev.vantage.core.Ui;
import dev.vantage.core.Vantage;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1074;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_12239;
import net.minecraft.class_124;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_412;
import net.minecraft.class_420;
import net.minecraft.class_422;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_639;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.minecraft.class_644;
import net.minecraft.class_8573;
import org.lwjgl.glfw.GLFW;

/**
 * Multiplayer server list in the same style. Saved servers listed with
 * ping status, with join / direct-connect / add / edit / delete /
 * refresh behavior.
 */
public class VantageServersScreen extends class_437 implements VantageScreen {
	private final class_437 parent;
	private final MenuKit kit = new MenuKit();
	private final class_644 pinger = new class_644();

	/**
	 * Recreated on each initialisation; `count` guards against it being null, while the other
	 * methods assume it is set.
	 */
	private class_641 servers;
	/**
	 * Scratch entry handed to the add, edit and direct-connect dialogs; their callbacks read it
	 * back, so it must not be replaced while a dialog is open.
	 */
	private class_642 editing;
	/**
	 * Index into `servers`, or -1 for none; readers bounds-check it, since a reloaded list may be
	 * shorter.
	 */
	private int selected = -1;
	private int scroll;
	/**
	 * Start of the 280 ms fade-in of the whole window.
	 */
	private long opened;
	/** Per-address favicon textures, rebound only when the bytes change. */
	private final Map<String, class_8573> icons = new HashMap<>();

	/**
	 * Last array seen per address, compared by reference in `icon` so a texture is only rebound
	 * when the entry hands back a different array.
	 */
	private final Map<String, byte[]> iconBytes = new HashMap<>();

	public VantageServersScreen(class_437 parent) {
		super(class_2561.method_43471("multiplayer.title"));

		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		opened = System.currentTimeMillis();
		servers = new class_641(field_22787);
		servers.method_2981();

		// An existing selection survives re-initialisation; row 0 is picked only when nothing is
		// selected and the list is non-empty.
		if (selected < 0 && servers.method_2984() > 0) selected = 0;

		pingAll();
	}

	/** Server count, 0 before the list is loaded. */
	public int count() {
		return servers == null ? 0 : servers.method_2984();
	}

	private void pingAll() {
		pinger.method_3004();

		for (int i = 0; i < servers.method_2984(); i++) {
			class_642 entry = servers.method_2982(i);
			// Every entry is reset to the pinging state before its thread starts, so each row
			// reads "pinging" until a result arrives.
			entry.method_55824(class_642.class_9083.field_47881);
			entry.field_3757 = class_2561.method_43471("multiplayer.status.pinging");

			// One daemon thread per entry, so a slow host delays no other entry and does not keep
			// the JVM alive on exit.
			Thread thread = new Thread(() -> {
				try {
					// If the entry's field_3756 equals the value from class_155.method_16673(),
					// the entry gets the state that `status` shows as online; otherwise it gets
					// the other-version state.
					pinger.method_3003(entry, () -> {}, () ->
							entry.method_55824(entry.field_3756 == class_155.method_16673().comp_4027()
									? class_642.class_9083.field_47884 : class_642.class_9083.field_47883),
							class_12239.method_75867(field_22787.field_1690.method_1639()));
				} catch (UnknownHostException ex) {
					// Lookup failures are caught before the generic catch so they get the
					// cannot_resolve message; both failure paths render as "can't reach it".
					entry.method_55824(class_642.class_9083.field_47882);
					entry.field_3757 = class_2561.method_43471("multiplayer.status.cannot_resolve");
				} catch (Exception ex) {
					entry.method_55824(class_642.class_9083.field_47882);
					entry.field_3757 = class_2561.method_43471("multiplayer.status.cannot_connect");
				}
			}, "Vantage server ping");

			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public void method_25393() {
		pinger.method_3000();
	}

	@Override
	public void method_25432() {
		pinger.method_3004();

		// Textures are closed before both maps are cleared, so a later `icon` call builds fresh
		// ones.
		for (class_8573 texture : icons.values()) texture.close();

		icons.clear();
		iconBytes.clear();
	}

	private class_2960 icon(class_642 server) {
		class_8573 texture = icons.computeIfAbsent(server.field_3761, ip -> class_8573.method_52202(field_22787.method_1531(), ip));

		byte[] now = server.method_49306();

		// On the first call for an address the stored value is null, so a null array skips the
		// update. Any other array rebinds the texture, and a failed decode falls back to the same
		// call used for null.
		if (now != iconBytes.get(server.field_3761)) {
			iconBytes.put(server.field_3761, now);

			if (now == null) texture.method_52198();
			else {
				try {
					texture.method_52199(class_1011.method_49277(now));
				} catch (Throwable t) {
					texture.method_52198();
				}
			}
		}

		return texture.method_52201();
	}

	private int visible() {
		// Rows fitting the window height less 140 px, at 54 px each; a height of 400 gives
		// (400-140)/54 = 4.81, truncated to 4.
		return (int) ((MenuKit.H() - 100f - 40f) / 54f);
	}

	private static String status(class_642 server) {
		return switch (server.method_55825()) {
			case field_47880, field_47881 -> "pinging";
			case field_47882 -> "can't reach it";
			case field_47883 -> "other version: " + server.field_3760.getString();
			case field_47884 -> {
				// Newlines become spaces and the text is trimmed so it fits one row; a null or
				// blank message shows "online".
				String motd = server.field_3757 == null ? "" : class_124.method_539(server.field_3757.getString()).replace('\n', ' ').trim();

				yield motd.isEmpty() ? "online" : motd;
			}
		};
	}

	private static String right(class_642 server) {
		// Only entries in the online state get right-hand text; every other state returns null.
		if (server.method_55825() != class_642.class_9083.field_47884) return null;

		// With components 3 and 20 and field_3758 of 45 this yields "3/20  ·  45 ms"; without
		// field_41861 it yields just "45 ms".
		String prefix = server.field_41861 == null ? "" : server.field_41861.comp_1280() + "/" + server.field_41861.comp_1279() + "  ·  ";

		return prefix + server.field_3758 + " ms";
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
		if (field_22787.field_1687 == null) method_57728(graphics, delta);

		graphics.method_25294(0, 0, field_22789, field_22790, 0x66050817);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		kit.begin(graphics, mouseX, mouseY);
		// Ui.alpha is shared static state, so it is reset to 1 before kit.end to keep later
		// drawing from staying faded.
		Ui.alpha = Ui.ease(Math.min(1f, (System.currentTimeMillis() - opened) / 280f));

		int total = servers.method_2984();

		kit.window(graphics, "Multiplayer", total == 0 ? "No servers saved yet" : total + " servers");

		float x = kit.x0(), y = kit.y0();
		float lw = MenuKit.W() - 80f - 220f;
		float lx = x + 40f, ly = y + 92f;
		int vis = visible();

		// Clamped every frame because the list can shrink; 10 entries with 4 visible caps scroll
		// at 6.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, total - vis)));

		for (int i = scroll; i < total && i < scroll + vis; i++) {
			class_642 server = servers.method_2982(i);
			// Blank names and the stock "Minecraft Server" name are dropped, leaving just the
			// status.
			String name = server.field_3752 != null && !server.field_3752.isBlank() && !server.field_3752.equals("Minecraft Server") ? server.field_3752 + "  ·  " : "";

			// Row ids carry the absolute list index, which `act` parses back after the 7-character
			// "server:" prefix.
			kit.row(graphics, "server:" + i, icon(server), Streamer.serverLabel(server.field_3761), name + status(server), right(server), lx, ly, lw, i == selected);

			ly += 54f;
		}

		if (total == 0) Ui.text(graphics, "Add one on the right, or connect directly.", lx, ly + 6, 0xFF8A93A8, 0.9f, false);

		// Range counter, e.g. scroll 2, vis 4 and total 10 shows "3-6 of 10".
		if (total > vis) Ui.right(graphics, (scroll + 1) + "-" + Math.min(total, scroll + vis) + " of " + total + "  ·  scroll", lx + lw, y + MenuKit.H() - 40f - 10f, 0xFF8A93A8, 0.78f, false);

		float bx = x + MenuKit.W() - 40f - 200f, by = y + 92f, bw = 200f;
		boolean has = selected >= 0 && selected < total;

		kit.button(graphics, "join", "Join server", bx, by, bw, true, has); by += 44f;
		kit.button(graphics, "direct", "Direct connect", bx, by, bw, false, true); by += 44f;
		kit.button(graphics, "add", "Add server", bx, by, bw, false, true); by += 56f;
		kit.button(graphics, "edit", "Edit", bx, by, bw / 2f - 4f, false, has);
		kit.button(graphics, "delete", "Delete", bx + bw / 2f + 4f, by, bw / 2f - 4f, false, has); by += 44f;
		kit.button(graphics, "refresh", "Refresh", bx, by, bw, false, true);
		kit.button(graphics, "back", "Back", bx, y + MenuKit.H() - 40f - 34f, bw, false, true);

		Ui.alpha = 1f;
		kit.end(graphics);
	}

	private class_642 sel() {
		return selected >= 0 && selected < servers.method_2984() ? servers.method_2982(selected) : null;
	}

	private void join(class_642 server) {
		class_412.method_36877(this, field_22787, class_639.method_2950(server.field_3761), server, false, null);
	}

	@Override
	public void act(String id) {
		if (id.startsWith("server:")) {
			int i = Integer.parseInt(id.substring(7));

			// Clicking the already selected row joins it; clicking any other row only selects it.
			if (i == selected) act("join"); else selected = i;

			return;
		}

		class_642 d = sel();

		switch (id) {
			case "join" -> {
				if (d != null) join(d);
			}

			case "direct" -> {
				// A known entry with the same address is joined if method_44295 finds one;
				// otherwise the new entry is added and the list updated before joining. Cancelling
				// returns here.
				editing = new class_642(class_1074.method_4662("selectServer.defaultName", new Object[0]), "", class_642.class_8678.field_45611);

				field_22787.method_1507(new class_420(this, ok -> {
					if (!ok) {
						field_22787.method_1507(this);

						return;
					}

					class_642 known = servers.method_44295(editing.field_3761);

					if (known == null) {
						servers.method_2988(editing, true);
						servers.method_2987();
						join(editing);
					} else join(known);
				}, editing));
			}

			case "add" -> {
				editing = new class_642("", "", class_642.class_8678.field_45611);

				field_22787.method_1507(new class_422(this, class_2561.method_43471("manageServer.add.title"), ok -> {
					if (ok) {
						servers.method_2988(editing, false);
						servers.method_2987();
					}

					field_22787.method_1507(this);
				}, editing));
			}

			case "edit" -> {
				if (d == null) return;

				// Edits go into a copy, so cancelling leaves d untouched; only confirmation
				// applies the copy via method_2996.
				editing = new class_642(d.field_3752, d.field_3761, class_642.class_8678.field_45611);

				field_22787.method_1507(new class_422(this, class_2561.method_43471("manageServer.edit.title"), ok -> {
					if (ok) {
						d.method_2996(editing);
						servers.method_2987();
					}

					field_22787.method_1507(this);
				}, editing));
			}

			case "delete" -> {
				if (d == null) return;

				field_22787.method_1507(new class_410(ok -> {
					if (ok) {
						servers.method_2983(d);
						servers.method_2987();

						// The removed entry's index is stale afterwards, so the selection is
						// cleared.
						selected = -1;
					}

					field_22787.method_1507(this);
				}, class_2561.method_43471("selectServer.deleteQuestion"), class_2561.method_43469("selectServer.deleteWarning", new Object[]{d.field_3752}), class_2561.method_43471("selectServer.deleteButton"), class_5244.field_24335));
			}

			case "refresh" -> pingAll();
			case "back" -> Screens.back(parent);
			// Unknown ids are logged, not thrown.
			default -> Vantage.LOG.info("Servers screen: no action {}", id);
		}
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		// Null means the press hit no action, so it falls through unhandled.
		String id = kit.hit(event.comp_4798(), event.comp_4799());

		if (id != null) {
			act(id);

			return true;
		}

		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
		// Each wheel event moves one row against the sign of vertical, whatever its size, within
		// the same range the render clamp uses.
		scroll = Math.max(0, Math.min(Math.max(0, servers.method_2984() - visible()), scroll - (int) Math.signum(vertical)));

		return true;
	}

	@Override
	public boolean method_25404(class_11908 event) {
		int key = event.comp_4795();

		// GLFW key codes: escape, enter / keypad enter, down, up.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			act("back");

			return true;
		}

		if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
			act("join");

			return true;
		}

		// Arrow keys stop at the list ends; from -1, Down selects row 0 while Up does nothing.
		if (key == GLFW.GLFW_KEY_DOWN && selected < servers.method_2984() - 1) {
			selected++;

			return true;
		}

		if (key == GLFW.GLFW_KEY_UP && selected > 0) {
			selected--;

			return true;
		}

		return false;
	}

	/** Back to the parent screen, not the vanilla multiplayer screen. */
	@Override
	public void method_25419() {
		Screens.back(parent);
	}
}
