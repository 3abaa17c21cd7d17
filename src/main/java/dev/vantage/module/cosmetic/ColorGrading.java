/*
 * Grades the whole picture once per frame. frame copies the main framebuffer into a private target
 * of the same size. The grade pass then samples that copy and writes into the main one, with the
 * five settings as uniforms. Any failure turns the module off so it is not retried every frame.
 */
package dev.vantage.module.cosmetic;

import com.mojang.blaze3d.textures.FilterMode;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Perf;
import dev.vantage.core.Vantage;
import dev.vantage.render.PostPass;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

public class ColorGrading extends Module
{
	public final NumberSetting vibrance = add(new NumberSetting("Vibrance",
		"Lifts dull colours, leaves saturated ones alone", 35, 0, 100, 1));
	public final NumberSetting contrast = add(new NumberSetting("Contrast", "Darks darker, lights lighter", 8, -20, 40, 1));
	public final NumberSetting brightness = add(new NumberSetting("Brightness", "Overall exposure", 3, -20, 30, 1));
	public final NumberSetting warmth = add(new NumberSetting("Warmth",
		"Negative is cooler and bluer, positive warmer and more orange", 15, -100, 100, 1));
	public final NumberSetting vignette = add(new NumberSetting("Vignette", "Darkens the corners", 30, 0, 100, 1));

	public static int frames;
	public static int failures;

	/**
	 * Shared across frames, resized lazily and released on disable.
	 */
	private static class_6367 copy;
	private static final PostPass COPY = new PostPass("grade_copy", "copy", null, null, 0, "InSampler");
	private static final PostPass GRADE = new PostPass("color_grade", "color_grade", null, "GradeData",
		32, "InSampler");

	public ColorGrading()
	{
		super("Colour Grading", "Vibrance, contrast, warmth and a vignette over the whole picture", Category.COSMETIC);
	}

	@Override
	protected void onDisable()
	{
		if (copy != null)
		{
			copy.method_1238();
			copy = null;
		}
	}

	public static void frame()
	{
		ColorGrading m = Modules.get(ColorGrading.class);
		if (m == null || !m.on())
			return;
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null)
			return;
		long t0 = System.nanoTime();
		try
		{
			class_276 main = mc.method_1522();
			int w = main.field_1482, h = main.field_1481;
			// Recreated when missing or when the main framebuffer size changes, releasing the old
			// one first.
			if (copy == null || copy.field_1482 != w || copy.field_1481 != h)
			{
				if (copy != null)
					copy.method_1238();
				copy = new class_6367("vantage grade copy", w, h, false);
			}
			// The grade pass reads this copy rather than the framebuffer it writes into.
			COPY.run(copy.method_71639(), FilterMode.NEAREST, null, main.method_71639());
			// Eight floats fill the 32-byte block declared for GRADE. Percentages become fractions
			// or gains, so contrast 8 gives 1.08 and warmth 15 gives 0.15, and the last three
			// floats are zero padding.
			GRADE.run(main.method_71639(), FilterMode.NEAREST, b -> b
				.putFloat(m.vibrance.f() / 100f)
				.putFloat(1 + m.contrast.f() / 100f)
				.putFloat(1 + m.brightness.f() / 100f)
				.putFloat(m.warmth.f() / 100f)
				.putFloat(m.vignette.f() / 100f)
				.putFloat(0).putFloat(0).putFloat(0),
			copy.method_71639());
			frames++;
			Perf.add("Colour grading pass", System.nanoTime() - t0);
		} catch (Throwable t)
		{
			// Throwable is caught so that shader or resource errors also end with the module
			// switching itself off.
			failures++;
			Vantage.LOG.warn("Colour grading pass failed, switching it off", t);
			m.setEnabled(false);
		}
	}
}
