/*
 * Draws the predicted flight path of the projectile in the main hand, or else the off hand. It
 * steps a fixed per-tick physics model from the eye and traces each step against blocks and,
 * optionally, entities. kind() maps the held item to speed, gravity, drag and pitch offset, or
 * returns null when nothing should be drawn. onRender3D builds the start velocity from the look
 * angles plus the player's motion, collects points and draws the line with a marker box at the
 * hit. The path ends at the first block or entity hit, after 300 steps, or once it falls 16 blocks
 * below the world's minimum height.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1771;
import net.minecraft.class_1776;
import net.minecraft.class_1779;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1823;
import net.minecraft.class_1835;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4537;

/**
 * Projectile path preview: steps simple physics until the path hits a
 * block or an entity.
 */
public class Trajectories extends dev.vantage.core.Module {

  /**
   * Only the class_1753 and class_1835 branches check this; the other items always show a path.
   */
  public final BoolSetting onlyCharging = add(new BoolSetting("Only while aiming", "Bow/trident path only while drawing it", false));
  public final BoolSetting entities = add(new BoolSetting("Entity hits", "Stop the path at mobs/players and box them", true));
  public final ColorSetting color = add(new ColorSetting("Color", "Path colour", 0xFF6CBC7A));
  public final ColorSetting hitColor = add(new ColorSetting("Hit color", "Colour when it would hit an entity", 0xFFDE6F4D));

  // Velocity in blocks/tick, gravity and per-tick drag for each projectile family
  private record Kind(double speed, double gravity, double drag, float pitchOffset) {}

  public Trajectories() {
    super("Trajectories", "Shows where arrows, pearls, potions and tridents will land", Category.RENDER);
  }

  private Kind kind(class_1657 p, class_1799 stack) {
    class_1792 item = stack.method_7909();
    // A reference comparison, so it is true only when this exact stack is the one in use.
    boolean using = p.method_6115() && p.method_6030() == stack;
    if (item instanceof class_1753) {
      if (onlyCharging.on() && !using) return null;
      // When not in use the full pull of 1.0 is assumed; the 0.1 floor keeps the speed at least
      // 0.3, and a pull of 0.5 gives 1.5.
      float pull = using ? class_1753.method_7722(p.method_6048()) : 1.0f;
      if (pull < 0.1f) pull = 0.1f;
      return new Kind(pull * 3.0, 0.05, 0.99, 0);
    }
    if (item instanceof class_1764) {
      // class_1764 gives a path only when method_7781 holds for the stack; otherwise kind()
      // returns null.
      return class_1764.method_7781(stack)
          ? new Kind(3.15, 0.05, 0.99, 0) : null;
    }
    if (item instanceof class_1835) {
      return onlyCharging.on() && !using ? null : new Kind(2.5, 0.05, 0.99, 0);
    }
    // Simple thrown items
    if (item instanceof class_1823 || item instanceof class_1771 || item instanceof class_1776) {
      return new Kind(1.5, 0.03, 0.99, 0);
    }
    // A -20 degree offset tilts the throw upward relative to the look direction.
    if (item instanceof class_4537) return new Kind(0.5, 0.05, 0.99, -20);
    if (item instanceof class_1779) return new Kind(0.7, 0.07, 0.99, -20);
    if (stack.method_31574(class_1802.field_49098))
      return new Kind(1.5, 0.0, 1.0, 0);
    return null;
  }

  @Override
  public void onRender3D(R3 r) {
    class_1657 p = mc.field_1724;
    Kind k = kind(p, p.method_6047());
    if (k == null) k = kind(p, p.method_6079());
    if (k == null) return;

    float partial = r.partial;
    float yaw = (float) Math.toRadians(p.method_5705(partial));
    float pitch = (float) Math.toRadians(p.method_5695(partial));
    float pitchOff = (float) Math.toRadians(p.method_5695(partial) + k.pitchOffset());
    // The horizontal parts use the plain pitch while the vertical part uses the offset pitch, so
    // the vector is normalised before scaling. Example: pitch 0 with -20 gives a y of 0.342 and,
    // after normalising, about 0.324.
    class_243 dir = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitchOff), Math.cos(yaw) * Math.cos(pitch))
        .method_1029();
    class_243 vel = dir.method_1021(k.speed());
    // Add the player's own motion, vertical only while airborne.
    class_243 m = p.method_18798();
    vel = vel.method_1031(m.field_1352, p.method_24828() ? 0 : m.field_1351, m.field_1350);

    // Starts 0.1 below eye height.
    class_243 pos = p.method_30950(partial).method_1031(0, p.method_5751() - 0.1, 0);
    // This point only starts the drawn line; the physics still steps from pos.
    class_243 prev = pos.method_1031(-Math.cos(yaw) * 0.2, -0.1, -Math.sin(yaw) * 0.2);
    int col = color.argb();
    class_239 hit = null;
    List<class_243> pts = new ArrayList<>();
    pts.add(prev);
    for (int step = 0; step < 300; step++) {
      class_243 next = pos.method_1019(vel);
      class_3965 h = mc.field_1687.method_17742(new class_3959(pos, next, class_3959.class_3960.field_17558,
          class_3959.class_242.field_1348, p));
      // end is the block hit point, or the full step when nothing was hit, so the entity search
      // never looks past a wall.
      class_243 end = h.method_17783() == class_239.class_240.field_1333 ? next : h.method_17784();
      // Entities are checked before blocks, so an entity standing in front of a block wins within
      // the same step.
      if (entities.on()) {
        class_3966 eh = class_1675.method_37226(mc.field_1687, p, pos, end,
            new class_238(pos, end).method_1014(1.0), e -> e != p && e.method_5863() && !e.method_7325(), 0.3f);
        if (eh != null) {
          hit = eh;
          pts.add(eh.method_17784());
          break;
        }
      }
      if (h.method_17783() != class_239.class_240.field_1333) {
        hit = h;
        pts.add(end);
        break;
      }
      pts.add(next);
      pos = next;
      // Drag comes first, then gravity: an arrow with 0 vertical speed moves to -0.05 on the next
      // step.
      vel = vel.method_1021(k.drag()).method_1023(0, k.gravity(), 0);
      if (pos.field_1351 < mc.field_1687.method_31607() - 16) break;
    }
    // hitColor is used only for entity hits; block hits keep the path colour.
    if (hit instanceof class_3966 eh) col = hitColor.argb();
    for (int i = 1; i < pts.size(); i++) {
      class_243 a = pts.get(i - 1), b = pts.get(i);
      r.line(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350, col, 1.4f, false);
    }
    if (hit instanceof class_3966 eh) {
      class_1297 e = eh.method_17782();
      // Shifts the box from the entity's current position to its interpolated render position.
      class_238 box = e.method_5829().method_997(e.method_30950(partial).method_1020(e.method_73189()));
      EspStyle.box(r, box, col, true, true, 2.0f, 1, true);
    } else if (hit instanceof class_3965 bh) {
      class_243 l = bh.method_17784();
      // Builds a flat 0.5 by 0.5 plate, 0.02 thick along the axis of the face that was hit.
      class_238 box = switch (bh.method_17780().method_10166()) {
        case field_11052 -> new class_238(l.field_1352 - 0.25, l.field_1351 - 0.01, l.field_1350 - 0.25, l.field_1352 + 0.25, l.field_1351 + 0.01, l.field_1350 + 0.25);
        case field_11048 -> new class_238(l.field_1352 - 0.01, l.field_1351 - 0.25, l.field_1350 - 0.25, l.field_1352 + 0.01, l.field_1351 + 0.25, l.field_1350 + 0.25);
        case field_11051 -> new class_238(l.field_1352 - 0.25, l.field_1351 - 0.25, l.field_1350 - 0.01, l.field_1352 + 0.25, l.field_1351 + 0.25, l.field_1350 + 0.01);
      };
      dev.vantage.module.render.EspStyle.box(r, box, col, true, true, 2f, 1, false);
    }
  }
}
