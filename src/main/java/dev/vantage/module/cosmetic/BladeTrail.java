package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3489;

/**
 * An arc of light that follows your sword swing. Every swing adds one; it
 * sweeps across in front of you and fades. Client-only.
 *
 * <p>The swing is noticed by polling the player's swing state each tick.
 */
public class BladeTrail extends dev.vantage.core.Module {
  public final ModeSetting colour = add(Cos.mode());
  /** Shown only under Manual. */
  public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));
  /** Arc width as a fraction of the swing (0.15 a thin cut, 1 the whole sweep). */
  public final NumberSetting length = add(new NumberSetting("Length",
      "How much of the swing the arc covers", 0.65, 0.15, 1, 0.05));
  /** Reach out in front of your eye / thickness. */
  public final NumberSetting size = add(new NumberSetting("Size",
      "Reach and width of the arc", 1, 0.5, 1.8, 0.05));
  /** Seconds from swing to fade. */
  public final NumberSetting duration = add(new NumberSetting("Duration",
      "Seconds the arc takes to sweep and fade", 0.30, 0.15, 1, 0.05));
  public final BoolSetting weaponsOnly = add(new BoolSetting("Weapons only",
      "Only swords, axes, maces, tridents and spears (off: any item)", true));
  public final BoolSetting blocks = add(new BoolSetting("While mining",
      "Also draw it when the swing is you mining or using a block", false));

  /** Arcs added so far. */
  public static int arcs;
  /** Arc draws so far. */
  public static int drawn;

  /** Segments per arc: more reads smoother around the bend. */
  private static final int SEG = 14;
  /** A live arc: just below the eye at the swing, the look direction then, its side and start time. */
  private record Arc(double x, double y, double z, float yaw, float pitch, boolean flip, long t0) {}

  /**
   * Arcs are kept oldest first, so pollFirst drops the oldest.
   */
  private final java.util.ArrayDeque<Arc> live = new java.util.ArrayDeque<>();
  /** Alternates the side the arc sweeps from, so consecutive swings mirror. */
  private boolean flip;

  public BladeTrail() {
    super("Blade Trail", "A short arc that follows your sword swing", Category.COSMETIC);
    beta();
  }

  @Override
  protected void onDisable() {
    // Arcs left over would still be drawn on the next enable.
    live.clear();
  }

  @Override
  public void onLeaveWorld() {
    // The arcs' coordinates belong to the world that was left.
    forgetWorld();
  }

  @Override
  public void onDimensionChange() {
    // The arcs' coordinates belong to the old dimension.
    forgetWorld();
  }

  private void forgetWorld() {
    live.clear();
  }

  @Override
  public void onTick() {
    final class_1657 p = mc.field_1724;
    if (p == null || !p.field_6252 || p.field_6279 != 0) {
      return; // swing time 0 on the tick the swing starts keeps one arc per swing
    }
    if (!blocks.on() && mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
      return; // mining / using a block, not a sword cut through the air
    }
    if (weaponsOnly.on() && !weapon(p.method_6047())) {
      return;
    }
    swung(p);
  }

  private static boolean weapon(final class_1799 s) {
    return s.method_31573(class_3489.field_42611) || s.method_31573(class_3489.field_42612)
        || s.method_31573(class_3489.field_63257) || s.method_31574(class_1802.field_49814)
        || s.method_31574(class_1802.field_8547);
  }

  /** Adds one arc; called on the swing. Keeps at most four. */
  public void swung(final class_1657 player) {
    // Past four arcs, the oldest is dropped rather than the new swing being skipped.
    if (live.size() >= 4) {
      live.pollFirst();
    }
    // The side flips before the arc is built, so the first arc has flip true. It alternates on
    // every swing, even when old arcs are dropped.
    flip = !flip;
    final class_243 eye = player.method_33571();
    // The arc starts 0.25 below the eye. Its start time is in wall-clock milliseconds, so it ages
    // in real time, not in ticks.
    live.add(new Arc(eye.field_1352, eye.field_1351 - 0.25, eye.field_1350, player.method_36454(), player.method_36455(), flip,
        System.currentTimeMillis()));
    arcs++;
  }

  /** The alpha multiplier from the calm setting in {@link Cos}. */
  public static float alphaScale() {
    return Cos.calmAlpha();
  }

  /** Calm drops the wide glow line behind the edge. */
  public static boolean glow() {
    return !Cos.calm();
  }

  // Unit look vector from yaw/pitch, written into the fields below (no allocation).
  private double dx, dy, dz;

  /**
   * Each call overwrites dx, dy and dz, so read them before the next call. For example, yaw 0 and
   * pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0, 0), and pitch -90 gives dy = 1.
   */
  private void dir(final float yaw, final float pitch) {
    final double yr = Math.toRadians(yaw);
    final double pr = Math.toRadians(pitch);
    final double cp = Math.cos(pr);
    dx = -Math.sin(yr) * cp;
    dy = -Math.sin(pr);
    dz = Math.cos(yr) * cp;
  }

  @Override
  public void onRender3D(final R3 r) {
    if (live.isEmpty()) {
      return;
    }
    final long now = System.currentTimeMillis();
    // For example, 0.30 s becomes 300 ms.
    final double dur = duration.get().doubleValue() * 1000.0;
    // An arc lives for the sweep (t up to 1) plus the fade (0.7 more), so 1.7 × 300 = 510 ms at
    // the default duration.
    live.removeIf(a -> now - a.t0 > dur * 1.7);

    // The alpha is stripped here because each quad and line applies its own.
    final int base = Cos.pick(colour, manual) & 0xFFFFFF;
    // At size 1, the ribbon spans from 0.75 to 2.5 blocks out.
    final double OUT = 2.5 * size.get().doubleValue();   // outer reach
    final double IN = 0.75 * size.get().doubleValue();   // inner radius; the gap between is the blade itself

    for (final Arc a : live) {
      // t runs from 0 to 1 during the sweep and from 1 to 1.7 during the fade.
      final double t = (now - a.t0) / dur;
      // Slashes out fast then holds while the arc fades (Cos curves), so the
      // sweep reads as a cut rather than a linear wipe.
      final float head = Cos.out((float) Math.min(t, 1.0));
      float tail;
      // For example, with length 0.65: head 0.9 gives tail 0.25. After the sweep, at t = 1.35 the
      // tail is 0.35 + 0.5 × 0.65 = 0.675, and at t = 1.7 it reaches 1, meeting the head.
      if (t <= 1.0) {
        tail = Math.max(0f, head - length.f());
      } else {
        // Once the sweep has landed, the tail walks forward towards the head
        // while the arc fades.
        tail = Math.max(0f, 1f - length.f())
            + (float) Math.min(1.0, (t - 1.0) / 0.7) * Math.min(1f, length.f());
      }
      // Nothing lit yet during the sweep.
      if (tail >= head && t <= 1.0) {
        // At t = 0, head and tail are both 0, so there is nothing to draw.
        continue;
      }
      // This is the same 0.7 window in which the tail catches the head. For example, t = 1.35
      // gives fade 0.5.
      final float fade = t <= 1.0 ? 1f : (float) Math.max(0, 1 - (t - 1) / 0.7);
      // A mirrored pass each swing: the arc starts on one side and sweeps
      // across; on the next swing it comes in from the other side.
      final float side = a.flip ? -1f : 1f;
      double px = 0, py = 0, pz = 0, ppx = 0, ppy = 0, ppz = 0;
      for (int i = 0; i <= SEG; i++) {
        final float u = i / (float) SEG;
        // Head is clamped to 1 so the points never run past the far end of the sweep.
        final float s = tail + (Math.min(head, 1f) - tail) * u; // position along the sweep
        // Yaw sweeps from 62 degrees to one side to 62 to the other; pitch moves
        // from above the look to below it through the swing.
        final float yaw = a.yaw + side * (62f - 124f * s);
        // Pitch goes from 28 above the look at s = 0 to 24 below it at s = 1.
        final float pitch = a.pitch - 28f + 52f * s;
        dir(yaw, pitch);
        final double ox = a.x + dx * OUT, oy = a.y + dy * OUT, oz = a.z + dz * OUT;
        final double ix = a.x + dx * IN, iy = a.y + dy * IN, iz = a.z + dz * IN;
        // The first step only records its points, because each quad needs the previous pair.
        if (i > 0) {
          // Alpha rises towards the head, so the tail thins to nothing; the
          // bright leading edge is the outer arc drawn as a line below.
          final float k = i / (float) SEG;
          // For example, k = 0.5 gives about 0.38 × 0.85 = 0.32 before fade and calm.
          final float arc = (float) Math.pow(k, 1.4) * 0.85f * fade * alphaScale();
          // The ribbon face between the previous step and this one.
          r.quad(Colors.fade(base | 0xFF000000, arc),
              false,
              (float) ppx, (float) ppy, (float) ppz, (float) px, (float) py, (float) pz,
              (float) ox, (float) oy, (float) oz, (float) ix, (float) iy, (float) iz);
          // The outer edge, drawn brighter.
          final int edge = Colors.fade(Colors.mix(base | 0xFF000000, 0xFFFFFFFF, 0.6f), k * 0.9f * fade * alphaScale());
          // The wide 9 px glow is drawn before the 4.5 px edge line.
          if (glow()) r.line(px, py, pz, ox, oy, oz, Colors.fade(base | 0xFF000000, k * 0.5f * fade), 9f, false);
          r.line(px, py, pz, ox, oy, oz, edge, 4.5f, false);
        }
        // This step's points become the previous pair for the next quad.
        px = ox; py = oy; pz = oz;
        ppx = ix; ppy = iy; ppz = iz;
      }
      drawn++;
    }
  }
}
