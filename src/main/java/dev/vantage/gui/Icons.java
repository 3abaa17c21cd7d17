package dev.vantage.gui;

import dev.vantage.core.Ui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Module and tab icons come from a texture when one exists and from a scalable
 * glyph drawn with plain rounded rects when it doesn't.
 *
 * A texture is looked up at {@code assets/vantage/textures/gui/icon/<name>.png}
 * and wins over the glyph.
 */
public final class Icons
{
	/**
	 * Holds the resolved texture id per icon name.
	 */
	private static final Map<String, class_2960> FOUND = new HashMap<>();

	private static class_2960 texture(String name)
	{
		return FOUND.computeIfAbsent(name, n ->
		{
			class_2960 id = class_2960.method_60655("vantage", "textures/gui/icon/" + n + ".png");
			// A name with no such file yields null, and the glyph is drawn instead.
			return class_310.method_1551().method_1478().method_14486(id).isPresent() ? id : null;
		});
	}

	/** Draw a {@code size x size} icon. Glyphs are laid out on a 13px grid. */
	public static void draw(class_332 g, String name, float x, float y, float size, int color)
	{
		class_2960 tex = texture(name);
		if (tex != null)
		{
			Ui.image(g, tex, x, y, size, size, color);
			return;
		}

		// Glyphs are laid out in a 13-unit box and scaled to the requested size. For size 26, k =
		// 2, so the 11-wide ring of "active" becomes 22 wide.
		float k = size / 13f;
		// Translate before scale so x and y stay in caller units. The push/pop pair keeps the
		// scaling from reaching later drawing.
		g.method_51448().pushMatrix();
		g.method_51448().translate(x, y);
		g.method_51448().scale(k, k);
		glyph(g, name, color);
		g.method_51448().popMatrix();
	}

	private static void glyph(class_332 g, String name, int c)
	{
		switch (name)
		{
			case "active" -> // a ring around a filled dot
			{
				Ui.rr(g, 1, 1, 11, 11, 5.5f, 0, c);
				Ui.rr(g, 4.5f, 4.5f, 4, 4, 2, c, 0);
			}
			case "finder" -> // a lens with its handle
			{
				Ui.rr(g, 0.5f, 0.5f, 9, 9, 4.5f, 0, c);
				Ui.rr(g, 8.3f, 8.3f, 4.5f, 1.8f, 0.9f, c, 0);
				Ui.rr(g, 8.3f, 8.3f, 1.8f, 4.5f, 0.9f, c, 0);
			}
			case "render" -> // an eye
			{
				Ui.rr(g, 0, 2.5f, 13, 8, 4, 0, c);
				Ui.rr(g, 4.5f, 4.5f, 4, 4, 2, c, 0);
			}
			case "donut" ->
			{
				Ui.rr(g, 0.5f, 0.5f, 12, 12, 6, 0, c);
				Ui.rr(g, 3.5f, 3.5f, 6, 6, 3, 0, c);
			}
			case "client" ->
			{
				Ui.rr(g, 0.5f, 1.5f, 12, 10, 2.5f, 0, c);
				Ui.rect(g, 0.5f, 4.5f, 12, 1, c);
				Ui.rect(g, 2.5f, 2.5f, 1.5f, 1, c);
			}
			case "settings" ->
			{
				for (int i = 0; i < 3; i++)
				{
					Ui.rect(g, 0.5f, 2 + i * 4, 12, 1.2f, c);
					Ui.rr(g, i == 1 ? 8 : 3, 0.8f + i * 4, 3.4f, 3.4f, 1.7f, c, 0);
				}
			}
			case "keybinds" ->
			{
				Ui.rr(g, 0.5f, 2.5f, 12, 8, 2, 0, c);
				for (int i = 0; i < 3; i++) Ui.rect(g, 3 + i * 3, 5, 1.5f, 1.5f, c);
				Ui.rect(g, 3.5f, 7.8f, 6, 1.2f, c);
			}
			case "friends" ->
			{
				Ui.rr(g, 1, 1, 5, 5, 2.5f, 0, c);
				Ui.rr(g, 7.5f, 2.5f, 4, 4, 2, 0, c);
				Ui.rr(g, 0, 7.5f, 7.5f, 5, 2.5f, 0, c);
				Ui.rr(g, 7.5f, 8, 5.5f, 4.5f, 2.2f, 0, c);
			}
			case "configs" ->
			{
				Ui.rr(g, 0.5f, 6.5f, 12, 6, 2, 0, c);
				Ui.rr(g, 2, 3.6f, 9, 1.4f, 0.7f, c, 0);
				Ui.rr(g, 3.5f, 0.8f, 6, 1.4f, 0.7f, c, 0);
			}
			case "waypoints" -> // a map pin
			{
				Ui.rr(g, 2, 0.5f, 9, 9, 4.5f, 0, c);
				Ui.rr(g, 5.2f, 3.8f, 2.6f, 2.6f, 1.3f, c, 0);
				Ui.rect(g, 5.8f, 9, 1.4f, 4, c);
			}
			// Unknown names still get a plain rounded square, so a missing icon never leaves a
			// blank gap.
			default ->
			{
				Ui.rr(g, 2, 2, 9, 9, 2, 0, c);
			}
		}
	}

	private Icons()
	{
	}
}
