/*
 * Draws a HUD panel that places the player on a fixed 9 by 9 grid of the Donut SMP overworld and
 * names the server region of that cell. cell() turns each of the player's X and Z coordinates into
 * a column and row. NUM and REGION are indexed by that pair to get the map number and region.
 * onRender2D then draws a header, the grid with the current cell marked, column letters, a region
 * legend and a coordinate footer. The static block registers the panel's HUD slot when the class
 * loads.
 */
package dev.vantage.module.donut;

import dev.vantage.core.Category;
import dev.vantage.core.Hud;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;

import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Donut SMP region map. X and Z from -225k to +225k are split into nine 50k
 * bands, A..I on X (west to east) and 1..9 on Z (north to south). Each cell
 * shows its map number and the server region it belongs to: EU Central,
 * EU West, NA East, NA West, Asia or Oceania.
 */
public class DonutRegions extends dev.vantage.core.Module {
    /**
     * REGIONS and COLORS are parallel arrays. The same index gives a region's name and its tint,
     * and DonutWheel also looks up a region's colour by the index of its name here.
     */
    public static final String[] REGIONS = { "EU Central", "EU West", "NA East", "NA West", "Asia", "Oceania" };
    public static final int[] COLORS = { -7356585, -15751830, -11558948, -13670736, -1853362, -1144289 };

    static {
        // onRender2D asks Hud.slot for the same "regions" id, so the two strings must stay equal.
        HudElements.declare("regions", "Regions", "Top Right", DonutRegions.class);
    }

    public DonutRegions() {
        super("Region Map", "Donut SMP region grid with your cell and server region", Category.DONUT);
    }

    /**
     * These indices select entries in both REGIONS and COLORS, so their order has to follow those
     * arrays.
     */
    private static final int EUC = 0, EUW = 1, NAE = 2, NAW = 3, ASI = 4, OCE = 5;

    /** Map number per cell, [row][col]. Rows are 1..9 north to south, columns A..I
     * west to east. */
    private static final int[][] NUM = {
            { 82, 100, 101, 102, 103, 104, 105, 106, 91 }, // 1
            { 83, 44, 75, 42, 41, 40, 39, 38, 92 }, // 2
            { 84, 45, 14, 13, 12, 11, 10, 37, 93 }, // 3
            { 85, 46, 74, 3, 2, 1, 25, 36, 94 }, // 4
            { 86, 47, 72, 71, 5, 4, 24, 35, 95 }, // 5
            { 87, 51, 17, 9, 8, 7, 23, 34, 96 }, // 6
            { 88, 54, 18, 61, 62, 21, 22, 33, 97 }, // 7
            { 89, 26, 27, 28, 29, 30, 59, 32, 98 }, // 8
            { 90, 107, 108, 109, 110, 111, 112, 113, 99 }, // 9
    };

    /** Index into REGIONS per cell, [row][col], laid out like NUM. */
    private static final int[][] REGION = {
            { OCE, NAW, NAW, NAW, NAE, NAE, NAE, NAE, NAE }, // 1
            { OCE, NAW, NAW, NAW, NAE, NAE, NAE, NAE, NAE }, // 2
            { OCE, NAW, NAW, NAW, NAE, NAE, NAE, NAE, NAE }, // 3
            { OCE, OCE, OCE, NAW, NAE, NAE, NAE, NAE, NAE }, // 4
            { ASI, ASI, ASI, ASI, NAE, NAE, NAE, NAE, NAE }, // 5
            { ASI, EUW, EUW, EUC, EUC, EUC, EUC, EUC, NAE }, // 6
            { ASI, EUW, EUW, EUC, EUC, EUC, EUC, EUC, EUC }, // 7
            { EUC, EUW, EUC, EUC, EUC, EUC, EUC, EUC, EUC }, // 8
            { EUC, EUW, EUW, EUW, EUW, EUW, EUW, EUW, EUC }, // 9
    };

    /**
     * W is the panel width and CELL is the drawn square. PITCH is the step between cell origins,
     * which leaves a 1.4 gap, so column 8 starts at gx + 123.2.
     */
    private static final float W = 170, CELL = 14, PITCH = 15.4f;

    /** 0..8 along either axis, or -1 outside the mapped area. */
    public static int cell(double v) {
        // floor rather than a cast keeps values just west or north of the edge out of cell 0. For
        // example, -225001 gives -1, 0 gives 4, 224999 gives 8 and 225000 gives 9, which is
        // rejected.
        int c = (int) Math.floor((v + 225_000.0) / 50_000.0);
        return c >= 0 && c <= 8 ? c : -1;
    }
    /** The map number shown for a cell. */
    public static int number(int col, int row) { return NUM[row][col]; }

    public static int region(int col, int row) { return REGION[row][col]; }

    private static String edge(double x, double z) {
        // These bounds mirror cell(). The caller only uses this when one axis is out of range, so
        // at least one part is non-empty. For example, x = 300000 with z = 0 gives "east".
        String ns = z < -225_000.0 ? "north" : z >= 225_000.0 ? "south" : "";
        String ew = x < -225_000.0 ? "west" : x >= 225_000.0 ? "east" : "";
        return !ns.isEmpty() && !ew.isEmpty() ? ns + "-" + ew : ns + ew;
    }

    /** Block range a cell covers along its axis, for the coordinate readout. */
    private static String range(int i) {
        // For example, cell 4 gives a = -25 and b = 25, which reads "-25k..25k".
        int a = -225 + i * 50, b = a + 50;
        return a + "k.." + b + "k";
    }

    @Override
    public void onRender2D(class_332 g, class_9779 delta) {
        // Outside the overworld, col and row stay -1, so the whole panel takes the unmapped look.
        boolean overworld = !mc.field_1687.method_8597().comp_643()
                && mc.field_1687.method_8597().comp_642();
        class_243 p = mc.field_1724.method_73189();
        int col = overworld ? cell(p.field_1352) : -1, row = overworld ? cell(p.field_1350) : -1;
        boolean mapped = col >= 0 && row >= 0;

        float h = mapped ? 270 : 262;
        Ui.scale();
        float[] at = Hud.slot("regions", "Top Right", W, h);
        // Returning before Ui.begin keeps begin and end paired when no slot is available.
        if (at == null) return;
        Ui.begin(g);
        float x = at[0], y = at[1];
        Ui.panel(g, x, y, W, h);

        Ui.text(g, "DONUT REGIONS", x + 10, y + 8, -7695448, 0.85f, false);
        if (mapped) Ui.right(g, String.valueOf(NUM[row][col]), x + W - 10, y + 7, -1512204, 1.25f, false);
        else Ui.right(g, "Unmapped", x + W - 10, y + 7, -6050626, 1.25f, false);
        Ui.hline(g, x + 10, y + 24, W - 20, 620756991);

        float gx = x + 21, gy = y + 33;
        // The grid, labels and legend are faded to 0.42 when the player is off the map.
        float dim = mapped ? 1f : 0.42f;
        for (int r = 0; r < 9; r++) {
            Ui.center(g, String.valueOf(r + 1), x + 13, gy + r * PITCH + 3, Ui.fade(-7695448, dim), 0.9f, false);
            for (int c = 0; c < 9; c++) {
                float cx = gx + c * PITCH, cy = gy + r * PITCH;
                boolean here = c == col && r == row;
                // The current cell gets an outlined rounded square and no number, because its
                // number is already shown in the header.
                if (here) {
                    Ui.rr(g, cx, cy, CELL, CELL, 2.2f, Ui.fade(COLORS[REGION[r][c]], dim), -1);
                    Ui.rr(g, cx + 0.8f, cy + 0.8f, CELL - 1.6f, CELL - 1.6f, 1.6f, 0, -1);
                } else {
                    Ui.rect(g, cx + 0.4f, cy + 0.4f, CELL - 0.8f, CELL - 0.8f, Ui.fade(COLORS[REGION[r][c]], dim));
                }
                if (!here) Ui.center(g, String.valueOf(NUM[r][c]), cx + CELL / 2f, cy + 3.6f,
                        Ui.fade(-1, mapped ? 0.95f : 0.5f), 0.68f, false);
            }
        }

        // The letter row sits below the nine grid rows, at gy + 9 × 15.4 + 3.
        float ly = gy + 9 * PITCH + 3;
        for (int c = 0; c < 9; c++) Ui.center(g, String.valueOf((char) ('A' + c)),
                gx + c * PITCH + CELL / 2f, ly, Ui.fade(-7695448, dim), 0.85f, false);
        ly += 14;

        // The legend fills two columns. i % 2 picks the x offset and i / 2 picks the row, so EU
        // Central and NA West share the first row.
        int[] order = { EUC, NAW, EUW, NAE, ASI, OCE };
        for (int i = 0; i < 6; i++) {
            float rx = x + (i % 2 == 0 ? 10 : 76), ry = ly + (i / 2) * 14.7f;
            Ui.rr(g, rx, ry + 1.5f, 6, 6, 3, Ui.fade(COLORS[order[i]], dim), 0);
            Ui.text(g, REGIONS[order[i]], rx + 10, ry, Ui.fade(-6050626, mapped ? 1f : 0.7f), 0.95f, false);
        }

        // This skips the three legend rows of 14.7 each, plus 1.
        ly += 45.1f;
        Ui.hline(g, x + 10, ly, W - 20, 620756991);
        ly += 6;
        if (mapped) {
            Ui.text(g, String.format("X: %.0f  Z: %.0f", p.field_1352, p.field_1350), x + 10, ly, -1512204, 0.95f,
                    false);
            Ui.right(g, REGIONS[REGION[row][col]], x + W - 10, ly, COLORS[REGION[row][col]], 0.95f, false);
            // The column's range comes first, then the row's. For example, cell D4 reads
            // "-75k..-25k  -75k..-25k".
            Ui.text(g, range(col) + "  " + range(row), x + 10, ly + 13, -7695448, 0.85f, false);
        } else {
            Ui.text(g, String.format("X: %.0f  Z: %.0f", p.field_1352, p.field_1350), x + 10, ly, -1512204, 0.95f,
                    false);
            Ui.text(g, overworld ? "Past the " + edge(p.field_1352, p.field_1350) + " edge, no map data"
                    : "Unmapped dimension",
                    x + 10, ly + 13, -6050626, 0.85f, false);
        }
        Ui.end(g);
    }
}
