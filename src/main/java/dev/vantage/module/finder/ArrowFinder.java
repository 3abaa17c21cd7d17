/*
 * Shared base for block finders that add a screen arrow and grouped chat alerts on top of Search.
 * Search fills the nearest list. Each tick onTick announces positions not yet covered by an
 * earlier alert. Each frame onRender2D points a chevron at the closest position and stacks its
 * panel below other active arrow finders. The announced list lives until forgetWorld, so a cluster
 * is announced once per world.
 */
package dev.vantage.module.finder;

import dev.vantage.core.Callouts;
import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Modules;
import dev.vantage.module.render.Search;
import dev.vantage.setting.BoolSetting;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Base for finders that point a screen arrow at the nearest target and post a chat
 * alert for each new group. Concrete subclasses pin the block list, labels and colour.
 */
public abstract class ArrowFinder extends Search {

    public final BoolSetting arrow = add(new BoolSetting("Arrow",
            "Arrow at the top of the screen pointing to the nearest one", true));
    public final BoolSetting alert = add(new BoolSetting("Chat alert",
            "Message + sound for each new group", true));

    /**
     * Positions that produced an alert; each one covers everything within the group radius.
     */
    private final java.util.List<class_2338> announced = new java.util.ArrayList<>();
    private final String label, alertTag, one, many;
    private final int group;

    protected ArrowFinder(String name, String description, java.util.List<String> blocks,
            String label, String alertTag, String one, String many, int group, int color) {
        super(name, description, blocks, Category.FINDER);
        this.label = label;
        this.alertTag = alertTag;
        this.one = one;
        this.many = many;
        this.group = group;
        // These Search settings are overwritten at construction so every finder starts with its
        // own fixed colour and Both mode.
        colorMode.set("Custom");
        this.color.set(color);
        mode.set("Both");
    }

    @Override protected void forgetWorld() { super.forgetWorld(); announced.clear(); }

    /** The closest of the nearest targets, or null. */
    protected class_2338 closest() {
        class_2338 best = null;
        // Starting at the maximum double means the first position always wins, and an empty
        // nearest list returns null.
        double bd = Double.MAX_VALUE;
        class_243 me = mc.field_1724.method_73189();
        for (class_2338 p : nearest) {
            double d = p.method_19770(me);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    @Override public void onTick() {
        super.onTick();
        if (!alert.on()) return;
        // Group-dedup so one cluster is one message, not one per block.
        int groupSq = group * group;
        for (class_2338 p : nearest) {
            boolean known = false;
            for (class_2338 ann : announced)
                if (ann.method_10262(p) < groupSq) { known = true; break; }
            if (known) continue;
            // Added before later positions are checked, so a nearby position later in this same
            // loop is suppressed by it.
            announced.add(p);
            int n = 0;
            // The count covers nearest positions within the radius of this announced position
            // only, not the whole chained cluster.
            for (class_2338 q : nearest)
                if (q.method_10262(p) < groupSq) n++;
            Chat.alert(class_2561.method_43470(alertTag + " ")
                    .method_54663(color.argb())
                    .method_10852(class_2561.method_43470(n + " " + (n == 1 ? one : many)
                            + "  " + Chat.coords(p.method_10263(), p.method_10264(), p.method_10260())
                            + "  " + (int) Math.sqrt(p.method_19770(
                            mc.field_1724.method_73189()))
                            + "m").method_54663(0xFFE8ECF4)), 1.6f);
        }
    }

    @Override public void onRender2D(class_332 graphics,
            class_9779 delta) {
        if (!arrow.on()) return;
        class_2338 t = closest();
        if (t == null) return;
        float partial = delta.method_60637(true);
        class_243 me = mc.field_1724.method_30950(partial);
        // Horizontal offsets go to the block centre from the interpolated position; the vertical
        // offset is measured from eye height.
        double dx = t.method_10263() + 0.5 - me.field_1352;
        double dz = t.method_10260() + 0.5 - me.field_1350;
        double dy = t.method_10264() + 0.5 - mc.field_1724.method_23320();
        double bearing = dev.vantage.core.util.Dist.bearing(dx, dz);
        // Bearing minus the interpolated yaw gives the angle relative to the view, used to rotate
        // the chevron.
        float rel = (float) (bearing - mc.field_1724.method_5705(partial));
        int col = color.argb();

        dev.vantage.core.Ui.begin(graphics);
        // Each slot moves the panel 54 pixels down, leaving 8 pixels between 46-pixel panels.
        float cx = dev.vantage.core.Ui.W() / 2f, cy = 40 + slot() * 54;
        int dist = (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The height hint appears only when the target is at least 2 blocks above or below eye
        // level.
        String h = Math.abs(dy) < 2 ? "" : dy > 0 ? "  up " + (int) dy : "  down " + (int) -dy;
        String s = label + "  " + dist + "m" + h;
        String c = Chat.coords(t.method_10263(), t.method_10264(), t.method_10260());
        // The panel fits the wider of the two text lines plus 24 pixels of padding.
        float w = Math.max(dev.vantage.core.Ui.width(s, 0.95f, true),
                dev.vantage.core.Ui.width(c, 0.85f, false)) + 24;
        dev.vantage.core.Ui.rr(graphics, cx - w / 2, cy - 16, w, 46, 7, dev.vantage.core.Ui.GLASS, dev.vantage.core.Ui.BORDER);
        Callouts.reserve(cx - w / 2, cy - 16, w, 46);

        // The chevron: a filled triangle head plus a stem, drawn on the rotated pose.
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(cx, cy - 4);
        graphics.method_51448().rotate((float) Math.toRadians(rel));
        // Rows widen from 1 to 11 pixels going down, forming a head that points up, straight
        // ahead, when rel is 0.
        for (int i = 0; i <= 5; i++)
            graphics.method_25294(-i, -9 + i, i + 1, -8 + i, col);
        graphics.method_25294(-1, -4, 2, 6, col);
        graphics.method_51448().popMatrix();

        dev.vantage.core.Ui.center(graphics, s, cx, cy + 7, col, 0.95f, true);
        dev.vantage.core.Ui.center(graphics, c, cx, cy + 19, 0xFFA3ACBE, 0.85f, false);
        dev.vantage.core.Ui.end(graphics);
    }

    /** Stacking offset among rendered arrow finders, so two on at once do not collide. */
    private int slot() {
        // Counts the arrow finders before this one in module order that are on, have arrows on and
        // have a target, which are the ones actually drawing a panel.
        int i = 0;
        for (dev.vantage.core.Module m : Modules.all()) {
            if (m == this) return i;
            if (m instanceof ArrowFinder af && af.on() && af.arrow.on() && af.closest() != null) i++;
        }
        return i;
    }
}
