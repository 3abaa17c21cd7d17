/*
 * Draws a box on the block under the crosshair each 3D frame. target finds the box, and onRender3D
 * eases the shown box toward it and fades its opacity. It then draws a glow, the outline and an
 * optional fill. The shown box, opacity and last frame time carry over between frames, which keeps
 * the glide and fade smooth.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_9848;

public class BlockOutline extends Module
{
	public final ColorSetting color = add(new ColorSetting("Colour", "Outline colour", 0xFF7B6BFF));
	public final NumberSetting width = add(new NumberSetting("Line width", "Thickness of the outline", 4, 1, 6, 0.5));
	public final BoolSetting glow = add(new BoolSetting("Glow", "A wide soft line under the outline", true));
	public final NumberSetting fill = add(new NumberSetting("Fill", "How solid the faces are, 0 = none", 14, 0, 60, 1));
	public final ModeSetting shape = add(new ModeSetting("Shape",
		"Full block or the block's real shape (slabs, stairs, fences)", "Shape", "Shape", "Block"));
	public final BoolSetting glide =
		add(new BoolSetting("Glide", "Slide to the next block instead of jumping", true));
	public final NumberSetting speed = (NumberSetting) add(new NumberSetting("Glide speed", "Higher = snappier", 22, 4, 40, 1))
		.visibleIf(glide::on);
	public final BoolSetting throughWalls = add(new BoolSetting("Through walls",
		"Keep the box visible when something is in front of it", false));

	/**
	 * Box currently drawn; once nothing is aimed at it keeps the last target while fading out.
	 */
	private class_238 shown;
	private float alpha;
	private long lastNs;

	public static int drawn;

	public BlockOutline()
	{
		super("Block Outline", "A clean coloured box on the block you look at, gliding from block to block",
			Category.COSMETIC);
		onByDefault();
	}

	public static boolean active()
	{
		BlockOutline b = Modules.get(BlockOutline.class);
		return b != null && b.on();
	}

	/**
	 * Returns null unless the hit result is a block hit on a non-air state. Shape mode uses the
	 * block shape's bounds, while Block mode or an empty shape gives the unit cube. The box is
	 * then moved to the block position and grown by 0.004 so it sits just outside the faces.
	 */
	private class_238 target()
	{
		if (!(mc.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332)
			return null;
		class_2338 pos = hit.method_17777();
		class_2680 state = mc.field_1687.method_8320(pos);
		if (state.method_26215())
			return null;
		class_265 voxelShape = shape.is("Block") ? null : state.method_26218(mc.field_1687, pos);
		class_238 box = voxelShape == null || voxelShape.method_1110() ? new class_238(0, 0, 0, 1, 1, 1)
			: voxelShape.method_1107();
		return box.method_996(pos).method_1014(0.004);
	}

	@Override
	public void onRender3D(R3 render)
	{
		if (mc.field_1690.field_1842)
		{
			// Zeroing lastNs makes the next drawn frame use the 0.016 s step instead of the whole
			// paused gap.
			lastNs = 0;
			return;
		}
		long now = System.nanoTime();
		float dt = lastNs == 0 ? 0.016f : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
		lastNs = now;
		class_238 to = target();
		// Frame-rate independent smoothing: at speed 22 and dt 0.016, k = 1 - e^-0.352 ≈ 0.30 of
		// the remaining gap per frame; with Glide off k is 1 and the box snaps.
		float k = glide.on() ? 1 - (float) Math.exp(-speed.f() * dt) : 1;
		if (to != null)
		{
			// Far moves (method_1025 between centres above 16) jump straight to the new box
			// instead of sliding across.
			if (shown == null || shown.method_1005().method_1025(to.method_1005()) > 16)
				shown = to;
			else
				shown = lerp(shown, to, k);
			// The fade runs 1.5 times faster than the glide, capped at a full step: k 0.30 closes
			// about 45% of the gap per frame.
			alpha += (1 - alpha) * Math.min(1, k * 1.5f);
		} else
			alpha += (0 - alpha) * Math.min(1, k * 1.5f);
		if (shown == null || alpha < 0.02f)
			return;

		int c = color.argb();
		int line = class_9848.method_61330(Math.round(class_9848.method_61320(c) * alpha), c);
		boolean xray = throughWalls.on();
		float w = width.f();
		if (glow.on())
			render.box(shown, class_9848.method_61330(Math.round(0x70 * alpha), c), w * 3.5f, xray);
		render.box(shown, line, w, xray);
		// Fill is a percentage: 14 gives 14/100 * 255 ≈ 36 alpha before the fade.
		if (fill.f() > 0)
			render.fill(shown, class_9848.method_61330(Math.round(fill.f() / 100f * 255 * alpha), c), xray);
		drawn++;
	}

	/**
	 * Interpolates all six corner coordinates; k 0 keeps a, and k 1 returns b.
	 */
	private static class_238 lerp(class_238 a, class_238 b, float k)
	{
		return new class_238(a.field_1323 + (b.field_1323 - a.field_1323) * k, a.field_1322 + (b.field_1322 - a.field_1322) * k,
			a.field_1321 + (b.field_1321 - a.field_1321) * k, a.field_1320 + (b.field_1320 - a.field_1320) * k,
			a.field_1325 + (b.field_1325 - a.field_1325) * k, a.field_1324 + (b.field_1324 - a.field_1324) * k);
	}
}
