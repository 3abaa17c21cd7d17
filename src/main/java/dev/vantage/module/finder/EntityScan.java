package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Hud;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1492;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1694;
import net.minecraft.class_1700;
import net.minecraft.class_1747;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Counts what's around you. Anything the client knows about that looks
 * player-made gets flagged, and a new one also makes a chat line.
 */
public class EntityScan extends dev.vantage.core.Module {

	static {
		HudElements.declare("entities", "Entities", "Top Left", EntityScan.class);
	}

	public final NumberSetting  range   = add(new NumberSetting("Range", "Blocks around you (0 = everything loaded)",
			0, 0, 512, 16));
	public final BoolSetting    list    = add(new BoolSetting("HUD list", "Entity counts on screen", true));
	public final NumberSetting  lines   = (NumberSetting) add(new NumberSetting("Lines", "Types shown in the HUD list", 8, 3, 20, 1))
			.visibleIf(list::on);
	public final ModeSetting    corner  = (ModeSetting) add(new ModeSetting("HUD corner", "Where the list goes", "Top Left",
			Hud.CORNERS)).visibleIf(list::on);
	public final BoolSetting    alert   = add(new BoolSetting("Alert", "Chat + sound for player-made things", true));
	public final BoolSetting    highlight = add(new BoolSetting("Highlight", "Box + label on player-made things", true));
	public final ColorSetting   color   = add(new ColorSetting("Color", "Highlight colour", 0xFFE0BD62));

	/** Types with their counts, biggest first. */
	private List<Map.Entry<String, Integer>> counts = List.<Map.Entry<String, Integer>>of();
	private int total;
	/** Things worth drawing a box on. */
	private List<class_1297> flagged = List.of();
	/** Already chat-alerted, so the same entity doesn't spam. Cleared on world change. */
	private final Set<UUID> alerted = new HashSet<>();
	private int timer;
	private int cartsNew;
	private long cartFirst;
	private double cartNearD = Double.MAX_VALUE;
	private class_2338 cartNear;

	private void forgetWorld() {
		cartsNew = 0;
		cartFirst = 0;
		cartNearD = Double.MAX_VALUE;
		cartNear = null;
		alerted.clear();
		counts = List.of();
		flagged = List.of();
	}

	public EntityScan() {
		super("Entity Scan", "Counts entities and flags signs of players", Category.FINDER);
	}

	@Override
	public void onLeaveWorld() {
		forgetWorld();
	}

	@Override
	public void onDimensionChange() {
		forgetWorld();
	}

	@Override
	public String info() {
		return String.valueOf(total);
	}

	/** null if an entity isn't worth flagging, otherwise why it is. */
	public static String flag(class_1297 e) {
		if (e instanceof class_1492 h && h.method_6703())
			return "chest " + e.method_5864().method_5897().getString().toLowerCase();
		if (e instanceof class_1694)
			return "chest minecart";
		if (e instanceof class_1700)
			return "hopper minecart";
		if (e instanceof class_1533 f && !f.method_6940().method_7960())
			return "frame: " + f.method_6940().method_7964().getString();
		if (e instanceof class_1531)
			return "armor stand";
		if (e instanceof class_1542 it && it.method_6983().method_7909() instanceof class_1747 bi
				&& bi.method_7711() instanceof class_2480)
			return "dropped shulker";
		if (!(e instanceof class_1657) && e.method_16914())
			return "named \"" + e.method_5797().getString() + "\"";
		return null;
	}

	@Override
	public void onTick() {
		if (--timer > 0)
			return;
		timer = 10; // twice a second

		Map<String, Integer> m = new HashMap<>();
		List<class_1297> flg = new ArrayList<>();
		double r = range.get() * range.get();
		int n = 0;
		for (class_1297 e : mc.field_1687.method_18112()) {
			if (e == mc.field_1724 || range.get() > 0 && e.method_5858(mc.field_1724) > r)
				continue;
			n++;
			m.merge(e.method_5864().method_5897().getString(), 1, Integer::sum);
			String why = flag(e);
			if (why == null)
				continue;
			flg.add(e);
			if (alert.on() && alerted.add(e.method_5667())) {
				class_2338 p = e.method_24515();
				if (why.equals("chest minecart")) {
					// chest minecarts are gathered into one line instead of a chat each
					cartsNew++;
					double d = e.method_5739(mc.field_1724);
					if (d < cartNearD) {
						cartNearD = d;
						cartNear = p;
					}
					cartFirst = cartFirst == 0 ? System.currentTimeMillis() : cartFirst;
				} else {
					Chat.alert(class_2561.method_43470(why).method_54663(color.argb())
							.method_10852(class_2561.method_43470("  " + Chat.coords(p.method_10263(), p.method_10264(),
									p.method_10260()) + "  " + (int) e.method_5739(mc.field_1724) + "m")
									.method_54663(0xFFE8ECF4)), 1f);
				}
			}
		}

		// one summary line for chest minecarts, 4 seconds after the first
		if (cartsNew > 0 && System.currentTimeMillis() - cartFirst > 4000) {
			Chat.alert(class_2561.method_43470("chest minecart").method_54663(color.argb())
					.method_10852(class_2561.method_43470((cartsNew > 1 ? " x" + cartsNew + ", nearest " : "  ")
							+ Chat.coords(cartNear.method_10263(), cartNear.method_10264(), cartNear.method_10260())
							+ "  " + (int) cartNearD + "m").method_54663(0xFFE8ECF4)), 1f);
			cartsNew = 0;
			cartFirst = 0;
			cartNearD = Double.MAX_VALUE;
			cartNear = null;
		}

		List<Map.Entry<String, Integer>> list = new ArrayList<>(m.entrySet());
		list.sort((a, b) -> b.getValue() - a.getValue());
		counts = list;
		total = n;
		flagged = flg;
	}

	@Override
	public void onRender3D(R3 r) {
		if (!highlight.on())
			return;
		int c = color.argb();
		for (class_1297 e : flagged) {
			if (e.method_31481())
				continue;
			class_243 p = e.method_30950(r.partial); // smooth movement, not tick-stepped
			class_238 b = e.method_5829().method_997(p.method_1020(e.method_73189())); // box moved to the smoothed position
			EspStyle.box(r, b, c, true);
			String why = flag(e);
			if (why != null)
				r.label(p.method_1031(0, e.method_17682() + 0.4, 0), why, c);
		}
	}

	@Override
	public void onRender2D(class_332 g, class_9779 delta) {
		if (!list.on())
			return;

		int show = Math.min(lines.i(), counts.size());
		float h = 30 + show * 12 + (flagged.isEmpty() ? 0 : 12);
		String where = corner.get();
		float w = 150;
		for (int i = 0; i < show; i++)
			w = Math.max(w, Ui.width(counts.get(i).getKey(), 0.9f, false) + 60);

		Ui.scale();
		float[] xy = Hud.slot("entities", where, w, h);
		if (xy == null)
			return;
		Ui.begin(g);
		float x = xy[0], y = xy[1];
		Ui.panel(g, x, y, w, h);
		Ui.text(g, "ENTITIES", x + 10, y + 8, 0xFF8A93A8, 0.85f, false);
		Ui.right(g, String.valueOf(total), x + w - 10, y + 7, 0xFFE8ECF4, 1.2f, false);
		Ui.hline(g, x + 10, y + 23, w - 20, 0x24FFFFFF);
		float ry = y + 28;
		for (int i = 0; i < show; i++) {
			Map.Entry<String, Integer> e = counts.get(i);
			Ui.text(g, e.getKey(), x + 10, ry, 0xFFA3ACBE, 0.9f, false);
			Ui.right(g, String.valueOf(e.getValue()), x + w - 10, ry, 0xFFE8ECF4, 0.9f, false);
			ry += 12;
		}
		if (!flagged.isEmpty())
			Ui.text(g, flagged.size() + " player-made", x + 10, ry, color.argb(), 0.9f, false);
		Ui.end(g);
	}

	@Override
	public int labelClass() {
		return 2;
	}
}
