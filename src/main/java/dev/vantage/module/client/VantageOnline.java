/*
 * Shows how many Vantage users are online in a HUD panel and a `vantage` chat command, and keeps
 * that data current by refreshing Presence every tick. The panel has two layouts: owners
 * (Presence.isOwner) get OwnerList rows with friend and location, and everyone else gets the
 * nearby users from Presence.onVantageNear with distances. Each layout has a size method and a
 * draw method that must agree on the same header and row spacing. If one changes without the
 * other, rows are clipped or leave a gap.
 */
package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Hud;
import dev.vantage.core.OwnerList;
import dev.vantage.core.Presence;
import dev.vantage.core.Ui;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.List;

import net.minecraft.class_332;

/**
 * The count of Vantage users online, and a panel that names the ones on your
 * server.
 */
public class VantageOnline extends dev.vantage.core.Module {

  /**
   * Read through corner::get when the panel is placed, so a change of corner applies without
   * rebuilding the panel.
   */
  public final ModeSetting corner = add(new ModeSetting("Corner", "Where the panel sits", "Top Left", Hud.CORNERS));
  public final BoolSetting names = add(new BoolSetting("Names", "List the Vantage users on this server by name", true));
  /**
   * The cast is needed because visibleIf returns a broader setting type. This setting is hidden
   * while Names is off.
   */
  public final NumberSetting lines = (NumberSetting) add(new NumberSetting("Lines", "How many names at most", 8, 1, 20, 1))
      .visibleIf(names::on);

  public VantageOnline() {
    super("Vantage Online", "How many play with Vantage right now, and who is on your server", Category.CLIENT);
    beta();

    hudPanel("vantage-online", "Vantage Online", "Top Left")
        .corner(corner::get)
        .size(wh -> {
          // The owner layout has its own sizing, matching drawOwnerPanel.
          if (Presence.isOwner()) {
            ownerSize(wh);
            return;
          }
          final List<Presence.Near> here = Presence.onVantageNear();
          // Capped by Lines, and 0 when Names is off, so the height below reserves no rows.
          final int shown = names.on() ? Math.min(lines.i(), here.size()) : 0;
          wh[0] = 150;
          // Header 30, then 14 for the divider and subtitle, then 12 per row; 3 names give 30 + 14
          // + 36 = 80, and with Names off it is 30. These match the positions in drawPanel:
          // divider at y+23, subtitle at y+28, first row at y+42.
          wh[1] = 30 + (names.on() ? 14 + shown * 12 : 0);
          for (int i = 0; i < shown; i++) {
            // At least 150 wide, widened to the longest shown name plus 70 for the distance column
            // on the right.
            wh[0] = Math.max(wh[0], Ui.width(here.get(i).name(), 0.9f, false) + 70);
          }
        })
        .draw(this::drawPanel);

    command(Command.named("vantage", "Who is on this server with Vantage, and the total online")
        .arg(Args.word("view", "what to show").optional())
        .runs((a, r) -> {
          // `.vantage all`: the owner list as chat lines. Owner only, same as the HUD.
          if (a.has(0) && "all".equalsIgnoreCase((String) a.get(0)) && Presence.isOwner()) {
            for (final String l : ownerLines(30)) {
              r.info(l);
            }
            return;
          }
          r.info(summary());
        }));
  }

  /** The chat line: the total online, then who is on this server. */
  public String summary() {
    // A negative total means the count is not known yet and prints as "unknown".
    final int total = Presence.total();
    final List<Presence.Near> here = Presence.onVantageNear();
    final StringBuilder b = new StringBuilder("Vantage online: ")
        .append(total < 0 ? "unknown" : String.valueOf(total))
        .append(". On this server: ");
    // Checked after the total is appended, so the total still shows when presence is off.
    if (!Presence.enabled()) {
      return b.append("presence is off, so nobody is listed").toString();
    }
    if (here.isEmpty()) {
      return b.append("nobody else").toString();
    }
    // Two users A and B with 5 online give "Vantage online: 5. On this server: 2 (A, B)".
    b.append(here.size()).append(" (");
    for (int i = 0; i < here.size(); i++) {
      b.append(i == 0 ? "" : ", ").append(here.get(i).name());
    }
    return b.append(")").toString();
  }

  @Override
  public void onTick() {
    // Both refreshes run on every tick this module receives, and the panel and command read the
    // results.
    Presence.refreshTotal();
    Presence.refreshOwner();
  }

  // ---------------------------------------------------------------- Owner view

  private void ownerSize(final float[] wh) {
    final java.util.List<OwnerList.Row> rows = Presence.ownerRows();
    final int shown = names.on() ? Math.min(lines.i(), rows.size()) : 0;
    wh[0] = 190;
    // Adds 12 for the "+N more" line when rows are cut off; 10 rows with Lines at 8 give 30 + 14 +
    // 96 + 12 = 152.
    wh[1] = 30 + (names.on() ? 14 + shown * 12 + (rows.size() > shown ? 12 : 0) : 0);
    for (int i = 0; i < shown; i++) {
      // Plus 110 because the right column holds the friend tag and location text, wider than a
      // distance.
      wh[0] = Math.max(wh[0], Ui.width(rows.get(i).name(), 0.9f, false) + 110);
    }
  }

  /** The owner list as chat lines: the summary, then at most {@code max} rows. */
  public static java.util.List<String> ownerLines(final int max) {
    final java.util.List<OwnerList.Row> rows = Presence.ownerRows();
    final java.util.List<String> out = new java.util.ArrayList<>();
    // Summary first, then up to max rows, then a remainder line; 35 rows with max 30 give 32
    // lines.
    out.add("Vantage online: " + OwnerList.summary(rows));
    for (int i = 0; i < Math.min(max, rows.size()); i++) {
      final OwnerList.Row r = rows.get(i);
      out.add((r.friend() ? "[friend] " : "") + r.name() + " - " + OwnerList.whereText(r.where()));
    }
    if (rows.size() > max) {
      out.add("... and " + (rows.size() - max) + " more");
    }
    return out;
  }

  private void drawOwnerPanel(final class_332 g, final float x, final float y, final float w, final float h) {
    final java.util.List<OwnerList.Row> rows = Presence.ownerRows();
    final int shown = names.on() ? Math.min(lines.i(), rows.size()) : 0;
    Ui.panel(g, x, y, w, h);
    Ui.text(g, "VANTAGE ONLINE", x + 10, y + 8, -7695448, 0.85f, false);
    final int total = Presence.total();
    // A negative total, meaning unknown, shows as "-".
    Ui.right(g, total < 0 ? "-" : String.valueOf(total), x + w - 10, y + 7, -1512204, 1.2f, false);
    // With Names off only the header is drawn, matching the 30-pixel height from ownerSize.
    if (!names.on()) {
      return;
    }
    Ui.hline(g, x + 10, y + 23, w - 20, 0x24FFFFFF);
    Ui.text(g, OwnerList.summary(rows), x + 10, y + 28, -6050626, 0.85f, false);
    float yy = y + 42;
    for (int i = 0; i < shown; i++) {
      final OwnerList.Row r = rows.get(i);
      Ui.text(g, r.name(), x + 10, yy, r.friend() ? FriendsModule.espColor() : -1512204, 0.9f, false);
      Ui.right(g, (r.friend() ? "friend, " : "") + OwnerList.whereText(r.where()), x + w - 10, yy, -6050626, 0.9f, false);
      yy += 12;
    }
    // Drawn at yy after the last row, in the 12 pixels ownerSize reserved.
    if (rows.size() > shown) {
      Ui.text(g, "+" + (rows.size() - shown) + " more", x + 10, yy, -7695448, 0.85f, false);
    }
  }

  private void drawPanel(final class_332 g, final float x, final float y, final float w, final float h) {
    if (Presence.isOwner()) {
      drawOwnerPanel(g, x, y, w, h);
      return;
    }
    final List<Presence.Near> here = Presence.onVantageNear();
    final int shown = names.on() ? Math.min(lines.i(), here.size()) : 0;
    Ui.panel(g, x, y, w, h);

    Ui.text(g, "VANTAGE ONLINE", x + 10, y + 8, -7695448, 0.85f, false);
    final int total = Presence.total();
    Ui.right(g, total < 0 ? "-" : String.valueOf(total), x + w - 10, y + 7, -1512204, 1.2f, false);

    if (!names.on()) {
      return;
    }

    Ui.hline(g, x + 10, y + 23, w - 20, 0x24FFFFFF);

    Ui.text(g, Presence.enabled() ? "On this server" : "Presence is off", x + 10, y + 28, -6050626, 0.85f,
        false);
    Ui.right(g, Presence.enabled() ? String.valueOf(here.size()) : "", x + w - 10, y + 28, -1512204, 0.85f, false);

    float yy = y + 42;
    for (int i = 0; i < shown; i++) {
      final Presence.Near n = here.get(i);
      Ui.text(g, n.name(), x + 10, yy, -1512204, 0.9f, false);
      // Rounded to whole metres unless the user is marked far.
      Ui.right(g, n.far() ? "far" : Math.round(n.dist()) + " m", x + w - 10, yy, -6050626, 0.9f, false);
      yy += 12;
    }
  }

}
