/*
 * Recolours the two glint textures. retint loads each texture from resources and keeps each
 * pixel's alpha. It sets the colour channels to the tint times the pixel's channel average times
 * Intensity, then registers the result under the same id. Changes to Colour, mode or Intensity
 * retint while the module is on, and in Accent mode onTick retints when the accent differs from
 * the value saved at the last retint.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Theme;
import dev.vantage.core.Vantage;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_3298;

/**
 * The enchantment shimmer in your colour. This re-tints the glint textures in place - each pixel's luminance,
 * scaled by Intensity, times the chosen colour, alpha kept - and releases them on disable.
 */
public class CustomGlint extends Module
{
	public final ModeSetting colorMode =
		add(new ModeSetting("Colour", "Your own colour or the menu accent", "Accent", "Accent", "Custom"));
	public final ColorSetting color = (ColorSetting) add(new ColorSetting("Custom colour", "Glint colour", 0xFF7B6BFF))
		.visibleIf(() -> colorMode.is("Custom"));
	public final NumberSetting intensity =
		add(new NumberSetting("Intensity", "How bright the shimmer is", 1, 0.2, 2, 0.1));
	public final NumberSetting speed = add(new NumberSetting("Speed", "How fast it scrolls", 1, 0.1, 4, 0.1));
	public final NumberSetting pattern = add(new NumberSetting("Pattern size",
		"Bigger numbers stretch the pattern", 1, 0.25, 4, 0.25));

	private static final class_2960[] IDS = {
		class_2960.method_60656("textures/misc/enchanted_glint_item.png"),
		class_2960.method_60656("textures/misc/enchanted_glint_armor.png") };

	public static int applied;

	/**
	 * Accent at the last retint; it is saved in both modes but compared only in Accent mode.
	 */
	private int lastColor;

	public CustomGlint()
	{
		super("Custom Glint", "The enchantment shimmer in your colour, at your speed", Category.COSMETIC);
		colorMode.onChange(() ->
		{
			if (on())
				retint();
		});
		color.onChange(() ->
		{
			if (on())
				retint();
		});
		intensity.onChange(() ->
		{
			if (on())
				retint();
		});
	}

	/** The live instance, or null when off. */
	public static CustomGlint active()
	{
		CustomGlint c = Modules.get(CustomGlint.class);
		return c != null && c.on() ? c : null;
	}

	/**
	 * Custom mode uses the colour setting; any other mode uses the theme accent.
	 */
	private int tint()
	{
		return colorMode.is("Custom") ? color.argb() : dev.vantage.core.Theme.accent();
	}

	@Override
	protected void onEnable()
	{
		retint();
	}

	@Override
	protected void onDisable()
	{
		// Dropping the textures restores the vanilla glint from resources.
		for (class_2960 id : IDS)
			mc.method_1531().method_4615(id);
	}

	@Override
	public void onTick()
	{
		// Accent mode follows the accent - re-tint when it changes.
		if (!colorMode.is("Custom") && dev.vantage.core.Theme.accent() != lastColor)
			retint();
	}

	private void retint()
	{
		int c = tint();
		lastColor = dev.vantage.core.Theme.accent();
		float k = intensity.f();
		// Only the tint's RGB is used; its alpha is dropped in favour of each pixel's own.
		int cr = (c >> 16) & 0xFF, cg = (c >> 8) & 0xFF, cb = c & 0xFF;
		for (class_2960 id : IDS)
		{
			// A missing resource makes orElseThrow throw, which is logged and skipped so the other
			// texture is still processed; try-with-resources closes the stream.
			try (InputStream in = ((class_3298) mc.method_1478().method_14486(id).orElseThrow()).method_14482())
			{
				class_1011 img = class_1011.method_4309(in);
				for (int y = 0; y < img.method_4323(); y++)
					for (int x = 0; x < img.method_4307(); x++)
					{
						int p = img.method_61940(x, y);
						// Average of the three channels, scaled by Intensity.
						float lum = ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) / 765f * k;
						// The unsigned shift keeps alpha in the range 0 to 255.
						int a = p >>> 24;
						img.method_61941(x, y, a << 24 | ch(cr * lum) << 16 | ch(cg * lum) << 8 | ch(cb * lum));
					}
				mc.method_1531().method_4616(id, new class_1043(id::toString, img));
			} catch (Exception e)
			{
				Vantage.LOG.warn("Custom Glint: could not retint {}: {}", id, e.toString());
			}
		}
	}

	/**
	 * Rounds and clamps a channel to 0-255: at Intensity 2 a white pixel gives 255 * 2 = 510,
	 * which becomes 255.
	 */
	private static int ch(float v)
	{
		return Math.max(0, Math.min(255, Math.round(v)));
	}
}
