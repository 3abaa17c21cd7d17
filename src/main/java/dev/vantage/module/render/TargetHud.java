/*
 * Picks a living target each tick and draws it as a movable HUD card showing its head, name, ping,
 * a smoothed health bar, a loadout row and an enchant line. The target is either the entity under
 * the crosshair or the nearest non-friend player in a forward cone within Range. onTick chooses
 * and expires the target, and onRender2D advances the per-frame smoothing step and the fade. The
 * panel's size callback fills kit and ench, and drawCard reads them, so drawing relies on sizing
 * having run first in the frame. shownHp and trailHp go back to -1 on every target change, so the
 * bar restarts at the new target's health instead of sliding from the old one.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Friends;
import dev.vantage.core.Streamer;
import dev.vantage.core.Theme;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Fmt;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_6880;
import net.minecraft.class_742;
import net.minecraft.class_7532;
import net.minecraft.class_9304;
import net.minecraft.class_9779;

/**
 * Health card.
 */
public class TargetHud extends dev.vantage.core.Module {

  /**
   * Read in onTick: a target that stops being valid is kept until this many seconds, times 1000
   * ms, pass since it was last seen; 0 drops it on the first later tick that misses it.
   */
  public final NumberSetting hold = add(new NumberSetting("Hold time", "Seconds the card stays after you look away", 3.0, 0.0, 10.0, 0.5));
  /**
   * 0 turns off the forward player search, so only the crosshair entity counts.
   */
  public final NumberSetting range = add(new NumberSetting("Range", "Also pick the nearest player in front within this many blocks", 6.0, 0.0, 16.0, 1.0));
  /**
   * Gates both the loadout row and the enchant line in the size callback, so turning it off also
   * shrinks the card.
   */
  public final BoolSetting armor = add(new BoolSetting("Armor", "Show armour and held item", true));
  /**
   * When on, valid() rejects every non-player, including the entity under the crosshair.
   */
  public final BoolSetting players = add(new BoolSetting("Players only", "Ignore mobs", false));

  private class_1309 target;
  /**
   * Millisecond timestamp of the last tick the target was valid; the hold timeout counts from
   * here.
   */
  private long seen;
  /**
   * -1 means unset; drawCard then seeds it from the current health before easing.
   */
  private float shownHp = -1;
  /**
   * Opacity from 0 to 1, eased toward 1 while a target exists and toward 0 after it is dropped.
   */
  private float fade;
  private float trailHp = -1;
  /**
   * Time shownHp last fell behind real health; the red trail holds still for 400 ms after it.
   */
  private long hitAt;

  public TargetHud() {
    super("Target HUD", "Health, armour and distance of what you look at", Category.RENDER);

    hudPanel("targethud", "Target HUD", "Top Left")
        .overScreens()
        .when(() -> target != null && fade >= 0.02f)
        .size(dims -> {
          // when() has already checked target is non-null, so this read is safe to dereference.
          class_1309 living = target;
          // Height grows only when the loadout gets a row
          kit = false;
          // kit is set if any one of the six slots is non-empty, which adds the loadout row.
          if (armor.on()) for (class_1304 s : SLOTS) if (!living.method_6118(s).method_7960()) {
            kit = true;
            break;
          }
          // The main hand is tried first; the off hand is read only when the main hand yields no
          // enchants.
          ench = armor.on() ? enchants(living.method_6047()) : "";
          if (ench.isEmpty() && armor.on()) ench = enchants(living.method_6079());
          lastEnchants = ench;
          dims[0] = 190;
          // Example: a 46 px base, 70 with a loadout, and 84 when an enchant line is also present.
          dims[1] = 46 + (kit ? 24 : 0) + (ench.isEmpty() ? 0 : 14);
        })
        .draw(this::drawCard).element()
        .plain()
        .defaultAt((w, h, sw, sh, out) -> {
          // The default spot sits 18 px right of and 14 px below the screen centre, beside the
          // crosshair.
          out[0] = sw / 2f + 18;
          out[1] = sh / 2f + 14;
        });
  }

  /**
   * Order matters: drawCard inserts a divider before index 4, so the two hand slots must stay
   * last.
   */
  private static final class_1304[] SLOTS = {
      class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166,
      class_1304.field_6173, class_1304.field_6171};

  private boolean kit;
  // Smoothing factor for this frame
  private float step;
  private String ench = "";

  /**
   * Set on each frame the card is visible and never cleared here, so it keeps the last shown
   * entity.
   */
  public static class_1309 lastTarget;

  private boolean valid(class_1297 e) {
    // instanceof is false for null, so an empty crosshair is rejected here along with the local
    // player and entities failing method_5805.
    if (!(e instanceof class_1309 le) || le == mc.field_1724 || !le.method_5805()) return false;
    return !players.on() || e instanceof class_742;
  }

  @Override
  public void onTick() {
    class_1297 e = mc.field_1692; // what the crosshair actually touches
    // Friends are skipped only in this search, so a friend under the crosshair is still shown.
    if (!valid(e) && range.get().doubleValue() > 0) {
      // Otherwise the nearest player directly in front
      double best = range.get().doubleValue() * range.get().doubleValue();
      class_243 look = mc.field_1724.method_5720();
      for (class_742 p : mc.field_1687.method_18456()) {
        if (!valid(p) || Friends.is(p)) continue;
        double d = p.method_5858(mc.field_1724);
        class_243 toP = p.method_73189().method_1020(mc.field_1724.method_73189()).method_1029();
        // Both vectors are unit length, so a dot product above 0.6 keeps players within about 53
        // degrees of the look direction.
        if (d < best && toP.method_1026(look) > 0.6) { best = d; e = p; }
      }
    }
    if (valid(e)) {
      if (e != target) {
        trailHp = -1;
        shownHp = -1;
      }
      target = (class_1309) e;
      seen = System.currentTimeMillis();
    } else if (target != null
        && (!target.method_5805() || target.method_31481()
        || System.currentTimeMillis() - seen > hold.get().doubleValue() * 1000)) {
      target = null;
    }
  }

  @Override
  protected void onDisable() {
    target = null;
  }

  public static String lastEnchants = "";
  /**
   * Counts every item stack drawn in the loadout row and is never reset here.
   */
  public static int drawnItems;

  @Override
  public void onRender2D(class_332 g, class_9779 delta) {
    // Smoothing and the fade are multiplied by the delta so they
    // settle at the same pace at any framerate.
    step = Math.min(1f, delta.method_60638() * 0.3f);
    fade += ((target != null ? 1f : 0f) - fade) * step;
    if (target != null && fade >= 0.02f) {
      lastTarget = target;
      // Stores the target for other readers; the card itself is painted through the panel's draw
      // callback.
      return;
    }
  }

  private void drawCard(class_332 g, float x, float y, float w, float h) {
    class_1309 living = target;
    // Used only to hold back the loadout until fade passes about 0.78, that is, 200/255.
    int alpha = Math.round(fade * 255);
    Ui.alpha = fade;
    int accent = Theme.accent();
    // Slides the card down by up to 6 px while it fades in or out.
    y += 6 * (1 - fade);
    Ui.card(g, x, y, w, h, accent);

    float tx = x + 12;
    if (living instanceof class_742 player) {
      Ui.rr(g, x + 10, y + 8, 30, 30, 5, 0xFF0A0D1E, 0);
      class_7532.method_52722(g, player.method_52814(), (int) x + 12, (int) y + 10, 26);
      tx = x + 48;
    }
    String name = Streamer.scrub(living.method_5476().getString());
    // Leaves 56 px on the right for the ping text.
    Ui.text(g, Ui.fit(name, w - (tx - x) - 56, 1.05f), tx, y + 8, 0xFFE8ECF4, 1.05f, true);

    if (living instanceof class_742 player
        && mc.method_1562() != null) {
      class_640 pl = mc.method_1562().method_2871(player.method_5667());
      if (pl != null) {
        int ms = pl.method_2959();
        // Ping colours: green under 80 ms, yellow under 180 ms, red above.
        Ui.right(g, ms + " ms", x + w - 10, y + 9,
            ms < 80 ? 0xFFB1D069 : ms < 180 ? 0xFFE5C05C : 0xFFE06A6A, 0.80f, false);
      }
    }

    // Health bar with a slow "previous hp" trail behind it like a fighting game
    float max = Math.max(1, living.method_6063());
    float hp = living.method_6032();
    float abs = living.method_6067();
    if (shownHp < 0) shownHp = hp;
    if (trailHp < 0) trailHp = hp;
    // Only a drop of more than 0.01 counts as a hit, which restarts the 400 ms trail hold.
    if (hp < shownHp - 0.01f) hitAt = System.currentTimeMillis();
    shownHp += (hp - shownHp) * Math.min(1f, step * 1.5f);
    // Healing snaps the trail up at once; after damage the trail waits 400 ms and then eases down
    // at half the step.
    if (hp > trailHp) {
      trailHp = hp;
    } else if (System.currentTimeMillis() - hitAt > 400) {
      trailHp += (hp - trailHp) * step * 0.5f;
    }
    float barW = x + w - 10 - tx;
    float barY = y + 22;
    // Green above 60% health, yellow above 30%, red at or below 30%.
    int hpCol = hp / max > 0.6f ? 0xFFB1D069 : hp / max > 0.3f ? 0xFFE5C05C : 0xFFE06A6A;
    Ui.rr(g, tx, barY, barW, 4, 2, 0xFF262A4C, 0);
    // The trail shows only when it sits more than 0.05 hp ahead of the shown bar.
    if (trailHp > shownHp + 0.05f)
      Ui.rr(g, tx, barY, Math.max(4, barW * Math.min(1, trailHp / max)), 4, 2,
          Ui.fade(0xFFE06A6A, 0.55f), 0);
    // A minimum width of 4 keeps a sliver visible at zero health.
    Ui.rr(g, tx, barY, Math.max(4, barW * Math.min(1, shownHp / max)), 4, 2, hpCol, 0);
    if (abs > 0) Ui.rr(g, tx, barY + 5, Math.max(2, barW * Math.min(1, abs / max)), 1.5f, 0.7f, 0xFFE5C05C, 0);

    int dist = Math.round(mc.field_1724.method_5739(living));
    String info = Fmt.fixed(hp, 1) + (abs > 0 ? " +" + Fmt.fixed(abs, 0) : "") + " hp   " + dist + "m";
    float mine = mc.field_1724.method_6032() + mc.field_1724.method_6067();
    // A 1 hp margin counts as even: with 20 against 18 it is winning, and with 20 against 19.5 it
    // is even.
    String vs = mine > hp + abs + 1 ? "winning" : mine + 1 < hp + abs ? "losing" : "even";
    int vsCol = vs.equals("winning") ? 0xFFB1D069 : vs.equals("losing") ? 0xFFE06A6A : 0xFFA3ACBE;
    Ui.text(g, info, tx, barY + 9, 0xFFA3ACBE, 0.85f, false);
    Ui.right(g, vs, x + w - 10, barY + 9, vsCol, 0.85f, false);

    // Loadout: six small slots with a divider before the hands
    if (kit && alpha > 200) {
      // y + 44 puts the row just under the 46 px base section.
      int ix = (int) x + 10, iy = (int) y + 44;
      for (int i = 0; i < SLOTS.length; i++) {
        class_1799 st = living.method_6118(SLOTS[i]);
        if (i == 4) {
          Ui.rect(g, ix + 1, iy + 2, 1, 14, Ui.fade(0xFFA3ACBE, 0.4f));
          ix += 6;
        }
        if (!st.method_7960()) {
          g.method_51427(st, ix, iy);
          g.method_51431(mc.field_1772, st, ix, iy);
          drawnItems++;
        }
        // Six 19 px slots plus the 6 px divider span 120 px from the start.
        ix += 19;
      }
    }

    // Enchants line of the held item, only when it has any
    if (!ench.isEmpty())
      Ui.text(g, Ui.fit(ench, w - 20, 0.80f), x + 10, y + h - 16, 0xFFA3ACBE, 0.80f, false);
    // Ui.alpha is shared state, so it is reset to keep later UI drawing fully opaque.
    Ui.alpha = 1f;
  }

  /** Compact enchant line for a stack, e.g. "Sharp V, Unb III". */
  public static String enchants(class_1799 stack) {
    // An empty stack or a stack with no enchants gives "", which callers treat as no enchant line.
    if (stack.method_7960()) return "";
    class_9304 e = class_1890.method_57532(stack);
    if (e.method_57543()) return "";
    StringBuilder sb = new StringBuilder();
    for (Object2IntMap.Entry<class_6880<class_1887>> en : e.method_57539()) {
      if (sb.length() > 0) sb.append(", ");
      String path = en.getKey().method_40230()
          .map(k -> k.method_29177().method_12832()).orElse("?");
      sb.append(shortName(path)).append(' ').append(roman(en.getIntValue()));
    }
    return sb.toString();
  }

  private static String shortName(String path) {
    return switch (path) {
      case "sharpness" -> "Sharp";
      case "smite" -> "Smite";
      case "bane_of_arthropods" -> "Bane";
      case "knockback" -> "KB";
      case "fire_aspect" -> "FA";
      case "looting" -> "Loot";
      case "sweeping_edge" -> "Sweep";
      case "unbreaking" -> "Unb";
      case "mending" -> "Mend";
      case "efficiency" -> "Eff";
      case "fortune" -> "Fort";
      case "silk_touch" -> "Silk";
      case "protection" -> "Prot";
      case "fire_protection" -> "FProt";
      case "blast_protection" -> "BProt";
      case "projectile_protection" -> "PProt";
      case "feather_falling" -> "FF";
      case "thorns" -> "Thorns";
      case "depth_strider" -> "DS";
      case "frost_walker" -> "FW";
      case "respiration" -> "Resp";
      case "aqua_affinity" -> "AA";
      case "soul_speed" -> "SS";
      case "swift_sneak" -> "Swift";
      case "power" -> "Pow";
      case "punch" -> "Punch";
      case "flame" -> "Flame";
      case "infinity" -> "Inf";
      case "multishot" -> "Multi";
      case "piercing" -> "Pierce";
      case "quick_charge" -> "QC";
      case "density" -> "Dens";
      case "breach" -> "Breach";
      case "wind_burst" -> "WB";
      case "loyalty" -> "Loy";
      case "riptide" -> "Rip";
      case "channeling" -> "Chan";
      case "impaling" -> "Imp";
      case "lure" -> "Lure";
      case "luck_of_the_sea" -> "Luck";
      case "binding_curse" -> "Bind";
      case "vanishing_curse" -> "Vanish";
      default -> path.length() > 5
          ? Character.toUpperCase(path.charAt(0)) + path.substring(1, 5)
          : Character.toUpperCase(path.charAt(0)) + path.substring(1);
    };
  }

  private static String roman(int n) {
    String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    // Levels 0 to 10 map to numerals (0 gives ""), and anything else prints as digits, e.g. 12 as
    // "12".
    return n >= 0 && n < r.length ? r[n] : String.valueOf(n);
  }
}
