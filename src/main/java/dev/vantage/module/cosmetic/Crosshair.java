/*
 * Draws a custom crosshair at the screen centre from filled rectangles: four arms, a centre
 * square, or both. Each part can have a one-pixel dark border, drawn first so the colour paints
 * over it. onTick stamps the time of a hit, and rendering swaps in the theme accent for 180 ms
 * after it.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Theme;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_332;
import net.minecraft.class_9779;

public class Crosshair extends Module
{
	public final ModeSetting style = add(new ModeSetting("Style", "Cross, a dot, or a cross with a dot in the middle",
		"Cross", "Cross", "Dot", "Cross + dot"));
	public final NumberSetting size = add(new NumberSetting("Length", "Arm length in pixels", 5, 1, 20, 1));
	public final NumberSetting gap = add(new NumberSetting("Gap", "Space in the middle in pixels", 2, 0, 10, 1));
	public final NumberSetting thick = add(new NumberSetting("Thickness", "Arm thickness in pixels", 1, 1, 4, 1));
	public final ColorSetting color = add(new ColorSetting("Colour", "Crosshair colour", 0xFFFFFFFF));
	public final BoolSetting outline = add(new BoolSetting("Outline",
		"Dark 1 px edge so it stays visible on snow", true));
	public final BoolSetting hitFlash = add(new BoolSetting("Hit flash",
		"Turns the accent colour for a moment when you hit a mob", true));
	public final BoolSetting thirdPerson = add(new BoolSetting("In third person",
		"Draw it in third person too", false));

	public static int drawn;

	private long lastHit;

	public Crosshair()
	{
		super("Crosshair", "A clean crosshair of your own", Category.COSMETIC);
	}

	/** True while Crosshair is on, i.e. the vanilla crosshair is replaced. */
	public static boolean replacesVanilla()
	{
		Crosshair c = Modules.get(Crosshair.class);
		return c != null && c.on();
	}

	@Override
	public void onTick()
	{
		// Stamps lastHit on the tick where field_6012 minus method_6083 is below 1, that is when
		// the two values match; Calm screen suppresses the flash.
		if (hitFlash.on() && !Cos.calm() && mc.field_1724 != null && mc.field_1724.method_6083() > 0
			&& mc.field_1724.field_6012 - mc.field_1724.method_6083() < 1)
			lastHit = System.currentTimeMillis();
	}

	@Override
	public void onRender2D(class_332 ctx, class_9779 delta)
	{
		if (mc.field_1724 == null || mc.field_1755 != null)
			return;
		// Unless the camera check reports first person, drawing needs In third person on.
		if (!mc.field_1690.method_31044().method_31034() && !thirdPerson.on())
			return;

		int cx = ctx.method_51421() / 2, cy = ctx.method_51443() / 2;
		int len = size.i(), gp = gap.i(), t = thick.i();
		int c = color.argb();
		if (hitFlash.on() && !Cos.calm() && System.currentTimeMillis() - lastHit < 180)
			c = Theme.accent();

		// Dot draws no arms, Cross draws no centre square, and Cross + dot draws both.
		boolean cross = !style.is("Dot");
		boolean dot = !style.is("Cross");
		// Centres the thickness: t 3 gives half 1, so a horizontal arm spans cy-1 up to cy+2.
		int half = t / 2;
		if (outline.on())
		{
			int edge = 0xA0000000;
			if (cross)
			{
				box(ctx, cx - gp - len - 1, cy - half - 1, len + 2, t + 2, edge);
				box(ctx, cx + gp - 1, cy - half - 1, len + 2, t + 2, edge);
				box(ctx, cx - half - 1, cy - gp - len - 1, t + 2, len + 2, edge);
				box(ctx, cx - half - 1, cy + gp - 1, t + 2, len + 2, edge);
			}
			if (dot)
				box(ctx, cx - half - 1, cy - half - 1, t + 2, t + 2, edge);
		}
		if (cross)
		{
			// With cx 200, gap 2 and length 5, the left arm covers x 193 up to 198 and the right
			// arm covers 202 up to 207.
			box(ctx, cx - gp - len, cy - half, len, t, c);
			box(ctx, cx + gp, cy - half, len, t, c);
			box(ctx, cx - half, cy - gp - len, t, len, c);
			box(ctx, cx - half, cy + gp, t, len, c);
		}
		if (dot)
			box(ctx, cx - half, cy - half, t, t, c);
		drawn++;
	}

	/**
	 * Width and height are raised to at least 1 so that no part vanishes.
	 */
	private static void box(class_332 ctx, int x, int y, int w, int h, int c)
	{
		ctx.method_25294(x, y, x + Math.max(1, w), y + Math.max(1, h), c);
	}
}
