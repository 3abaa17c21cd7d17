package dev.vantage;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_318;

/** Manual-QA harness: walks the Vantage menus — title, worlds, multiplayer, settings —
 *  taking a screenshot of each, then quits. Only runs with {@code -Dvantage.menu=true},
 *  so normal play is untouched.
 *
 *  Screenshots go to {@code -Dvantage.shotdir=...} (default: the current directory). */
public final class MenuShot {
	private static int step = 0, wait = 40;

	static void register() {
		if (!Boolean.getBoolean("vantage.menu")) return;
		ClientTickEvents.END_CLIENT_TICK.register(MenuShot::tick);
	}

	// frames sampled while loading (into vantage.loadshots if set), and the
	// UI size to restore at teardown
	private static int frames = 0, after = 0;
	private static Double uiSizeBefore = null;

	private static void tick(net.minecraft.class_310 mc) {
		if (frames == 0 && dev.vantage.core.PresenceConsent.needsAsk()) {
			// answer the presence prompt up front so it doesn't block the run
			dev.vantage.core.PresenceConsent.set(dev.vantage.core.PresenceConsent.Answer.NO);
		}
		// while an overlay is loading, and for 40 ticks after, optionally save frames
		boolean loading = mc.method_18506() != null;
		if (loading) after = 40;
		if ((loading || after-- > 0) && frames < 1200) {
			String dir = System.getProperty("vantage.loadshots");
			if (dir != null) {
				class_318.method_22690(new File(dir),
					String.format("load-%04d.png", frames++), mc.method_1522(), 1, m -> {});
			}
			if (loading) return;
		}
		if (!(mc.field_1755 instanceof dev.vantage.gui.VantageScreen) && step == 0) return;

		// optional UI size override, set once and restored at teardown
		String ui = System.getProperty("vantage.uisize");
		var hud = dev.vantage.core.Modules.get(dev.vantage.module.client.HudModule.class);
		if (ui != null && hud != null && uiSizeBefore == null) {
			uiSizeBefore = hud.uiSize.get();
			hud.uiSize.set(Double.parseDouble(ui));
		}

		if (wait-- > 0) return;
		switch (step++) {
			case 0 -> { // 1. real title
				shot(mc, "real-title");
				act(mc, "singleplayer");
				wait = 25;
			}
			case 1 -> { // 2. worlds list
				shot(mc, "real-worlds");
				act(mc, "back");
				wait = 6;
			}
			case 2 -> { // seed example servers so the multiplayer list isn't empty
				mc.field_1690.field_21840 = true;
				var tl = new net.minecraft.class_641(mc);
				tl.method_2981();
				if (tl.method_2984() == 0) {
					tl.method_2988(new net.minecraft.class_642("Minecraft Server", "", net.minecraft.class_642.class_8678.field_45611), false);
					tl.method_2988(new net.minecraft.class_642("Test box", "localhost:25601", net.minecraft.class_642.class_8678.field_45611), false);
					tl.method_2987(); // save the server list
				}
				act(mc, "multiplayer");
				wait = 60; // let the list populate
			}
			case 3 -> { // 3. multiplayer list
				shot(mc, "real-servers");
				act(mc, "back");
				wait = 6;
			}
			case 4 -> { // 4. settings menu (from title)
				act(mc, "settings");
				wait = 30;
			}
			case 5 -> { // 5. settings shot, then close it
				shot(mc, "real-settings");
				if (mc.field_1755 != null) mc.field_1755.method_25419();
				wait = 30;
			}
			case 6 -> { // tail: confirm we're back at the real title
				shot(mc, "real-title-again");
				wait = 5;
			}
			default -> { // teardown: restore the UI size and quit
				if (uiSizeBefore != null && hud != null) hud.uiSize.set(uiSizeBefore);
				mc.method_1592();
			}
		}
	}

	// Drive navigation through the actions the Vantage screen itself exposes.
	private static void act(net.minecraft.class_310 mc, String id) {
		if (!(mc.field_1755 instanceof dev.vantage.gui.VantageScreen v)) {
			dev.vantage.core.Vantage.LOG.warn("MenuShot: expected a Vantage screen for {}, got {}", id, mc.field_1755);
			return;
		}
		v.act(id);
	}

	/** Screenshot of the current framebuffer into vantage.shotdir (default: current directory). */
	private static void shot(net.minecraft.class_310 mc, String name) {
		dev.vantage.core.Vantage.LOG.info("MenuShot {} on {}", name, mc.field_1755);
		class_318.method_22690(new File(System.getProperty("vantage.shotdir", ".")),
			name + ".png", mc.method_1522(), 1, m -> {});
	}
}
