package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.HiddenStorage;
import dev.vantage.core.Module;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;

/**
 * Boxes around storage, painted from the block entities the client has loaded.
 *
 * Furnaces, hoppers and the "other" group are off by default.
 *
 * The scan reads each chunk's block-entity map instead of walking every block in range.
 */
public class StorageEsp extends Module {
    public final ModeSetting mode = add(new ModeSetting("Mode",
            "How to draw: Outline keeps a wall of chests readable, Fill paints them",
            "Outline", "Outline", "Fill", "Both"));
    public final NumberSetting fillAlpha = add(new NumberSetting("Fill alpha",
            "Fill opacity; fills stack up through walls, keep it low", 20, 5, 200, 5))
            .visibleIf(() -> !mode.is("Outline"));
    public final NumberSetting width = add(new NumberSetting("Line width", "Outline thickness", 2.0, 1.0, 5.0, 0.5));
    public final BoolSetting tracers = add(new BoolSetting("Tracers", "Lines from the crosshair", false));
    public final NumberSetting max = add(new NumberSetting("Max boxes", "Nearest ones only", 500, 50, 3000, 50));

    public final BoolSetting chests = add(new BoolSetting("Chests", "Chests and trapped chests", true));
    public final ColorSetting chestColor = add(new ColorSetting("Chest color", "", 0xFFE0A040)).visibleIf(chests::on);
    public final BoolSetting barrels = add(new BoolSetting("Barrels", "", true));
    public final ColorSetting barrelColor = add(new ColorSetting("Barrel color", "", 0xFFB07848)).visibleIf(barrels::on);
    public final BoolSetting shulkers = add(new BoolSetting("Shulkers", "", true));
    public final ColorSetting shulkerColor = add(new ColorSetting("Shulker color", "", 0xFFD070D0)).visibleIf(shulkers::on);
    public final BoolSetting ender = add(new BoolSetting("Ender chests", "", true));
    public final ColorSetting enderColor = add(new ColorSetting("Ender color", "", 0xFF9060E0)).visibleIf(ender::on);
    public final BoolSetting hoppers = add(new BoolSetting("Hoppers", "Hoppers, droppers, dispensers, crafters", false));
    public final ColorSetting hopperColor = add(new ColorSetting("Hopper color", "", 0xFF909890)).visibleIf(hoppers::on);
    public final BoolSetting furnaces = add(new BoolSetting("Furnaces", "Furnaces, smokers, blast furnaces", false));
    public final ColorSetting furnaceColor = add(new ColorSetting("Furnace color", "", 0xFFC8C8C8)).visibleIf(furnaces::on);
    public final BoolSetting other = add(new BoolSetting("Other", "Brewing stands, decorated pots, chiseled shelves", false));
    public final ColorSetting otherColor = add(new ColorSetting("Other color", "", 0xFF7FBEA4)).visibleIf(other::on);

    /** Containers reported by {@link HiddenStorage} that have no block entity in the client's chunk. */
    public final BoolSetting hidden = add(new BoolSetting("Hidden containers",
            "Ones the server sent as block entities but shows as another block, and ones only heard opening (label \"heard\")", true));

    private record Target(class_238 box, int color, boolean hidden, boolean heard, String noun) {}
    private List<Target> targets = List.of();
    private Set<Long> positions = Set.of();
    private int timer;
    private int hiddenCount;

    public StorageEsp() {
        super("Storage ESP", "Boxes around chests, shulkers and other storage", Category.RENDER);
        onByDefault();
    }

    @Override
    public String info() { return String.valueOf(targets.size()); }

    /** Block positions of the boxes this module is drawing. */
    public java.util.Set<Long> positions() { return positions; }

    /** How many hidden containers the last scan found. */
    public int hiddenCount() { return hiddenCount; }

    /** Colour for a block-entity type, 0 when its group is off or it is not storage. */
    private int colorFor(class_2591<?> t) {
        if (t == class_2591.field_11914 || t == class_2591.field_11891) return chests.on() ? chestColor.argb() : 0;
        if (t == class_2591.field_16411) return barrels.on() ? barrelColor.argb() : 0;
        if (t == class_2591.field_11896) return shulkers.on() ? shulkerColor.argb() : 0;
        if (t == class_2591.field_11901) return ender.on() ? enderColor.argb() : 0;
        if (t == class_2591.field_11888 || t == class_2591.field_11887 || t == class_2591.field_11899
                || t == class_2591.field_46808) return hoppers.on() ? hopperColor.argb() : 0;
        if (t == class_2591.field_11903 || t == class_2591.field_16414 || t == class_2591.field_16415)
            return furnaces.on() ? furnaceColor.argb() : 0;
        if (t == class_2591.field_11894 || t == class_2591.field_42781
                || t == class_2591.field_40329) return other.on() ? otherColor.argb() : 0;
        return 0;
    }

    /** One word naming the kind of box, passed to the draw call. */
    private static String nounFor(class_2591<?> t) {
        if (t == class_2591.field_11914 || t == class_2591.field_11891) return "chest";
        if (t == class_2591.field_16411) return "barrel";
        if (t == class_2591.field_11896) return "shulker";
        if (t == class_2591.field_11901) return "ender chest";
        if (t == class_2591.field_11888 || t == class_2591.field_11887 || t == class_2591.field_11899
                || t == class_2591.field_46808) return "hopper";
        if (t == class_2591.field_11903 || t == class_2591.field_16414 || t == class_2591.field_16415)
            return "furnace";
        return "container";
    }

    private int colorFor(class_2586 be) { return colorFor(be.method_11017()); }

    @Override
    public void onTick() {
        if (--timer > 0) return;
        timer = 10;
        int r = mc.field_1690.method_38521() + 1;
        int pcx = mc.field_1724.method_31476().field_9181, pcz = mc.field_1724.method_31476().field_9180;

        List<Target> out = new ArrayList<>();
        int found = 0;
        for (int cx = pcx - r; cx <= pcx + r; cx++)
            for (int cz = pcz - r; cz <= pcz + r; cz++) {
                if (!(mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false) instanceof class_2818 chunk)) continue;
                for (class_2586 be : chunk.method_12214().values()) {
                    int c = colorFor(be);
                    if (c == 0) continue;
                    out.add(new Target(shapeBox(be.method_11016(), be.method_11010()), c, false, false, nounFor(be.method_11017())));
                }
                if (hidden.on())
                    for (HiddenStorage.Hit h : HiddenStorage.in(cx, cz)) {
                        int c = colorFor(h.type());
                        if (c == 0) continue;
                        // skip ones the chunk already has a block entity for
                        if (chunk.method_8321(h.pos()) != null) continue;
                        out.add(new Target(new class_238(h.pos()), c, true, h.heard(), nounFor(h.type())));
                        found++;
                    }
            }
        if (out.size() > max.i()) {
            class_243 eye = mc.field_1724.method_73189();
            out.sort(java.util.Comparator.comparingDouble(t -> t.box().method_1005().method_1025(eye)));
            out = new ArrayList<>(out.subList(0, max.i()));
        }
        targets = out;
        Set<Long> pos = new java.util.HashSet<>();
        for (Target t : out) pos.add(class_2338.method_49638(t.box().method_1005()).method_10063());
        positions = pos;
        hiddenCount = found;
    }

    /** box around the block's outline shape, a full block when the shape is empty */
    private class_238 shapeBox(class_2338 pos, class_2680 st) {
        class_265 shape = st.method_26218(mc.field_1687, pos);
        return shape.method_1110() ? new class_238(pos) : shape.method_1107().method_996(pos);
    }

    @Override
    public void onRender3D(R3 r) {
        java.util.Set<Long> labelled = new java.util.HashSet<>();
        for (Target t : targets) {
            r.kind(t.noun());
            dev.vantage.module.render.Esp.draw(r, t.box(), t.color(), mode.get(), fillAlpha.i(),
                    width.f(), tracers.on());
            if (!t.hidden()) continue;
            class_243 c = t.box().method_1005();
            // one label per 8-block cell
            if (labelled.add(class_2338.method_10064(
                    (int) c.field_1352 >> 3, (int) c.field_1351 >> 3, (int) c.field_1350 >> 3)))
                r.label(c.method_1031(0, 0.8, 0), t.heard() ? "heard" : "hidden", t.color());
        }
    }

    @Override public int labelClass() { return 2; }
    @Override public boolean groupsBoxes() { return true; }
}
