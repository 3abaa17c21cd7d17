package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_310;

/**
 * Custom FOV: while on, the world FOV comes from this module (30-160) instead of the Options slider. Changes are
 * mirrored into vanilla's FOV option, clamped to its 110 maximum.
 */
public class CustomFov extends Module
{
	public static final double DEFAULT = 110;

	public final NumberSetting fov = add(new NumberSetting("Field of view",
		"The world's FOV in degrees (30-160). Drag, scroll, or click the number and type", DEFAULT, 30, 160, 1));
	/**
	 * The setting allows 30-160, but vanilla's option stops at 110.
	 */
	public final ActionSetting reset = add(new ActionSetting("Reset to 110", "Back to the default of 110",
		() -> fov.set(DEFAULT)));

	public static int applied;
	public static float last;

	public CustomFov()
	{
		super("Custom FOV",
			"ON: replaces the Options FOV slider and sprint/speed widening (world only, hands and Zoom unaffected)",
			Category.COSMETIC);
		fov.onChange(this::changed);
	}

	/** The live instance, or null when Custom FOV is off. */
	public static CustomFov active()
	{
		CustomFov c = Modules.get(CustomFov.class);
		return c != null && c.on() ? c : null;
	}

	/** Returns the module's FOV in place of the vanilla value, counting the call. */
	public float apply(float vanilla)
	{
		// Ignores the vanilla value entirely; last and applied let the call be observed.
		applied++;
		last = fov.f();
		return last;
	}

	@Override
	public String info()
	{
		return fov.i() + "°";
	}

	/** Mirror the value into vanilla's option (the Options slider reads it) and announce it. */
	private void changed()
	{
		class_310 m = class_310.method_1551();
		if (m != null && m.field_1690 != null)
		{
			// Vanilla's option tops out at 110. E.g. 140 here leaves vanilla at 110 while this
			// module keeps 140.
			int v = Math.max(30, Math.min(110, fov.i()));
			// Writes only when the whole-degree value differs.
			if ((int) m.field_1690.method_41808().method_41753() != v)
				m.field_1690.method_41808().method_41748(v);
		}
		// While off, edits only mirror silently.
		if (on())
			Toasts.note("FOV", fov.i() + "\u00b0 (Custom FOV)");
	}

	@Override
	protected void onEnable()
	{
		// Toast only when field_1687 is set.
		if (class_310.method_1551().field_1687 != null)
			Toasts.note("FOV", fov.i() + "\u00b0 (Custom FOV on)");
	}

	/**
	 * Applies an FOV edit: with Custom FOV on the value lands here; with it off the edit goes straight to
	 * vanilla's option (clamped to 110) and is announced.
	 */
	public static void edit(class_310 mc, int degrees)
	{
		CustomFov c = active();
		if (c != null)
		{
			// Same 30-160 range as the setting.
			c.fov.set((double) Math.max(30, Math.min(160, degrees)));
		} else
		{
			int v = Math.max(30, Math.min(110, degrees));
			if ((int) mc.field_1690.method_41808().method_41753() != v)
				mc.field_1690.method_41808().method_41748(v);
			Toasts.note("FOV", v + "\u00b0");
		}
	}

	/** The FOV to show, whichever store owns it. */
	public static int shown(class_310 mc)
	{
		CustomFov c = active();
		// When off, the figure comes from vanilla's option.
		return c != null ? c.fov.i() : (int) mc.field_1690.method_41808().method_41753();
	}
}
