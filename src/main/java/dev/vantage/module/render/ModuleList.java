/*
 * Draws a HUD list of the enabled modules that slides each line in or out as its module turns on
 * or off. Each frame, onRender2D moves every listed module's value in anim toward 1 or 0 and keeps
 * the modules still above zero. It sorts them by text width and asks Hud.slot for a box sized to
 * the widest line and the summed line heights. It then draws each line's background, side bar,
 * name and grey info text, coloured by lineColor. The anim map carries the animation state from
 * one frame to the next.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Config;
import dev.vantage.core.Hud;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;

import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Shows which modules are on. The lines slide on when a module turns on and slide back off
 *  when it turns off. With "Info" on, each line also carries the module's info text in grey. */
public class ModuleList extends Module {
    static { HudElements.declare("modules", "Module List", "Top Right", ModuleList.class); }

    public final ModeSetting corner = add(new ModeSetting("Corner", "Where the list goes", "Top Right", Hud.CORNERS));
    public final BoolSetting info = add(new BoolSetting("Info", "Counts next to the names", true));
    public final BoolSetting background = add(new BoolSetting("Background", "Dark strip behind each line", true));
    public final BoolSetting bar = add(new BoolSetting("Side bar", "Accent line at the screen edge", true));
    public final ModeSetting style = add(new ModeSetting("Style", "How the names are coloured", "Gradient", "Static", "Gradient", "Rainbow"));
    /**
     * Only shown for the Gradient style, where lineColor mixes the accent colour toward this
     * colour.
     */
    public final ColorSetting second = add(new dev.vantage.setting.ColorSetting("Second color", "Other end of the gradient", 0xFF78A8A8)).visibleIf(() -> style.is("Gradient"));
    public final BoolSetting lower = add(new BoolSetting("Lowercase", "write names in lowercase", false));

    public ModuleList() { super("Module List", "Shows which modules are on", Category.RENDER); onByDefault(); }

    /**
     * Per-module progress from 0 (hidden) to 1 (fully shown), kept between frames; a module stays
     * in the map at 0 after it has slid out.
     */
    private final java.util.Map<Module, Float> anim = new java.util.HashMap<>();
    private String name(Module m) { return lower.on() ? m.name.toLowerCase() : m.name; }
    /**
     * The same string is used for sorting, measuring and box sizing, so the layout matches the
     * name and info drawn later.
     */
    private String text(Module m) { String i = info.on() ? m.info() : null; return i == null ? name(m) : name(m) + " " + i; }

    private int lineColor(int i) {
        double t = System.currentTimeMillis() / 1000.0;
        if (style.is("Rainbow")) return dev.vantage.core.util.Colors.fromHsv((float) ((t * 0.15 + i * 0.045) % 1), 0.45f, 0.95f, 255);
        int a = dev.vantage.core.Theme.accent();
        if (!style.is("Gradient")) return a;
        // Mix factor swings between 0 and 1 with a period of about 3.14 s, and each line lags by
        // 0.35 rad, so the gradient ripples down the list.
        double f = 0.5 + 0.5 * Math.sin(t * 2 - i * 0.35);
        return dev.vantage.core.util.Colors.opaque(dev.vantage.core.util.Colors.mix(a, second.argb(), (float) f));
    }

    /** True for modules the list shows: never client modules, and a module with an owner only
     *  when it was turned on by hand. */
    public static boolean lists(Module m) {
        return m.category != Category.CLIENT && (m.owner == null || m.aloneByHand());
    }

    @Override
    public void onRender2D(class_332 g, class_9779 delta) {
        java.util.List<Module> mods = new java.util.ArrayList<>();
        // Fraction of the remaining distance covered this frame, capped at 1 so it never
        // overshoots; a value of 2 from method_60638 gives 0.5, so a new line goes 0, 0.5, 0.75
        // and so on.
        float step = Math.min(1f, delta.method_60638() * 0.25f);
        for (Module m : Modules.all()) {
            if (m == this || !lists(m)) continue;
            float a = anim.getOrDefault(m, 0f);
            a += ((m.on() ? 1f : 0f) - a) * step;
            // The easing only approaches its target, so it snaps within 0.01; without this a
            // turned-off module would stay above 0 and keep a line forever.
            if (Math.abs(a - (m.on() ? 1 : 0)) < 0.01f) a = m.on() ? 1f : 0f;
            anim.put(m, a);
            if (a > 0) mods.add(m);
        }
        if (mods.isEmpty()) return;
        // longest first, so the list tapers like a staircase
        float size = 0.95f;
        // Compares b before a, so the widest text comes first.
        mods.sort((a, b) -> Float.compare(Ui.width(text(b), size, false), Ui.width(text(a), size, false)));

        String cn = corner.get();
        boolean right = Hud.right(cn);
        Ui.scale();
        float lineH = 13, total = 0, widest = 0;
        // A sliding line counts only its animated share of the 13 px height; the 14 adds 7 px of
        // padding on each side.
        for (Module m : mods) { total += lineH * anim.get(m); widest = Math.max(widest, Ui.width(text(m), size, false) + 14); }
        float[] at = Hud.slot("modules", cn, widest, total);
        if (at == null) return;

        Ui.begin(g);
        // Right edge of the slot plus 3; right-aligned lines end 3 px before it, and the right
        // side bar sits in that gap.
        float sw = at[0] + widest + 3, y = at[1];
        boolean pinned = Config.PANELS.containsKey("modules");
        int line = 0;
        for (Module m : mods) {
            float a = anim.get(m);
            int accent = lineColor(line++);
            String name = name(m), inf = info.on() ? m.info() : null;
            float w = Ui.width(text(m), size, false) + 14;
            // At a=0 a line is pushed its own width plus 6 past its resting spot; for w=60 and
            // a=0.5 it is pushed 33 px.
            float slide = (1 - a) * (w + 6);                // slides in from the far edge
            float x = right ? sw - w - 3 + slide : at[0] - slide;
            float h = lineH * a;
            // The height is still added so the drawn stack stays in step with the total passed to
            // Hud.slot.
            if (h < 1) { y += h; continue; }                // mid roll-up: just advance
            if (background.on()) Ui.rr(g, x, y, w, h - 1, 3.5f, Ui.fade(Ui.GLASS, a), 0);
            // On the left, the bar sits at screen x 0 unless a "modules" panel entry exists in
            // Config.PANELS, in which case it sits just left of the list.
            if (bar.on()) Ui.rr(g, right ? sw - 3 : (pinned ? at[0] - 3 : 0), y, 3, h - 1, 1.2f, Ui.fade(accent, a), 0);
            Ui.text(g, name, x + 7, y + 2.5f, Ui.fade(accent, a), size, false);
            // Placed after the width of the name plus a space, matching the layout text() was
            // measured with.
            if (inf != null) Ui.text(g, inf, x + 7 + Ui.width(name + " ", size, false), y + 2.5f, Ui.fade(0xFFA3ACBE, a), size, false);
            y += h;
        }
        Ui.end(g);
    }
}
