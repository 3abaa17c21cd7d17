/*
 * Shows a centred consent dialog on top of the parent screen. Each render lays out the two buttons
 * and stores their positions in fields. Click handling and buttons() read that geometry from the
 * last frame. Yes or No stores the answer through PresenceConsent.set and returns to the parent,
 * while Esc returns without storing anything.
 */
package dev.vantage.gui;

import dev.vantage.core.PresenceConsent;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Colors;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Asks whether Vantage may tell its presence service your Minecraft UUID and a hash
 * of the server you are on. The answer is stored through {@link PresenceConsent};
 * Esc closes the dialog without answering.
 */
public class PresenceAskScreen extends class_437
{
	private static final float W = 440, H = 214;

	private final class_437 parent;
	private final float bw = 150, bh = 28;
	/**
	 * Written in every render; all three are 0 until the first frame.
	 */
	private float yesX, noX, btnY;
	private boolean drawn;

	public PresenceAskScreen(class_437 parent)
	{
		super(class_2561.method_43470("Vantage presence"));
		this.parent = parent;
	}

	public void method_25420(class_332 g, int mx, int my, float delta)
	{
		// a modal over whatever is behind it, not a window with opaque chrome
		if (parent != null) parent.method_25394(g, -1, -1, delta);
		// Dims whatever the parent drew before the dialog is drawn on top.
		g.method_25294(0, 0, this.field_22789, this.field_22790, 0x90050817);
	}

	@Override
	public void method_25394(class_332 g, int mx, int my, float delta)
	{
		Ui.begin(g);
		float s = Ui.scale();
		float fx = mx / s, fy = my / s;

		// The box is centred in Ui units.
		float x = (Ui.W() - W) / 2, y = (Ui.H() - H) / 2;
		Ui.rr(g, x, y, W, H, 14, Ui.WIN, Ui.WIN_LINE);
		Ui.chevron(g, x + 22, y + 22, 14, 3, Ui.ACCENT);
		Ui.serif(g, "Show that you use Vantage?", x + 46, y + 14, 0xFFE8ECF4, 1.6f, false);

		String[] lines =
		{
			"Other Vantage users see a small mark on your name, and you see it on theirs.",
			"For that, Vantage tells its presence service your Minecraft UUID and a hash of the",
			"server address (or the word menu on the title screen and in singleplayer), once a minute.",
			"The owner of Vantage can see which accounts are online and on which server hash.",
			"Nothing else is sent, and nothing is sent until you answer.",
			"You can change this any time in Settings > Presence."
		};
		float ty = y + 56;
		for (String l : lines)
		{
			// Each line is fitted to the box width minus the 22-unit margins on both sides.
			Ui.text(g, Ui.fit(l, W - 44, 0.88f), x + 22, ty, 0xFFA3ACBE, 0.88f, false);
			ty += 15;
		}

		// Buttons are right-aligned: noX = x+268, yesX = x+106 (12-unit gap) and btnY = y+164 for
		// the 440×214 box.
		btnY = y + H - 22 - bh;
		noX = x + W - 22 - bw;
		yesX = noX - bw - 12;
		button(g, "Yes, show it", yesX, btnY, fx, fy, true);
		button(g, "No", noX, btnY, fx, fy, false);
		drawn = true;

		Ui.text(g, "Esc = ask me later", x + 22, btnY + 10, 0xFF8A93A8, 0.8f, false);
		Ui.end(g);
	}

	private void button(class_332 g, String label, float x, float y, float fx, float fy, boolean primary)
	{
		// The hover test uses the same bounds as in().
		boolean hot = fx >= x && fx < x + bw && fy >= y && fy < y + bh;
		int bg = primary ? Colors.mix(Ui.ACCENT, 0xFFFFFFFF, hot ? 0.15f : 0) : Colors.mix(Ui.SELECT, 0xFFFFFFFF, hot ? 0.1f : 0);
		Ui.rr(g, x, y, bw, bh, 8, bg, primary ? 0 : Ui.WIN_LINE);
		Ui.center(g, label, x + bw / 2, y + 9.5f, 0xFFE8ECF4, 1f, true);
	}

	private boolean in(float fx, float fy, float x)
	{
		// Uses btnY from the last render, so clicks match the buttons that were last drawn.
		return fx >= x && fx < x + bw && fy >= btnY && fy < btnY + bh;
	}

	public void answer(boolean yes)
	{
		// Stores the answer first, then leaves.
		PresenceConsent.set(yes ? PresenceConsent.Answer.YES : PresenceConsent.Answer.NO);
		method_25419();
	}

	@Override
	public boolean method_25402(class_11909 e, boolean dbl)
	{
		float s = Ui.scale();
		float fx = (float) e.comp_4798() / s, fy = (float) e.comp_4799() / s;
		// Clicks outside both buttons do nothing but are still consumed.
		if (in(fx, fy, yesX)) answer(true);
		else if (in(fx, fy, noX)) answer(false);
		return true;
	}

	/** Centers of the two answers in screen pixels, or null before the first frame. */
	public float[] buttons()
	{
		if (!drawn) return null;
		float s = Ui.scale();
		// Multiplies back by the scale to give screen pixels: yes centre x, no centre x, then the
		// shared centre y.
		return new float[] { (yesX + bw / 2) * s, (noX + bw / 2) * s, (btnY + bh / 2) * s };
	}

	@Override
	public boolean method_25404(class_11908 e)
	{
		// Leaves without calling PresenceConsent.set.
		if (e.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
		return super.method_25404(e);
	}

	public boolean method_25422()
	{
		return true;
	}

	@Override
	public void method_25419()
	{
		this.field_22787.method_1507(parent);
	}
}
