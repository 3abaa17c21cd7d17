package dev.vantage.gui;

import dev.vantage.core.Ui;
import dev.vantage.core.Updater;
import dev.vantage.core.Vantage;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_4189;
import net.minecraft.class_425;
import net.minecraft.class_426;
import net.minecraft.class_429;
import net.minecraft.class_442;
import net.minecraft.class_4749;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * The main menu in Vantage's visual language -- the same styled screen
 * every Vantage menu uses. Multiplayer goes to the Vantage server list,
 * Join Donut is a standalone pill, Vantage settings opens the click gui
 * straight.
 */
public class VantageTitleScreen extends class_442 implements VantageScreen {
	/**
	 * Name and address given to the entry that joinDonut builds. That entry is never added to the
	 * saved list.
	 */
	public static final String DONUT_NAME = "Donut SMP";

	public static final String DONUT_IP = "donutsmp.net";

	private final MenuKit kit = new MenuKit();

	/** Start of the fade-ins. */
	private long opened;

	/** Each button's fade-in duration, and the rise distance it settles from. */
	private static final long IN_MS = 520;

	/**
	 * Each element starts this many pixels lower and rises into place as its fade goes from 0 to
	 * 1.
	 */
	private static final float LIFT = 14f;

	/** Set when the screen opened behind the loading overlay; the mark then follows `VantageLoading`'s timing. */
	private boolean fromLoading;

	public VantageTitleScreen() {
		super(false);
	}

	@Override
	protected void method_25426() {
		// Behind the loading overlay the fades start a little later.
		boolean loading = field_22787.method_18506() instanceof class_425 && VantageLoading.enabled();

		// Pushing `opened` 300ms ahead holds every fade at 0 until then, because in() clamps
		// negative progress to zero.
		opened = System.currentTimeMillis() + (loading ? 300L : 0);

		fromLoading = loading;
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
		// Panorama only outside a world, then a dark tint over it.
		if (field_22787.field_1687 == null) method_57728(graphics, delta);

		graphics.method_25294(0, 0, field_22789, field_22790, 0x66050817);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		kit.begin(graphics, mouseX, mouseY);

		long now = System.currentTimeMillis();
		float x = kit.x0(), y = kit.y0();
		float H = MenuKit.H();

		// --Full-bleed dim over the backdrop.
		Ui.rect(graphics, 0, 0, Ui.W(), Ui.H(), MenuKit.tint());

		// --Mark and tagline. Coming from the loading screen, the mark
		//    follows its landing instead of its own fade and rise.
		float cx = x + MenuKit.W() / 2f;
		float a = fromLoading ? VantageLoading.landed(now) : in(now, 0);
		float ly = y + H * 0.16f + (fromLoading ? 0 : LIFT * (1 - a));

		Ui.alpha = a;
		Ui.serif(graphics, "Vantage", cx - Ui.serifWidth("Vantage", 4.6f, false) / 2f, ly, 0xFFE8ECF4, 4.6f, false);

		// Delays stagger from 0 to 460ms. With IN_MS = 520, the last element is fully in 980ms
		// after `opened`.
		a = in(now, 90);
		Ui.alpha = a;
		Ui.center(graphics, "finders, leaks and a clean view", cx, y + H * 0.16f + 78 + LIFT * (1 - a), 0xFFA3ACBE, 1f, false);

		// --Primary stack: singleplayer and multiplayer lead, then
		//    settings and the quit row.
		float bw = 320f, bx = cx - bw / 2f, by = y + H * 0.46f;
		// Disables the Multiplayer button and greys the Donut pill. The pill stays clickable, so
		// joinDonut checks this again.
		boolean mp = field_22787.method_29043();

		a = in(now, 170);
		Ui.alpha = a;
		kit.button(graphics, "singleplayer", "Singleplayer", bx, by + LIFT * (1 - a), bw, true, true); by += 44;

		a = in(now, 230);
		Ui.alpha = a;
		kit.button(graphics, "multiplayer", "Multiplayer", bx, by + LIFT * (1 - a), bw, true, mp); by += 64; // gap marks the group

		a = in(now, 300);
		Ui.alpha = a;
		kit.button(graphics, "options", "Options", bx, by + LIFT * (1 - a), bw / 2f - 4f, false, true);
		kit.button(graphics, "language", "Language", bx + bw / 2f + 4f, by + LIFT * (1 - a), bw / 2f - 4f, false, true); by += 44;

		a = in(now, 360);
		Ui.alpha = a;
		kit.button(graphics, "accessibility", "Accessibility", bx, by + LIFT * (1 - a), bw / 2f - 4f, false, true);
		kit.button(graphics, "quit", "Quit game", bx + bw / 2f + 4f, by + LIFT * (1 - a), bw / 2f - 4f, false, true);

		// --Top-right settings entry point, and the Donut join pill
		//    bottom-right.
		a = in(now, 460);
		Ui.alpha = a;
		kit.pill(graphics, "settings", "Vantage settings", x + MenuKit.W() - 40 - 130, y + 36, 130, Ui.ACCENT);

		kit.pill(graphics, "donut", "Join Donut", x + MenuKit.W() - 40 - 110, y + H - 40 - 24, 110, mp ? 0xFFE8963C : 0xFF8A8F9C);

		float iy = y + H - 40 - 20;

		// Update state sits above the version stamp, only shown when
		// there is a state to report.
		String state = Updater.state();

		if (!state.isEmpty()) Ui.text(graphics, "Update: " + state, x + 40, iy - 18, Updater.pending() != null ? 0xFFE5C05C : 0xFF8A93A8, 0.84f, false);

		// Without the loading overlay, the version line keeps the alpha of the last staggered
		// group.
		if (fromLoading) Ui.alpha = VantageLoading.footer(now);

		Ui.text(graphics, VantageLoading.versionLine(), x + 40, iy, 0xFF8A93A8, 0.84f, false);

		// Reset so the fade alpha does not carry into later drawing.
		Ui.alpha = 1f;
		kit.end(graphics);
	}

	/** Eased fade-in progress after `delay`ms. */
	private float in(long now, long delay) {
		// Linear progress before easing. For example, 350ms after `opened` with delay 90 gives 260
		// / 520 = 0.5.
		return Ui.ease(Math.min(1f, Math.max(0f, (now - opened - delay) / (float) IN_MS)));
	}

	@Override
	public void act(String id) {
		switch (id) {
			case "singleplayer" -> field_22787.method_1507(new VantageWorldsScreen(this));
			// The client option decides between the Vantage server list and class_4749.
			case "multiplayer" -> field_22787.method_1507(field_22787.field_1690.field_21840 ? new VantageServersScreen(this) : new class_4749(this));

			case "settings" -> {
				// Called before ClickGui is built, so the new GUI opens on settings.
				ClickGui.showSettings();

				field_22787.method_1507(new ClickGui(this));
			}

			case "options" -> field_22787.method_1507(new class_429(this, field_22787.field_1690));
			case "language" -> field_22787.method_1507(new class_426(this, field_22787.field_1690, field_22787.method_1526()));
			case "accessibility" -> field_22787.method_1507(new class_4189(this, field_22787.field_1690));
			case "quit" -> field_22787.method_1592();
			case "donut" -> joinDonut();
			default -> Vantage.LOG.info("Title screen: no action {}", id);
		}
	}

	private void joinDonut() {
		if (!field_22787.method_29043()) return;

		class_642 data = new class_642(DONUT_NAME, DONUT_IP, class_642.class_8678.field_45611);

		class_412.method_36877(this, field_22787, class_639.method_2950(DONUT_IP), data, false, null);
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		String id = kit.hit(event.comp_4798(), event.comp_4799());

		if (id != null) {
			act(id);

			return true;
		}

		return false;
	}

	@Override
	public boolean method_25404(class_11908 event) {
		// No key handling on this screen.
		return false;
	}

	@Override
	public boolean method_25422() {
		return false;
	}
}
