package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Colors;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_5819;
import net.minecraft.class_9779;

import org.joml.Vector3fc;

/**
 * Floating numbers over whatever you hit, fed by {@link HitTracker}. Each number pops in, floats
 * up with an ease-out, drifts a little sideways and fades out near the end of its life.
 */
public class DamageNumbers extends dev.vantage.core.Module {

	public final ModeSetting colour = add(Cos.mode());
	public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));

	public final ModeSetting unit = add(new ModeSetting("Unit",
		"Health points or hearts", "Health", "Health", "Hearts"));
	public final NumberSetting size = add(new NumberSetting("Size", "Text size", 3.4, 0.8, 5.0, 0.1)
		.legacy(2.7));
	public final NumberSetting rise = add(new NumberSetting("Rise",
		"How far a number floats up, in blocks", 1.4, 0.2, 3.0, 0.1));
	public final NumberSetting duration = add(new NumberSetting("Duration",
		"Seconds until a number is gone", 1.3, 0.5, 3.0, 0.1));

	/** How many numbers were added, and how many times one was drawn. */
	public static int shown, drawn;

	private record Pop(double x, double y, double z, double drift, String text, boolean crit, long t0) {}
	private final List<Pop> live = new ArrayList<>();
	/**
	 * When full, the oldest pop is dropped first.
	 */
	private static final int MAX = 12;

	public DamageNumbers() {
		super("Damage Numbers", "Floating numbers on what you hit", Category.COSMETIC);
		beta();
	}

	public static DamageNumbers active() {
		DamageNumbers d = Modules.get(DamageNumbers.class);
		return d != null && d.on() ? d : null;
	}

	@Override protected void onDisable() {
		live.clear();
	}

	@Override public void onLeaveWorld() {
		forgetWorld();
	}

	@Override public void onDimensionChange() {
		forgetWorld();
	}

	/** Positions are world coordinates from the old world, so none of them survive. */
	private void forgetWorld() {
		live.clear();
	}

	@Override public void onTick() {
		HitTracker.update();
		for (HitTracker.Drop d : HitTracker.DROPS) add(d.x(), d.y(), d.z(), d.amount(), d.crit());
	}

	public void add(double x, double y, double z, float amount) {
		add(x, y, z, amount, false);
	}

	public void add(double x, double y, double z, float amount, boolean crit) {
		float v = unit.is("Hearts") ? amount / 2f : amount;
		// Values within 0.05 of a whole number print bare, so 3.96 shows "4" and 3.5 shows "3.5".
		// Locale.ROOT keeps the decimal mark a dot.
		String t = Math.abs(v - Math.round(v)) < 0.05f
			? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
		// Pops sharing a spot stack into unreadability, so each one drifts a different way.
		if (live.size() >= MAX) live.remove(0);
		// Without a world there is no random source and the drift is 0.
		class_5819 rnd = mc.field_1687 == null ? null : mc.field_1687.field_9229;
		live.add(new Pop(x, y + 0.2, z,
			rnd == null ? 0 : (rnd.method_43058() - 0.5) * 0.6,
			"-" + t + (crit ? "!" : ""), crit, System.currentTimeMillis()));
		shown++;
	}

	/**
	 * Scale multiplier over a number's life: grows from 0.5 to 1.35 over the first tenth, shrinks
	 * back to 1 by a quarter of its life, then stays at 1. Always 1 when calm mode is on.
	 */
	public static float popFactor(float t) {
		if (Cos.calm()) return 1f;
		// The branches meet at t = 0.1 (1.35) and t = 0.25 (1.0), so the scale never jumps.
		if (t < 0.1f) return 0.5f + 0.85f * (t / 0.1f);
		if (t < 0.25f) return 1.35f - 0.35f * ((t - 0.1f) / 0.15f);
		return 1f;
	}

	@Override
	public void onRender2D(class_332 g, class_9779 delta) {
		if (live.isEmpty()) return;
		long now = System.currentTimeMillis();
		double life = duration.get().doubleValue() * 1000;
		// Expire before drawing, so every remaining pop has t in 0..1. With 1.3 s, a pop is gone
		// after 1300 ms.
		live.removeIf(p -> now - p.t0 > life);
		if (live.isEmpty()) return;

		// Alpha is stripped here and forced back to opaque before fading, so the colour setting's
		// own alpha never applies.
		int base = Cos.pick(colour, manual) & 0xffffff;
		Ui.begin(g);
		class_243 cam = mc.field_1773.method_19418().method_71156();
		for (Pop p : live) {
			float t = (float) ((now - p.t0) / life);
			float eased = Cos.out(t);
			// The drift moves the number sideways along the camera's right-hand axis.
			Vector3fc right = mc.field_1773.method_19418().method_35689();
			double px = p.x - right.x() * p.drift;
			double pz = p.z - right.z() * p.drift;
			float[] at = Ui.project(new class_243(px, p.y + rise.get().doubleValue() * eased, pz));
			if (at == null) continue;

			double dist = cam.method_1022(new class_243(p.x, p.y, p.z));
			// Distance factor is 7 / max(2.5, dist), clamped to 0.65..1.7. At 2 blocks it is 1.7,
			// at 7 blocks 1.0, and at 14 blocks it bottoms out at 0.65.
			float baseScale = (float) (size.get().doubleValue() * Math.max(0.65, Math.min(1.7, 7.0 / Math.max(2.5, dist))));
			// On top of the distance sizing, the pop: big right away, settling back as it floats.
			float pop = popFactor(t);
			// Fully opaque until 65% of life, then linear to zero. At t = 0.825 alpha is 0.5.
			float alpha = t < 0.65f ? 1f : 1f - (t - 0.65f) / 0.35f;
			float scale = baseScale * pop * (p.crit ? 1.45f : 1f);
			int col = p.crit ? 0xFFFFC94A : base;

			float width = Ui.width(p.text, scale, true);
			// A dark rim first, then the face.
			int shade = Colors.fade(0xff000000, alpha * 0.9f);
			float offset = Math.max(1f, scale * 0.9f);
			// Eight copies at 45° steps, at least one unit away, form the outline.
			for (int i = 0; i < 8; i++) {
				double ang = i * Math.PI / 4;
				Ui.text(g, p.text, at[0] - width / 2f + (float) Math.cos(ang) * offset,
					at[1] + (float) Math.sin(ang) * offset, shade, scale, true);
			}
			Ui.text(g, p.text, at[0] - width / 2f, at[1], Colors.fade(col | 0xff000000, alpha), scale, true);
			drawn++;
		}
		Ui.end(g);
	}
}
