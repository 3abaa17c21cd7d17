package dev.vantage.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_332;

/**
 * On screen notices. A stack that slides in and fades at the bottom right, oldest on top,
 * newest at the bottom.
 */
public final class Toasts {
	private static final long LIFE = 5_000;
	private static final long IN = 280, OUT = 320;
	private static final int MAX = 4;
	private static final float W = 190;

	private static final class Toast {
		final String title;
		String body;
		final boolean warn;
		long born;
		/**
		 * NaN marks a toast not yet laid out, so its first frame snaps to its slot instead of
		 * gliding.
		 */
		float y = Float.NaN;

		Toast(String title, String body, boolean warn) {
			this.title = title;
			this.body = body;
			this.warn = warn;
			this.born = System.currentTimeMillis();
		}
	}
	private static final List<Toast> LIST = new ArrayList<>();
	private static long lastFrame;

	/** A warning notice. */
	public static void warn(String title, String body) {
		add(new Toast(title, body, true));
	}

	/** A plain notice. */
	public static void ok(String title, String body) {
		add(new Toast(title, body, false));
	}

	/**
	 * A standing status: rewrites the body of a plain toast with the same title and gives it a fresh life,
	 * or adds a new one.
	 */
	public static void note(String title, String body) {
		// Only plain toasts match. A warning with the same title is left alone and a new plain
		// toast is added.
		for (Toast t : LIST) if (!t.warn && t.title.equals(title)) { t.body = body; t.born = System.currentTimeMillis(); return; }
		add(new Toast(title, body, false));
	}

	/** The body last filed under a title, or null. */
	public static String last(String title) {
		// This searches newest first, so the latest body under a repeated title wins.
		for (int i = LIST.size() - 1; i >= 0; i--) if (LIST.get(i).title.equals(title)) return LIST.get(i).body;
		return null;
	}

	private static void add(Toast t) {
		LIST.add(t);
		// keep the newest
		while (LIST.size() > MAX) LIST.remove(0);
	}

	// word wrap within the given width, two lines max
	private static List<String> wrap(String s, float w) {
		var out = new ArrayList<String>();
		String line = "";
		for (String word : s.split(" ")) {
			String next = line.isEmpty() ? word : line + " " + word;
			// A lone word wider than the width stays on its own line uncut, since a line only
			// breaks when it already holds text.
			if (Ui.width(next, 0.82f, false) > w && !line.isEmpty()) { out.add(line); line = word; }
			else line = next;
		}
		if (!line.isEmpty()) out.add(line);
		// Lines past the second are dropped.
		return out.size() > 2 ? out.subList(0, 2) : out;
	}

	public static void clear() { LIST.clear(); }

	// the rectangles the stack drew last frame, published for other UI to avoid
	private static List<float[]> rects = new ArrayList<>();
	public static List<float[]> rects() { return rects; }

	public static void render(class_332 g) {
		// Panic empties the stack and publishes no rects, so other UI stops avoiding it.
		if (Panic.active()) { LIST.clear(); rects = List.of(); return; }
		long now = System.currentTimeMillis();
		var drawnRects = new ArrayList<float[]>();
		// Rects are replaced at the start of each frame, so a frame that draws nothing publishes
		// an empty list.
		rects = drawnRects;
		// The first frame assumes 16 ms, and a long stall is capped at 0.1 s so the glide does not
		// jump.
		float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1000f);
		lastFrame = now;
		Iterator<Toast> it = LIST.iterator();
		while (it.hasNext()) if (now - it.next().born > LIFE) it.remove();
		if (LIST.isEmpty()) return;

		Ui.begin(g);
		float x = Ui.W() - W - 8;
		// wrap each toast to the panel's width, the stack height steps with the real line count
		var wrapped = new ArrayList<List<String>>(LIST.size());
		float stackH = 0;
		for (Toast t : LIST) {
			var lines = wrap(dev.vantage.core.Streamer.scrub(dev.vantage.core.Streamer.scrubCoords(t.body)), W - 30);
			wrapped.add(lines);
			// Each toast is 22 plus 10 per line, so two lines take 42.
			stackH += 22 + lines.size() * 10;
		}
		float bottom = clearOfPanels(x, Ui.H() - 8, stackH);
		// lay out bottom up so the newest always sits at the bottom
		float targetY = bottom;
		for (int i = LIST.size() - 1; i >= 0; i--) {
			Toast t = LIST.get(i);
			long age = now - t.born;
			var lines = wrapped.get(i);
			float h = 22 + lines.size() * 10;
			targetY -= h;

			// With LIFE 5000 and OUT 320, the argument stays negative until 4680 ms and reaches 1
			// at 5000 ms.
			float leaving = Ui.ease((age - (LIFE - OUT)) / (float) OUT);
			float in = Ui.ease(age / (float) IN);
			float y = Float.isNaN(t.y) ? targetY : Ui.glide(t.y, targetY, 14, dt);
			t.y = y;

			float a = Math.min(in, 1f - leaving);
			// A toast slides in from 202 to the right and drifts 18 right as it leaves.
			float sx = x + 202 * (1 - in) + 18 * leaving;
			draw(g, t, lines, sx, y, h, a);
			// This uses the same 0.01 cutoff as draw(), so only visible toasts claim space.
			if (a > 0.01f) drawnRects.add(new float[] { sx, y, W, h });
			// a leaving toast hands its space back as it fades
			targetY += h * leaving - 4 * (1 - leaving);
		}
		Ui.end(g);
	}

	// lifts the stack clear of HUD panels it would overlap, repeating since each lift can land on another panel
	private static float clearOfPanels(float x, float bottom, float stackH) {
		var slots = dev.vantage.core.Hud.current();
		// At most one pass per slot plus one, so chains of panels still end.
		for (int pass = 0; pass <= slots.size(); pass++) {
			float lifted = bottom;
			for (dev.vantage.core.Hud.Slot s : slots)
				if (s.x() < x + W && s.x() + s.w() > x // shares a column with the toasts
					&& s.y() < bottom && s.y() + s.h() > bottom - stackH) // and the stack would land in it
					lifted = Math.min(lifted, s.y() - 4);
			// Exact comparison works here because lifted is either untouched or set from a slot.
			if (lifted == bottom) break;
			bottom = lifted;
		}
		// never lift past the top of the screen, a toast is safer over a panel than off the top edge
		return Math.max(bottom, Math.min(stackH + 8, Ui.H() - 8));
	}

	private static void draw(class_332 g, Toast t, List<String> lines, float x, float y, float h, float a) {
		if (a <= 0.01f) return;
		// Ui.alpha is shared and reset below, so the early return above leaves it unchanged.
		Ui.alpha = a;
		int col = t.warn ? Theme.YELLOW : 0xFF62D6B0;
		Ui.card(g, x, y, W, h, col);
		Ui.text(g, t.title, x + 12, y + 6, Theme.TEXT, 0.9f, false);
		float ly = y + 17;
		for (String l : lines) { Ui.text(g, l, x + 12, ly, Theme.TEXT_DIM, 0.82f, false); ly += 10; }
		// a thin progress line along the bottom so the life of the notice reads at a glance
		long age = System.currentTimeMillis() - t.born;
		// At 2500 ms the bar is (190 - 20) * 0.5 = 85 wide.
		Ui.rect(g, x + 10, y + h - 1.5f, (W - 20) * (1 - Math.min(1f, age / (float) LIFE)), 1, Ui.fade(col, 0.45f));
		Ui.alpha = 1f;
	}

	private Toasts() {}
}
