/*
 * Builds a list of label/value rows (watermark name, position, the matching position in the other
 * dimension, facing and FPS) and draws them as one panel in a chosen HUD corner. Optionally it
 * also draws a separate watermark bar with fps, latency and the local time. Each row is gated by
 * its own setting; textLines feeds onRender2D, which measures the rows, asks Hud.slot for a
 * position and then draws. The constructor declares the "coords" and "watermark" slots that the
 * two draw paths later look up by the same ids. The uiSize value is copied into the shared
 * Ui.panelSize at construction and again whenever that setting changes.
 */
package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Hud;
import dev.vantage.core.Streamer;
import dev.vantage.core.Theme;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.util.Dims;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.Setting;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_9779;

/** Coordinates, facing and FPS drawn on screen. */
public class HudModule extends dev.vantage.core.Module {
    /**
     * Formats the bar's clock as 24-hour hours and minutes, e.g. 09:05.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    public final ModeSetting corner = add(new ModeSetting("Corner",
            "Where the lines go", "Bottom Right", Hud.CORNERS));
    public final BoolSetting pingSound = add(new BoolSetting("Ping sound",
            "Ding on finder alerts", false));
    public final BoolSetting watermark = add(new BoolSetting("Watermark",
            "Mod name", true));
    /**
     * Shown only while the watermark is on; "Bar" moves the name out of the text panel and into
     * drawBar.
     */
    public final ModeSetting wmStyle = (ModeSetting) add(new ModeSetting("Watermark style",
            "Plain name or a bar with fps, ping and time", "Bar", "Text", "Bar"))
            .visibleIf(watermark::on);
    public final BoolSetting coords = add(new BoolSetting("Coords",
            "Your position", true));
    public final BoolSetting otherDim = add(new BoolSetting("Nether coords",
            "Matching overworld/nether position", true));
    public final BoolSetting facing = add(new BoolSetting("Facing",
            "Direction you look", true));
    public final BoolSetting fps = add(new BoolSetting("FPS",
            "Frames per second", true));
    public final NumberSetting uiSize = add(new NumberSetting("Panel size",
            "Size of the panels, cards and the menu", 1.0, 0.6, 1.6, 0.05));

    public HudModule() {
        super("HUD", "Coordinates, direction and FPS on screen", Category.CLIENT);
        onByDefault();
        // declare the HUD element slots this module draws into
        HudElements.declare("coords", "Coords", "Bottom Right", HudModule.class);
        HudElements.declare("watermark", "Watermark", "Top Left", HudModule.class);
        // Sets the scale once at startup, because onSettingChanged only reacts to later edits of
        // uiSize.
        Ui.panelSize = uiSize.f();
    }

    @Override
    protected void onSettingChanged(Setting<?> setting) {
        if (setting == uiSize) Ui.panelSize = uiSize.f();
    }

    /** Read the HUD lines; the HUD overlay draws these as one element. */
    public List<String[]> textLines() {
        // Each entry is {label, value}; an empty value marks a title row, which onRender2D draws
        // larger in the serif font.
        List<String[]> lines = new ArrayList<>();
        // the bar style draws the watermark separately, so only plain text sits here
        if (watermark.on() && !wmStyle.is("Bar")) lines.add(new String[]{"Vantage", ""});
        if (coords.on()) {
            // Coordinates print with no decimals, so 12.7 shows as 13.
            class_243 pos = mc.field_1724.method_73189();
            // When coordinates are hidden, the value reads "hidden" and the converted-dimension
            // row is skipped too, so neither position shows.
            boolean hide = Streamer.hidesCoords();
            lines.add(new String[]{"XYZ ", hide ? "hidden"
                    : "%.0f %.0f %.0f".formatted(pos.field_1352, pos.field_1351, pos.field_1350)});
            if (otherDim.on() && !hide) {
                // In any dimension that is neither nether nor overworld, no converted row is
                // added.
                String dim = mc.field_1687.method_27983().method_29177().method_12832();
                if (Dims.isNether(dim))
                    lines.add(new String[]{"Overworld ", "%.0f %.0f".formatted(
                            Dims.netherToOverworld(pos.field_1352), Dims.netherToOverworld(pos.field_1350))});
                else if (Dims.isOverworld(dim))
                    lines.add(new String[]{"Nether ", "%.0f %.0f".formatted(
                            Dims.overworldToNether(pos.field_1352), Dims.overworldToNether(pos.field_1350))});
            }
        }
        if (facing.on()) {
            String[] dirs = {"South +Z", "West -X", "North -Z", "East +X"};
            // Dividing the angle by 90 and rounding picks the nearest quarter, and floorMod folds
            // negative or large results into 0..3. For example, -90 gives round(-1.0) = -1, and
            // floorMod(-1, 4) = 3, which is "East +X"; 100 gives round(1.11) = 1, which is "West
            // -X".
            int idx = Math.floorMod(Math.round(mc.field_1724.method_36454() / 90.0F), 4);
            lines.add(new String[]{"Facing ", dirs[idx]});
        }
        if (fps.on()) lines.add(new String[]{"FPS ", String.valueOf(mc.method_47599())});
        return lines;
    }

    @Override
    public void onRender2D(class_332 g, class_9779 d) {
        // The bar is drawn first and does not depend on whether any text rows exist.
        if (watermark.on() && wmStyle.is("Bar")) drawBar(g);
        List<String[]> lines = textLines();
        // With every row off, no slot is requested and no panel is drawn.
        if (lines.isEmpty()) return;
        String cn = corner.get();
        Ui.scale();
        float lh = 12.0F, pad = 8.0F, w = 0.0F;
        for (String[] l : lines)
            w = Math.max(w, Ui.width(l[0], 0.9F, false) + Ui.width(l[1], 0.9F, false));
        w += pad * 2.0F;
        // Each row is 12 high plus padding on both sides, less 3; three rows give 3*12 + 16 - 3 =
        // 49.
        float h = lines.size() * lh + pad * 2.0F - 3.0F;
        float[] at = Hud.slot("coords", cn, w, h);
        // A null slot means nothing is drawn; returning before Ui.begin keeps begin and end
        // paired.
        if (at == null) return;
        Ui.begin(g);
        float x = at[0], y = at[1];
        Ui.panel(g, x, y, w, h);
        float ly = y + pad - 1.0F;
        for (String[] l : lines) {
            if (l[1].isEmpty()) {
                // Title rows are raised by 2 and drawn at 1.3 scale, so they stand out from the
                // data rows.
                Ui.serif(g, l[0], x + pad, ly - 2.0F, -1512204, 1.3F, false);
            } else {
                Ui.text(g, l[0], x + pad, ly, -7695448, 0.9F, false);
                // The value starts exactly where the dimmer label ends.
                Ui.text(g, l[1], x + pad + Ui.width(l[0], 0.9F, false),
                        ly, -1512204, 0.9F, false);
            }
            ly += lh;
        }
        Ui.end(g);
    }

    /** One glass bar: accent stripe and brand, then fps, latency (multiplayer only) and time, split by thin lines. */
    private void drawBar(class_332 g) {
        class_327 font = mc.field_1772;
        java.util.List<String> parts = new ArrayList<>();
        parts.add(mc.method_47599() + " fps");
        class_634 conn = mc.method_1562();
        // A latency part exists only when there is a connection and it has an entry for this
        // player's id.
        class_640 info = conn == null ? null : conn.method_2871(mc.field_1724.method_5667());
        // Latency is added only when method_1542 is false.
        if (info != null && !mc.method_1542()) parts.add(info.method_2959() + " ms");
        parts.add(LocalTime.now().format(CLOCK));
        String name = "Vantage";
        Ui.scale();
        float h = 22.0F, pad = 10.0F;
        // The width is the left pad, the name and a 10 gap, then each part adds its width plus 20:
        // 10 before it after the divider, and 10 after it.
        float w = pad + Ui.serifWidth(name, 1.35F, false) + 10.0F;
        for (String p : parts) w += Ui.width(p, 0.88F, false) + 20.0F;
        // The last part's trailing 10 already serves as the right margin, so this adds only what
        // pad exceeds 10; with pad at 10 it adds nothing.
        w += pad - 10.0F;
        // The bar always asks for "Top Left" here, unlike the text panel, which uses the corner
        // setting.
        float[] at = Hud.slot("watermark", "Top Left", w, h);
        if (at == null) return;
        Ui.begin(g);
        float x = at[0], y = at[1];
        Ui.rr(g, x, y, w, h, 7.0F, Ui.GLASS, Ui.BORDER);
        // The accent stripe is 2.5 wide, inset 5 from the top and bottom, along the left edge.
        Ui.rr(g, x, y + 5.0F, 2.5F, h - 10.0F, 1.2F, Theme.accent(), 0);
        float tx = x + pad;
        Ui.serif(g, name, tx, y + 3.0F, -1512204, 1.35F, false);
        tx += Ui.serifWidth(name, 1.35F, false) + 10.0F;
        for (String p : parts) {
            // A divider goes before every part, including the first, which separates it from the
            // name.
            Ui.vline(g, tx, y + 6.0F, h - 12.0F, 0x24FFFFFF);
            tx += 10.0F;
            Ui.text(g, p, tx, y + 7.0F, -6050626, 0.88F, false);
            tx += Ui.width(p, 0.88F, false) + 10.0F;
        }
        Ui.end(g);
    }

}
