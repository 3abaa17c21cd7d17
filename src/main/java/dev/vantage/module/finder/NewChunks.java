package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.ChunkTracker;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.Set;

import net.minecraft.class_1923;

/** Show which loaded chunks are new and which were visited before. */
public class NewChunks extends dev.vantage.core.Module {
    public final ModeSetting style = add(new ModeSetting("Style", "Flat squares, outlines or both", "Fill", "Fill", "Outline", "Both"));
    public final ModeSetting height = add(new ModeSetting("Height", "Draw at your feet or at a fixed y", "Feet", "Feet", "Fixed"));
    public final NumberSetting fixedY = (NumberSetting) add(new NumberSetting("Y", "Height for the Fixed mode", 64, -64, 320, 1)).visibleIf(() -> height.is("Fixed"));
    public final BoolSetting showNew = add(new BoolSetting("Show new", "Freshly generated chunks", true));
    public final BoolSetting showOld = add(new BoolSetting("Show old", "Chunks someone loaded before", true));
    public final ColorSetting newColor = add(new ColorSetting("New color", "Colour of new chunks", 0x50DE6F4D));
    public final ColorSetting oldColor = add(new ColorSetting("Old color", "Colour of old chunks", 0x406CBC7A));
    public final NumberSetting range = add(new NumberSetting("Range", "Chunks around you to draw", 24, 4, 64, 1));

    public NewChunks() {
        super("New Chunks", "Liquid-flow detection of new vs. already visited chunks", Category.FINDER);
        add(new ActionSetting("Clear", "Forget all detected chunks", ChunkTracker::clearAll));
    }

    @Override public String info() { return ChunkTracker.newChunks().size() + "/" + ChunkTracker.oldChunks().size(); }

    @Override
    public void onRender3D(R3 r) {
        double y = height.is("Fixed") ? fixedY.get().doubleValue() : Math.floor(mc.field_1724.method_23318()) + 0.02;
        int pcx = mc.field_1724.method_31476().field_9181, pcz = mc.field_1724.method_31476().field_9180;
        int rr = range.i();
        boolean fill = !style.is("Outline"), outline = !style.is("Fill");
        if (showNew.on()) draw(r, ChunkTracker.newChunks(), newColor.argb(), y, pcx, pcz, rr, fill, outline);
        if (showOld.on()) draw(r, ChunkTracker.oldChunks(), oldColor.argb(), y, pcx, pcz, rr, fill, outline);
    }

    private static void draw(R3 r, Set<Long> set, int color, double y, int pcx, int pcz, int rr, boolean fill, boolean outline) {
        int line = color | 0xFF000000;
        for (long k : set) {
            int cx = class_1923.method_8325(k), cz = class_1923.method_8332(k);
            if (Math.abs(cx - pcx) > rr || Math.abs(cz - pcz) > rr) continue;
            double x0 = cx * 16, z0 = cz * 16;
            EspStyle.zone(r, x0, z0, x0 + 16, z0 + 16, y, line, outline, fill, false);
        }
    }
}
