/*
 * Scans a block box around the player every sixth tick for open spots floored and walled by
 * blast-proof blocks, saves each as a floor box with a colour chosen by its mix of bedrock and
 * other hard blocks, and draws the saved list every frame. onTick builds a new list and swaps it
 * in with one assignment, so onRender3D always reads one finished scan; info shows how many holes
 * that scan found.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2680;

/** Hole ESP: paints safe floor squares, optionally with boxes. */
public class HoleEsp extends dev.vantage.core.Module {

    public final NumberSetting hRange = add(new NumberSetting("Range", "Horizontal search radius", 10.0, 3.0, 24.0, 1.0));
    public final NumberSetting vRange = add(new NumberSetting("Vertical", "Blocks up and down", 5.0, 2.0, 16.0, 1.0));
    public final ModeSetting mode = add(new ModeSetting("Mode", "Floor square, box or both",
            "Both", "Floor", "Box", "Both"));
    public final NumberSetting boxHeight = add(new NumberSetting("Box height", "Height of the box",
            0.6, 0.1, 2.0, 0.1)).visibleIf(() -> !mode.is("Floor"));
    public final BoolSetting doubles = add(new BoolSetting("Double holes", "2x1 holes too", true));
    public final BoolSetting throughWalls = add(new BoolSetting("Through walls", "Show holes behind blocks", false));
    public final ColorSetting bedrock = add(new ColorSetting("Bedrock", "All-bedrock hole", 0xFF6CBC7A));
    public final ColorSetting mixed = add(new ColorSetting("Mixed", "Bedrock + obsidian", 0xFFE0BD62));
    public final ColorSetting obsidian = add(new ColorSetting("Obsidian", "All-obsidian hole", 0xFFDE6F4D));

    /** A found hole: its floor box and its colour. */
    private record Hole(class_238 floor, int color) {}

    /**
     * Starts empty so info and rendering work before the first scan.
     */
    private List<Hole> holes = List.of();
    /**
     * Starts at 0, so the first tick scans straight away.
     */
    private int timer;

    public HoleEsp() { super("Hole ESP", "Shows safe bedrock/obsidian holes for crystal PvP", Category.RENDER); }

    @Override public String info() { return String.valueOf(holes.size()); }

    /** Safe enough to matter: only the blocks crystals can't just eat. 2 for bedrock, 1 for the
     *  other blast-proof blocks, 0 for anything else. */
    private static int hard(class_2680 s) {
        if (s.method_27852(class_2246.field_9987)) return 2;
        if (s.method_27852(class_2246.field_10540) || s.method_27852(class_2246.field_22423)
                || s.method_27852(class_2246.field_22108) || s.method_27852(class_2246.field_23152)
                || s.method_27852(class_2246.field_10443) || s.method_27852(class_2246.field_10535)
                || s.method_27852(class_2246.field_10105) || s.method_27852(class_2246.field_10414)
                || s.method_27852(class_2246.field_38420)) return 1;
        return 0;
    }

    /** Nothing to collide with at this block. */
    private boolean air(class_2338 p) {
        // Goes by collision shape, not block type, so any block with an empty shape counts as
        // open.
        return mc.field_1687.method_8320(p).method_26220(mc.field_1687, p).method_1110();
    }

    @Override
    public void onTick() {
        // Pre-decrement plus the reset to 6 gives one scan every sixth tick.
        if (--timer > 0) return;
        timer = 6;

        List<Hole> out = new ArrayList<>();
        class_2338 c = mc.field_1724.method_24515();
        int hr = hRange.i(), vr = vRange.i();
        class_2338.class_2339 pos = new class_2338.class_2339();

        // Work grows as (2hr+1)²(2vr+1): the defaults 10 and 5 check 21·21·11 = 4851 positions per
        // scan.
        for (int dx = -hr; dx <= hr; dx++) for (int dz = -hr; dz <= hr; dz++) for (int dy = -vr; dy <= vr; dy++) {
            pos.method_10103(c.method_10263() + dx, c.method_10264() + dy, c.method_10260() + dz);
            // The spot and the two blocks above it must be open, so there is room to drop in.
            if (!air(pos) || !air(pos.method_10084()) || !air(pos.method_10086(2))) continue;

            // A hole stands on a hard block and is walled in by hard blocks.
            int below = hard(mc.field_1687.method_8320(pos.method_10074()));
            if (below == 0) continue;
            // bed and obs count hard blocks by kind, starting with the floor; their totals pick
            // the colour later.
            int bed = below == 2 ? 1 : 0, obs = below == 1 ? 1 : 0;

            // Walk the four side neighbours: solid sides, or the one open side that makes a double.
            class_2350 open = null;
            boolean ok = true;
            for (class_2350 d : class_2350.class_2353.field_11062) {
                int k = hard(mc.field_1687.method_8320(pos.method_10093(d)));
                // With doubles on, only the first side that is open may become the partner; a soft
                // non-open side, a second open side, or any open side with doubles off rejects the
                // spot.
                if (k == 2) bed++;
                else if (k == 1) obs++;
                else if (doubles.on() && open == null && air(pos.method_10093(d))) open = d;
                else { ok = false; break; }
            }
            if (!ok) continue;

            // Single hole: bedrock colour when no other hard block was counted, obsidian when no
            // bedrock was, mixed otherwise.
            if (open == null) {
                class_238 floor = new class_238(pos);
                out.add(new Hole(floor,
                        obs == 0 ? bedrock.argb() : bed == 0 ? obsidian.argb() : mixed.argb()));
                continue;
            }
            // SOUTH/EAST only, so each double is emitted once instead of from both of its blocks.
            if (open != class_2350.field_11035 && open != class_2350.field_11034) continue;
            class_2338 other = pos.method_10093(open);
            // The partner itself was already found open during the side walk, so only the block
            // above it is checked here.
            if (!air(other.method_10084())) continue;
            int otherBelow = hard(mc.field_1687.method_8320(other.method_10074()));
            if (otherBelow == 0) continue;
            // The partner's floor joins the counts, so a double is all-bedrock only if both floors
            // and all six outer walls are.
            if (otherBelow == 2) bed++; else obs++;

            boolean ok2 = true;
            for (class_2350 d : class_2350.class_2353.field_11062) {
                // That side faces back into the first block, which is open.
                if (d == open.method_10153()) continue;
                int k = hard(mc.field_1687.method_8320(other.method_10093(d)));
                if (k == 2) bed++;
                else if (k == 1) obs++;
                else { ok2 = false; break; }
            }
            if (!ok2) continue;
            // One record covers both blocks, so a double draws as a single 2x1 square or box.
            out.add(new Hole(new class_238(pos).method_991(new class_238(other)),
                    obs == 0 ? bedrock.argb() : bed == 0 ? obsidian.argb() : mixed.argb()));
        }
        // Swapped in whole, so rendering never sees a half-built list.
        holes = out;
    }

    @Override
    public void onRender3D(R3 r) {
        boolean throughWall = throughWalls.on();
        for (Hole hole : holes) {
            class_238 floor = hole.floor();
            int color = hole.color();
            // The 0.01 lift keeps the square just off the floor block's top face; Floor draws a
            // styled zone, Both a flat fill plus the box below.
            if (mode.is("Floor")) {
                EspStyle.zone(r, floor.field_1323, floor.field_1321, floor.field_1320, floor.field_1324,
                        floor.field_1322 + 0.01, color, true, true, throughWall);
            } else if (mode.is("Both")) {
                r.flat(floor.field_1323, floor.field_1321, floor.field_1320, floor.field_1324, floor.field_1322 + 0.01,
                        EspStyle.fill(color, true, 1f), throughWall);
            }
            if (!mode.is("Floor")) {
                // Box and Both modes draw from the floor up boxHeight: at the default 0.6 a single
                // hole gets a 1 x 0.6 x 1 box.
                class_238 box = new class_238(floor.field_1323, floor.field_1322, floor.field_1321, floor.field_1320,
                        floor.field_1322 + boxHeight.get().doubleValue(), floor.field_1324);
                EspStyle.box(r, box, color, throughWall);
            }
        }
    }
}
