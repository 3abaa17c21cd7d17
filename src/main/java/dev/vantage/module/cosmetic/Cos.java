package dev.vantage.module.cosmetic;

import dev.vantage.core.Theme;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;

/** Shared plumbing for the visual-comfort modules: the accent-or-custom colour choice and the global Calm screen. */
final class Cos
{
	private Cos()
	{
	}

	static ModeSetting mode()
	{
		return new ModeSetting("Colour", "Theme uses the menu accent, Manual your own", "Theme", "Theme", "Manual");
	}

	static ColorSetting manual()
	{
		return new ColorSetting("Manual colour", "The colour in Manual mode", 0xFF7B6BFF);
	}

	/** The ARGB for a module's colour setting pair. */
	static int pick(ModeSetting mode, ColorSetting manual)
	{
		// Theme mode reads the accent on every call, so it follows accent changes.
		return mode.is("Theme") ? Theme.accent() : manual.argb();
	}

	/* ---- Calm screen ---- */

	static boolean calm()
	{
		return ClickGuiModule.calmOn();
	}

	/** Alpha multiplier: fainter under Calm screen. */
	static float calmAlpha()
	{
		return calm() ? 0.55f : 1f;
	}

	/** Halves a count (at least 1) under Calm screen. */
	static int calmCount(int n)
	{
		// E.g. 5 → 2, 1 → 1; never returns 0.
		return calm() ? Math.max(1, n / 2) : n;
	}

	/** Ease-out curve. */
	static float out(float t)
	{
		// Out-of-range t clamps to 0 or 1. E.g. t = 0.5 → 0.75.
		t = Math.max(0, Math.min(1, t));
		return 1 - (1 - t) * (1 - t);
	}
}
