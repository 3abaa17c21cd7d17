/*
 * Draws a round radar in a HUD corner. onRender2D takes a square slot from Hud.slot sized by the
 * Size setting, then draws the backdrop, crosshair lines and half-distance ring. It places the
 * north marker, each visible waypoint and each wanted entity through dot(). dot() turns an x/z
 * offset from the player into radar pixels by rotating with the view yaw and scaling by Range,
 * then clamps or drops points past the rim. The player's own dot and a facing mark are drawn last,
 * on top.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Hud;
import dev.vantage.core.Module;
import dev.vantage.core.Streamer;
import dev.vantage.core.Theme;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.module.finder.Waypoints;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** A small round radar in a HUD corner showing players, mobs, items and waypoints around you,
 *  with a north mark on the rim. */
public class Radar extends Module {
    static { HudElements.declare("radar", "Radar", "Top Left", Radar.class); }

    public final NumberSetting size = add(new NumberSetting("Size", "Radar size in GUI pixels", 90, 50, 200, 5));
    public final NumberSetting range = add(new NumberSetting("Range", "Blocks from centre to edge", 64, 16, 256, 8));
    public final ModeSetting corner = add(new ModeSetting("Corner", "Where it sits", "Top Left", Hud.CORNERS));
    public final BoolSetting rotate = add(new BoolSetting("Rotate", "Turn with your view (off = north up)", true));
    public final BoolSetting players = add(new BoolSetting("Players", "", true));
    public final BoolSetting names = add(new BoolSetting("Names", "Player names next to their dot", true)).visibleIf(players::on);
    public final BoolSetting hostiles = add(new BoolSetting("Hostiles", "", true));
    public final BoolSetting passives = add(new BoolSetting("Passives", "", false));
    public final BoolSetting items = add(new BoolSetting("Items", "", false));
    public final BoolSetting waypoints = add(new BoolSetting("Waypoints", "", true));

    public Radar() { super("Radar", "Mini radar with players, mobs and waypoints", Category.RENDER); }

    @Override
    public void onRender2D(class_332 g, class_9779 delta) {
        int s = size.i();
        String cn = corner.get();
        Ui.scale();
        float[] at = Hud.slot("radar", cn, s, s);
        if (at == null) return;
        Ui.begin(g);
        float x = at[0], y = at[1];
        float cx = x + s / 2f, cy = y + s / 2f, rad = s / 2f;

        // backdrop + rings + crosshair lines
        Ui.rr(g, x - 1, y + 1.5f, s + 2, s + 2, rad + 1, 0x38000000, 0);
        Ui.rr(g, x, y, s, s, rad, Ui.BG, Ui.BORDER);
        // The crosshair lines reach about 71% of the radius; for s=90, rad is 45 and the lines run
        // 31.8 px each way.
        float in = rad * 0.7071f;
        Ui.vline(g, cx, cy - in, 2 * in, 0x24FFFFFF);
        Ui.hline(g, cx - in, cy, 2 * in, 0x24FFFFFF);
        // The fill is 0 and only the border is drawn, giving a circle of radius rad/2.
        Ui.rr(g, cx - rad / 2, cy - rad / 2, rad, rad, rad / 2, 0, 0x24FFFFFF); // half-distance ring

        float partial = delta.method_60637(true);
        class_243 me = mc.field_1724.method_30950(partial);
        // With Rotate off, the fixed 180° makes dot() map +x to the right and -z upward, so north
        // stays up.
        double yaw = Math.toRadians(rotate.on() ? mc.field_1724.method_5705(partial) : 180);
        // Pixels per block; Range reaches s/2-3 px, so for s=90 and range 64 each block is 42/64 ≈
        // 0.66 px.
        double scale = (s / 2.0 - 3) / range.get();

        // north marker on the rim so you always know which way is up
        dot(g, cx, cy, s, scale, yaw, 0, -range.get() * 0.92, "N", 0xFFA3ACBE, true);

        if (waypoints.on()) {
            Waypoints wm = Waypoints.get();
            // A waypoint is shown only when the Waypoints module is on, the waypoint is visible,
            // and shownPos returns a position; far ones are pinned to the rim.
            if (wm.on()) for (Waypoints.Waypoint w : wm.list()) {
                if (!w.visible) continue;
                class_243 p = wm.shownPos(w);
                if (p == null) continue;
                // OR-ing in 0xFF000000 forces full alpha on the waypoint's colour.
                dot(g, cx, cy, s, scale, yaw, p.field_1352 - me.field_1352, p.field_1350 - me.field_1350, null, 0xFF000000 | w.color, true);
            }
        }
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e == mc.field_1724) continue;
            int col; String label = null;
            // The order of checks decides the colour: players first, then class_1569 or spawn
            // group field_6302 under Hostiles, then other class_1309 under Passives, then
            // class_1542 under Items; anything else is skipped.
            if (e instanceof class_1657 pl) {
                if (!players.on()) continue;
                col = 0xFFEEF3EE;
                if (names.on()) label = Streamer.name(pl.method_5477().getString());
            } else if (e instanceof class_1569 || e.method_5864().method_5891() == class_1311.field_6302) {
                if (!hostiles.on()) continue; col = 0xFFE06A6A;
            } else if (e instanceof class_1309) {
                if (!passives.on()) continue; col = 0xFFB1D069;
            } else if (e instanceof class_1542) {
                if (!items.on()) continue; col = 0xFFE5C05C;
            } else continue;
            class_243 p = e.method_30950(partial);
            // Entities are not clamped, so anything past the rim is dropped.
            dot(g, cx, cy, s, scale, yaw, p.field_1352 - me.field_1352, p.field_1350 - me.field_1350, label, col, false);
        }
        // your own dot in the theme colour, and a mark on the rim for the way you face
        int accent = Theme.accent();
        Ui.rr(g, cx - 4, cy - 4, 8, 8, 4, Ui.fade(accent, 0.25f), 0);
        Ui.rr(g, cx - 2, cy - 2, 4, 4, 2, accent, 0);
        // With Rotate on, the view turns with the player, so the facing mark stays at the top (0
        // rad). With Rotate off, yaw 180° gives 0 and points up, while yaw 0° gives -π and points
        // down.
        double head = rotate.on() ? 0 : Math.toRadians(mc.field_1724.method_5705(partial)) - Math.PI;
        float hx = cx + (float) Math.sin(head) * (rad - 5), hy = cy - (float) Math.cos(head) * (rad - 5);
        Ui.rr(g, hx - 1.5f, hy - 1.5f, 3, 3, 1.5f, accent, 0);
        Ui.end(g);
    }

    /** Place one world offset on the radar. clamp=true pins out-of-range things to the rim. */
    private void dot(class_332 g, float cx, float cy, int s, double scale, double yaw, double dx, double dz, String text, int col, boolean clamp) {
        // Rotates the offset by yaw; at yaw 0, dx=0 and dz=10 give rx=0 and fw=10, which plots
        // straight up.
        double rx = -dx * Math.cos(yaw) - dz * Math.sin(yaw);   // rotate into radar space
        double fw = -dx * Math.sin(yaw) + dz * Math.cos(yaw);   // forward (-z is up)
        double sx = rx * scale, sy = -fw * scale;               // negate: -z is forward = screen UP, and screen y grows down
        // lim sits one pixel inside the radius that Range maps to; for s=90, lim is 41 while Range
        // reaches 42 px.
        double lim = s / 2.0 - 4, len = Math.sqrt(sx * sx + sy * sy);
        if (len > lim) {
            if (!clamp) return;
            // Scaling both axes by lim/len keeps the direction; for sx=60 and sy=80, len is 100,
            // and with lim 41 the point moves to 24.6, 32.8.
            sx *= lim / len; sy *= lim / len;
        }
        float px = cx + (float) sx, py = cy + (float) sy;
        // Only the north-marker call passes a single character in this grey, so it is drawn as
        // centred text with no dot.
        if (text != null && text.length() == 1 && col == 0xFFA3ACBE)
            Ui.center(g, text, px, py - 4, col, 0.8f, false);
        else {
            // A dark 4.4 px disc behind the 3 px coloured dot keeps it visible on any background.
            Ui.rr(g, px - 2.2f, py - 2.2f, 4.4f, 4.4f, 2.2f, 0x90000000, 0);
            Ui.rr(g, px - 1.5f, py - 1.5f, 3, 3, 1.5f, col, 0);
            if (text != null) Ui.text(g, text, px + 4, py - 4, col, 0.7f, false);
        }
    }
}
