/*
 * Lets the user drag HUD panels to new positions, drawing an outline and a name tag for every slot
 * that Hud.slots() returns, plus Reset and Done buttons. Mouse positions are divided by Ui.scale()
 * so that both drawing and hit tests use Ui units. A press on a slot stores its id in dragging
 * along with a grab offset. Each drag event then moves that panel through Hud.move, and release
 * clears it. Closing marks the config dirty and returns to the parent screen.
 */
package dev.vantage.gui;

import dev.vantage.core.Config;
import dev.vantage.core.Hud;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElement;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.util.Colors;

import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Drag the Vantage panels wherever they should sit over the game. A right click
 * sends a panel back to its corner.
 */
public class HudEditScreen extends class_437
{
	/**
	 * Size of the Reset and Done buttons in Ui units. Drawing and click handling both use it, so
	 * their bounds always match.
	 */
	private static final float BW = 90, BH = 26;

	private final class_437 parent;
	/**
	 * Id of the slot under drag, or null when none is. While it is set, hovering does not
	 * highlight any other slot.
	 */
	private String dragging;
	/**
	 * Offset from the panel's corner to the point that was grabbed. It keeps that point under the
	 * cursor so the panel does not jump to it.
	 */
	private float grabX, grabY;

	public HudEditScreen(class_437 parent)
	{
		super(class_2561.method_43470("HUD layout"));
		this.parent = parent;
	}

	public boolean method_25421()
	{
		return false;
	}

	// a light wash only, so the HUD panels stay visible while they are edited
	public void method_25420(class_332 g, int mx, int my, float delta)
	{
		g.method_25294(0, 0, this.field_22789, this.field_22790, 0x30050817);
	}

	/**
	 * Reset ends 6 units left of centre and Done starts 6 units right of it (bx + BW + 12), so the
	 * pair sits centred with a 12-unit gap.
	 */
	private float bx()
	{
		return Ui.W() / 2f - BW - 6;
	}

	private float by()
	{
		return Ui.H() - 44;
	}

	@Override
	public void method_25394(class_332 g, int mx, int my, float delta)
	{
		Ui.begin(g);
		float s = Ui.scale();
		float fx = mx / s, fy = my / s;

		for (Hud.Slot sl : Hud.slots())
		{
			boolean hot = sl.id().equals(dragging) || (dragging == null && sl.has(fx, fy));

			HudElement el = HudElements.get(sl.id());
			// When no HudElement is registered for the id, a panel counts as pinned if
			// Config.PANELS has an entry for it.
			boolean pinned = el != null ? el.pinned() : Config.PANELS.containsKey(sl.id());

			Ui.rr(g, sl.x() - 2, sl.y() - 2, sl.w() + 4, sl.h() + 4, 8,
					hot ? 0x2000E5FF : 0, hot ? Ui.ACCENT : pinned ? 0xFF62D6B0 : 0xFF8A93A8);

			String tag = HudElements.title(sl.id()) + (pinned ? "" : "  \u00b7  corner");
			float tw = Ui.width(tag, 0.78f, false) + 10;
			// labels run offscreen for right-anchored panels, so keep them on the screen
			float tx = Math.max(0, Math.min(Ui.W() - tw, sl.x()));
			// The tag sits 14 units above the panel. For a panel within 14 units of the top edge
			// it moves 3 units below the panel instead.
			float ty = sl.y() - 14 < 0 ? sl.y() + sl.h() + 3 : sl.y() - 14;

			Ui.rr(g, tx, ty, tw, 12, 4, hot ? Ui.ACCENT : 0xE0131230, 0);
			Ui.text(g, tag, tx + 5, ty + 2, 0xFFE8ECF4, 0.78f, false);
		}

		String hint = "Drag a panel to move it  \u00b7  right click sends it back to its corner  \u00b7  modules that are off don't show";
		Ui.center(g, hint, Ui.W() / 2, Ui.H() - 60, 0xFFA3ACBE, 0.86f, false);

		button(g, "Reset", bx(), by(), fx, fy, false);
		button(g, "Done", bx() + BW + 12, by(), fx, fy, true);
		Ui.end(g);
	}

	private void button(class_332 g, String label, float x, float y, float fx, float fy, boolean primary)
	{
		boolean hot = fx >= x && fx < x + BW && fy >= y && fy < y + BH;
		Ui.rr(g, x, y, BW, BH, 8,
				primary ? Colors.mix(Ui.ACCENT, 0xFFFFFFFF, hot ? 0.15f : 0) : Colors.mix(Ui.SELECT, 0xFFFFFFFF, hot ? 0.1f : 0),
				primary ? 0 : Ui.WIN_LINE);
		Ui.center(g, label, x + BW / 2, y + 8.5f, 0xFFE8ECF4, 1f, true);
	}

	@Override
	public boolean method_25402(class_11909 e, boolean dbl)
	{
		float s = Ui.scale();
		float fx = (float) e.comp_4798() / s, fy = (float) e.comp_4799() / s;

		// This uses the same bx/by/BW/BH geometry as the drawing, so a click lands exactly where a
		// button was drawn.
		if (fy >= by() && fy < by() + BH)
		{
			if (fx >= bx() && fx < bx() + BW)
			{
				Hud.unpinAll();
				return true;
			}
			if (fx >= bx() + BW + 12 && fx < bx() + BW * 2 + 12)
			{
				method_25419();
				return true;
			}
		}

		List<Hud.Slot> slots = Hud.slots();
		// Slots are checked from last to first, so where panels overlap the one drawn last (on
		// top) takes the click.
		for (int i = slots.size() - 1; i >= 0; i--)
		{
			Hud.Slot sl = slots.get(i);
			if (!sl.has(fx, fy)) continue;

			// right click sends the panel back to its corner
			if (e.method_74245() == 1)
			{
				Hud.unpin(sl.id());
				return true;
			}
			dragging = sl.id();
			grabX = fx - sl.x();
			grabY = fy - sl.y();
			// The panel is moved to the spot it already occupies, so a press without any motion
			// goes through the same move path as a drag.
			Hud.move(sl.id(), sl.x(), sl.y());
			return true;
		}
		// Clicks on empty space are consumed too.
		return true;
	}

	public boolean method_25403(class_11909 e, double dx, double dy)
	{
		if (dragging == null) return false;
		float s = Ui.scale();
		// New corner = cursor minus grab offset. For a grab 10,4 into the panel with the cursor at
		// 200,100, the panel moves to 190,96.
		Hud.move(dragging, (float) e.comp_4798() / s - grabX, (float) e.comp_4799() / s - grabY);
		return true;
	}

	public boolean method_25406(class_11909 e)
	{
		// Release always ends the drag, even when the button was let go off the panel.
		dragging = null;
		return true;
	}

	@Override
	public boolean method_25404(class_11908 e)
	{
		// Esc goes through method_25419, so the config is still marked dirty.
		if (e.comp_4795() == GLFW.GLFW_KEY_ESCAPE)
		{
			method_25419();
			return true;
		}
		return super.method_25404(e);
	}

	@Override
	public void method_25419()
	{
		// Done and Esc both come here, so every way out saves the layout.
		Config.markDirty();
		this.field_22787.method_1507(parent);
	}
}
