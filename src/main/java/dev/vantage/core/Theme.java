package dev.vantage.core;

import dev.vantage.core.util.Colors;
import dev.vantage.module.client.ClickGuiModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The global color theme. The ClickGUI's Theme setting picks a preset or a custom accent.
 * The shipped palette is recolored toward the accent's hue through tone(), keeping each color's
 * saturation, brightness and alpha; the plain shipped accent keeps the palette as shipped.
 */
public final class Theme {
	public record Preset(String name, int accent) {}

	/**
	 * Custom must keep accent 0, because apply skips zero accents when matching presets.
	 */
	public static final Preset[] PRESETS = {
		new Preset("Vantage", 0xFF7B6BFF), // the shipped accent, tones map to themselves
		new Preset("Crimson", 0xFFE4556A),
		new Preset("Emerald", 0xFF4CCF8E),
		new Preset("Ocean", 0xFF4FA9E8),
		new Preset("Midnight", 0xFF6F8CFF),
		new Preset("Sakura", 0xFFF28CC4),
		new Preset("Amber", 0xFFF0B24C),
		new Preset("Mono", 0xFFD2D6E0), // greyscale
		new Preset("Custom", 0) // follows the accent setting
	};

	/** A custom accent equal to this counts as the shipped accent. */
	private static final int OLD_ACCENT = 0xFF6CBC7A;
	// the shipped palette
	private static final int B_ACCENT = 0xFF7B6BFF, B_TITLE = 0xFF8D84F2, B_WIN = 0xF60B0A20, B_SIDE = 0xF2100F2C, B_CARD = 0xE8131230;
	private static final int B_CARD_LINE = 0xFF1F1E44, B_SELECT = 0xFF26245C, B_WIN_LINE = 0xFF1E1C44, B_BG = 0xE41B2132, B_GLASS = 0xD8151A28;
	private static final int B_FIELD = 0x70101522, B_BORDER = 0x60566080;

	/**
	 * These start at the shipped values and are overwritten on every apply. BG_HOVER is never
	 * recolored.
	 */
	public static int BG = B_BG;
	public static int BG_HEADER = B_GLASS;
	public static int BG_HOVER = 0x24FFFFFF;
	public static int BG_SETTING = B_FIELD;
	public static final int TEXT = 0xFFE8ECF4;
	public static final int TEXT_DIM = 0xFFA3ACBE;
	public static final int TEXT_FAINT = 0xFF8A93A8;
	public static final int LINE = 0x24FFFFFF;
	public static final int RED = 0xFFE06A6A, YELLOW = 0xFFE5C05C, GREEN = 0xFFB1D069;

	private static String appliedTheme = "";
	private static int appliedAccent;
	private static boolean appliedOnce;
	private static float hue;
	private static boolean mono; // greyscale mode, every tone drops its saturation
	// true while the shipped accent is in use, tones then stay as shipped
	private static boolean plain = true;
	private static final Map<Integer, Integer> TONES = new HashMap<>();

	public static String[] names() {
		var out = new String[PRESETS.length];
		for (int i = 0; i < out.length; i++) out[i] = PRESETS[i].name();
		return out;
	}

	/**
	 * Re applies the palette whenever the theme or the custom accent changes.
	 */
	public static void sync() {
		ClickGuiModule m = Modules.get(ClickGuiModule.class);
		if (m == null) return;
		String theme = m.theme.get();
		int accent = m.accent.argb();
		// appliedOnce forces the first call through, even if the live values happen to equal the
		// initial fields.
		if (appliedOnce && accent == appliedAccent && theme.equals(appliedTheme)) return;
		appliedOnce = true;
		appliedTheme = theme;
		appliedAccent = accent;
		apply(theme, accent);
	}

	/**
	 * The palette for a theme name and a custom accent, factored out of sync() so it is testable
	 * without live config. An unknown name falls back to the shipped accent.
	 */
	static void apply(String preset, int custom) {
		int accent = B_ACCENT;
		// The zero-accent check keeps Custom out of this loop; its accent is set just below from
		// the setting.
		for (Preset p : PRESETS) if (p.name().equals(preset) && p.accent() != 0) accent = p.accent();
		// a custom accent equal to OLD_ACCENT is treated as the shipped accent, not as a recolor request
		if (preset.equals("Custom")) { int c = 0xFF000000 | custom; accent = (c == OLD_ACCENT) ? B_ACCENT : c; }
		// Mono is never plain
		mono = preset.equals("Mono");
		// The custom accent is forced opaque above, so a custom 0x7B6BFF at any alpha still counts
		// as plain.
		plain = accent == B_ACCENT && !mono;

		float[] h = Colors.toHsv(accent);
		hue = h[0];
		// Cached tones depend on hue and mono, so they must be dropped before any tone() below.
		TONES.clear();
		Ui.ACCENT = accent;
		// the header title is the accent, a little less saturated and slightly brighter
		Ui.TITLE = plain ? B_TITLE : Colors.fromHsv(h[0], h[1] * 0.75f, Math.min(1f, h[2] * 1.05f), 0xFF);
		Ui.WIN = tone(B_WIN); Ui.SIDE = tone(B_SIDE); Ui.CARD = tone(B_CARD);
		Ui.CARD_LINE = tone(B_CARD_LINE); Ui.SELECT = tone(B_SELECT); Ui.WIN_LINE = tone(B_WIN_LINE);
		Ui.BG = tone(B_BG); Ui.GLASS = tone(B_GLASS);
		Ui.FIELD = tone(B_FIELD); Ui.BORDER = tone(B_BORDER);
		// The older public fields mirror the toned Ui values so both stay in step.
		BG = Ui.BG; BG_HEADER = Ui.GLASS; BG_SETTING = Ui.FIELD;
	}

	/** The base color at the accent's hue, keeping its saturation, brightness and alpha; unchanged while plain. */
	public static int tone(int base) {
		// Plain returns the base unchanged and uncached.
		if (plain) return base;
		Integer t = TONES.get(base);
		if (t != null) return t;
		// Mono keeps the tone's own brightness and drops the saturation
		float[] h = Colors.toHsv(base);
		// The unsigned shift keeps the alpha positive: for B_WIN, 0xF60B0A20 >>> 24 is 0xF6 (246).
		int out = Colors.fromHsv(hue, mono ? 0f : h[1], h[2], base >>> 24);
		TONES.put(base, out);
		return out;
	}

	/** The live accent, synced first. */
	public static int accent() { sync(); return Ui.ACCENT; }

	private Theme() {}
}
