/*
 * Shared immediate-mode helper for menu screens. Each frame, begin converts the mouse into Ui
 * units and clears the hit list. Widget calls then draw and append a Hit for their rectangle, and
 * hit() later maps a click to the topmost id from the last frame. Hover fades are kept per id
 * across frames, and slider track geometry is stored so that callers can turn a drag into a
 * fraction.
 */
package dev.vantage.gui;

import dev.vantage.core.Ui;
import dev.vantage.core.util.Colors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * Every menu screen draws inside the same margins, on one grid, and every
 * interactive thing fades between two tones instead of snapping.
 */
public final class MenuKit
{
	/**
	 * The content column is capped at 1180 units. Narrower screens use their full width.
	 */
	public static float W()
	{
		return Math.min(Ui.W(), 1180);
	}

	public static float H()
	{
		return Ui.H();
	}

	public static final float PAD = 40;
	public static final float BTN = 34;
	public static final float ROW = 48;
	public static final float GAP = 6;

	/** Left edge of the centered content column. */
	public float x0()
	{
		// For a 1400-unit screen this gives (1400 - 1180) / 2 = 110.
		return (Ui.W() - W()) / 2f;
	}

	public float y0()
	{
		return 0;
	}

	public static int tint()
	{
		return Ui.tone(0xD60B0A20);
	}

	/**
	 * Rebuilt every frame in draw order. hit() relies on that order to find the topmost widget.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Eased hover value per widget id, kept across frames. Two widgets that share an id would
	 * share one fade.
	 */
	private final Map<String, Float> hover = new HashMap<>();
	private long last = System.currentTimeMillis();
	/**
	 * Cursor position in Ui units, set by begin.
	 */
	public float fx, fy;

	public record Hit(String id, float x, float y, float w, float h)
	{
	}

	public void begin(class_332 g, int mx, int my)
	{
		Ui.begin(g);
		float s = Ui.scale();
		fx = mx / s;
		fy = my / s;
		hits.clear();
		last = System.currentTimeMillis();
	}

	public void end(class_332 g)
	{
		Ui.end(g);
	}

	/**
	 * Ranges are half-open, so two adjacent widgets never both claim their shared edge.
	 */
	public boolean over(float x, float y, float w, float h)
	{
		return fx >= x && fx < x + w && fy >= y && fy < y + h;
	}

	/** 0 to 1, easing toward the hover state so highlights never snap. */
	private float glow(String id, boolean on)
	{
		float v = hover.getOrDefault(id, 0f);
		// Each call closes 35% of the remaining gap. Starting from 0 and hovered, the value goes
		// 0.35, 0.5775, 0.725 and approaches 1 without reaching it.
		v += (((on ? 1 : 0)) - v) * 0.35f;
		hover.put(id, v);
		return v;
	}

	// ===== widgets =====

	public void window(class_332 g, String title, String sub)
	{
		float x = x0(), y = y0();
		Ui.rect(g, 0, 0, Ui.W(), Ui.H(), tint());
		Ui.serif(g, title, x + PAD, y + 24, 0xFFE8ECF4, 2.3f, false);
		if (sub != null) Ui.text(g, sub, x + PAD, y + 62, 0xFF8A93A8, 0.86f, false);
	}

	public void button(class_332 g, String id, String label, float x, float y, float w, boolean accent, boolean enabled)
	{
		// A disabled button never highlights and adds no Hit, so hit() can never return its id.
		boolean hot = enabled && over(x, y, w, BTN);
		float hv = glow(id, hot);
		int base = accent
				? Colors.mix(Ui.tone(0xF0231F5C), Ui.tone(0xF02E2A78), hv)
				: Colors.mix(Ui.CARD, Ui.tone(0xF0191838), hv);
		int line = accent ? Colors.mix(Ui.tone(0xFF3B3786), Ui.tone(0xFF6C63D8), hv) : Colors.mix(Ui.CARD_LINE, Ui.tone(0xFF3B3786), hv);

		// Ui.alpha is shared state, so it is restored after the dimmed draw; otherwise everything
		// drawn afterwards would stay faded.
		float a = Ui.alpha;
		if (!enabled) Ui.alpha = a * 0.45f;
		Ui.rr(g, x, y, w, BTN, 9, base, line);
		if (accent) Ui.rr(g, x + 1.5f, y + 9, 3, BTN - 18, 1.5f, Ui.ACCENT, 0);
		Ui.center(g, label, x + w / 2, y + 11, 0xFFE8ECF4, 1f, accent);
		Ui.alpha = a;
		if (enabled) hits.add(new Hit(id, x, y, w, BTN));
	}

	public void pill(class_332 g, String id, String label, float x, float y, float w, int color)
	{
		boolean hot = over(x, y, w, 24);
		float hv = glow(id, hot);
		Ui.rr(g, x, y, w, 24, 12, Colors.mix(0x30000000, 0x50000000, hv), Colors.mix(Ui.fade(color, 0.5f), color, hv));
		Ui.center(g, label, x + w / 2, y + 7, Colors.mix(Ui.fade(color, 0.85f), color, hv), 0.86f, true);
		hits.add(new Hit(id, x, y, w, 24));
	}

	/** Track geometry per slider: x, width and center y. */
	private final Map<String, float[]> tracks = new HashMap<>();

	public void slider(class_332 g, String id, String label, String value, float frac, float x, float y, float w)
	{
		boolean hot = over(x, y, w, BTN);
		float hv = glow(id, hot);
		Ui.rr(g, x, y, w, BTN, 9, Colors.mix(Ui.CARD, Ui.tone(0xF0191838), hv), Colors.mix(Ui.CARD_LINE, Ui.tone(0xFF3B3786), hv));

		Ui.text(g, label, x + 14, y + 11, 0xFFE8ECF4, 1f, false);
		Ui.right(g, value, x + w - 14, y + 11.5f, 0xFFA3ACBE, 0.9f, false);

		// The track fills the space between label and value with an 18-unit gap on each side. With
		// x=0, w=300, label 60 wide and value 40 wide: tx=92 and tw=136.
		float tx = x + 14 + Ui.width(label, 1f, false) + 18;
		float tw = (x + w - 14 - Ui.width(value, 0.9f, false) - 18) - tx;
		// Clamped so the fill and knob never leave the track.
		frac = Math.max(0, Math.min(1, frac));
		Ui.rr(g, tx, y + HALF - 1.75f, tw, 3.5f, 1.7f, Ui.tone(0xFF262A4C), 0);
		Ui.rr(g, tx, y + HALF - 1.75f, tw * frac, 3.5f, 1.7f, Ui.ACCENT, 0);
		// The 9-unit knob is centred on the end of the fill.
		Ui.rr(g, tx + tw * frac - 4.5f, y + HALF - 4.5f, 9, 9, 4.5f, Ui.tone(0xFFB0A8FF), 0);

		// Stores the track's x, width and centre y from this frame for track(id).
		tracks.put(id, new float[]{tx, tw, y + HALF});
		hits.add(new Hit(id, x, y, w, BTN));
	}

	/**
	 * Vertical centre of a BTN-high widget: 17.
	 */
	private static final float HALF = BTN / 2f;

	/**
	 * Returns null for an id whose slider has not been drawn yet.
	 */
	public float[] track(String id)
	{
		return tracks.get(id);
	}

	/** A tall list row with title, one line of detail, and an optional right column. */
	public void row(class_332 g, String id, String title, String sub, String right, float x, float y, float w, boolean selected)
	{
		row(g, id, null, title, sub, right, x, y, w, selected);
	}

	/** The same row with an optional 36px icon on its left. */
	public void row(class_332 g, String id, class_2960 icon, String title, String sub, String right, float x, float y, float w, boolean selected)
	{
		boolean hot = over(x, y, w, ROW);
		float hv = glow(id, hot);
		int bg = selected ? Ui.SELECT : Colors.mix(Ui.CARD, Ui.tone(0xF0191838), hv);
		Ui.rr(g, x, y, w, ROW, 8, bg, selected ? Ui.tone(0xFF3B3786) : Colors.mix(Ui.CARD_LINE, Ui.tone(0xFF3B3786), hv));
		if (selected) Ui.rr(g, x + 1.5f, y + 10, 3, ROW - 20, 1.5f, Ui.ACCENT, 0);

		// Space reserved on the right for the right-column text plus padding, or none when it is
		// null.
		float rw = right == null ? 0 : (Ui.width(right, 0.84f, false) + 20);
		float tx = x + 18;
		if (icon != null)
		{
			float is = 36;
			Ui.image(g, icon, x + 12, y + 6, is, is);
			// An icon shifts the text start right by 48 units.
			tx += is + 12;
		}
		// Title and detail are both fitted to the width left after the text start, a 16-unit
		// margin and the right column.
		Ui.text(g, Ui.fit(title, w - (tx - x) - 16 - rw, 1.08f), tx, y + 9, 0xFFE8ECF4, 1.08f, true);
		if (sub != null) Ui.text(g, Ui.fit(sub, w - (tx - x) - 16 - rw, 0.82f), tx, y + 28, 0xFFA3ACBE, 0.82f, false);
		if (right != null) Ui.right(g, right, x + w - 14, y + 17, 0xFF8A93A8, 0.84f, false);

		hits.add(new Hit(id, x, y, w, ROW));
	}

	// ===== input =====

	public String hit(double mx, double my)
	{
		float s = Ui.scale();
		// Raw mouse values are scaled the same way begin does, so they compare directly with
		// stored Hit bounds.
		float px = (float) mx / s, py = (float) my / s;
		// Scanning backwards means the widget drawn last wins where rectangles overlap.
		for (int i = hits.size() - 1; i >= 0; i--)
		{
			Hit h = hits.get(i);
			if (px >= h.x() && px < h.x() + h.w() && py >= h.y() && py < h.y() + h.h()) return h.id();
		}
		return null;
	}

	public List<Hit> hits()
	{
		// Returns the live list, which the next begin clears.
		return hits;
	}
}
