/*
 * Draws boxes, tracers and name tags for nearby entities, and hands the same colours and the
 * shader options to EspOutline. colorFor is the one filter: a result of 0 means skip, and both
 * onRender3D and the static glowColor rely on that. The constructor stores itself in a static
 * field and registers with EspOutline.setSource, so glowColor and the shader read whichever
 * instance was built last. Mode picks the paths: boxes() gates the box pass, shader() gates
 * EspOutline, and glowColor is silenced only in Box mode. Range is compared as a squared distance
 * in both the render loop and glowColor.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Friends;
import dev.vantage.core.Modules;
import dev.vantage.core.Presence;
import dev.vantage.core.Streamer;
import dev.vantage.module.client.FriendsModule;
import dev.vantage.render.EspOutline;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_8836;

/** Entity boxes through walls. Also feeds {@link #colorFor} to the Glow
 *  outline and supplies the outline shader its flags. */
public class EntityEsp extends dev.vantage.core.Module implements EspOutline.Source {

    /**
     * Glow turns off both boxes() and shader(), so it only feeds glowColor; Both adds boxes to
     * that, and Shader + Box pairs the shader with boxes.
     */
    public final ModeSetting mode = add(new ModeSetting("Mode", "Box, the thin vanilla glow line, both, or Shader: a thick glowing outline that hugs the model", "Box",
            "Box", "Glow", "Both", "Shader", "Shader + Box"));

    /** How the box draws when boxes are on: outline frame, translucent fill or both. */
    public final ModeSetting boxMode = add(new ModeSetting("Box style", "Outline, fill or both", "Outline", "Outline", "Fill", "Both"))
            .visibleIf(this::boxes);
    public final NumberSetting width = add(new NumberSetting("Line width", "Box line thickness", 2, 1, 5, 0.5)).visibleIf(this::boxes);

    /** Outline shader options, shown only when Mode uses the shader. */
    public final NumberSetting outlineWidth = add(new NumberSetting("Outline width", "Shader outline thickness in pixels (at 1080p; scaled up on bigger screens)", 4, 1, 8, 1))
            .visibleIf(this::shader);
    public final NumberSetting glow = add(new NumberSetting("Glow", "How solid the shader outline is: low is a soft haze, high a hard line", 1.5, 0.2, 3, 0.1))
            .visibleIf(this::shader);
    public final ModeSetting shape = add(new ModeSetting("Shape", "The outline, a translucent fill of the whole model, or both", "Outline", "Outline", "Fill", "Both"))
            .visibleIf(this::shader);
    /** The fill is translucent; this scales how solid it looks. */
    public final NumberSetting fill = add(new NumberSetting("Fill opacity", "How strong the shader fill is", 0.15, 0.05, 1.0, 0.05))
            .visibleIf(() -> shader() && !shape.is("Outline"));
    public final BoolSetting tracers = add(new BoolSetting("Tracers", "Lines from the crosshair", false));
    /** Name \u00b7 health \u00b7 distance labels, drawn through walls at the player. */
    public final BoolSetting tags = add(new BoolSetting("Name tags", "Player name, health and distance through walls", true));
    public final NumberSetting range = add(new NumberSetting("Range", "Max distance", 256, 16, 1024, 16));
    public final BoolSetting players = add(new BoolSetting("Players", "", true));
    /** Fixed gives every player one colour; Distance shades them from red to green. */
    public final ModeSetting playerColorMode = add(new ModeSetting("Player color", "Fixed or by distance (red close, green far)", "Distance", "Distance", "Fixed"))
            .visibleIf(players::on);
    public final ColorSetting playerColor = add(new ColorSetting("Player fixed", "", 0xFFEEF3EE))
            .visibleIf(() -> players.on() && playerColorMode.is("Fixed"));
    public final BoolSetting hostiles = add(new BoolSetting("Hostiles", "", false));
    public final ColorSetting hostileColor = add(new ColorSetting("Hostile color", "", 0xFFDE6F4D)).visibleIf(hostiles::on);
    public final BoolSetting passives = add(new BoolSetting("Passives", "Animals, villagers, fish", false));
    public final ColorSetting passiveColor = add(new ColorSetting("Passive color", "", 0xFF6CBC7A)).visibleIf(passives::on);
    public final BoolSetting items = add(new BoolSetting("Items", "Dropped items", false));
    public final ColorSetting itemColor = add(new ColorSetting("Item color", "", 0xFFE0BD62)).visibleIf(items::on);
    public final BoolSetting other = add(new BoolSetting("Other", "Minecarts, boats, item frames, armor stands", false));
    public final ColorSetting otherColor = add(new ColorSetting("Other color", "", 0xFF78A8A8)).visibleIf(other::on);

    public EntityEsp() {
        super("Entity ESP", "See players, mobs and items through walls", Category.RENDER);
        instance = this;
        // Hand the outline shader its flags.
        EspOutline.setSource(this);
    }

    /** EspOutline consults these. */
    @Override public boolean shaderActive() { return on() && shader(); }
    /**
     * Outline maps to 0, Fill to 1 and anything else, which here is Both, to 2.
     */
    @Override public int shapeIndex() { return shape.is("Outline") ? 0 : shape.is("Fill") ? 1 : 2; }
    @Override public int outlineWidth() { return outlineWidth.i(); }
    @Override public float fillOpacity() { return fill.f(); }
    @Override public float glowStrength() { return glow.f(); }

    // Red close, green far, blending over 64 blocks.
    private int playerCol(double dist) {
        if (playerColorMode.is("Fixed")) return playerColor.argb();
        // t runs from 0 to 1 over the first 64 blocks. At 16 blocks, t is 0.25, so red is 255 and
        // green is (int) 127.5 = 127. At 32 both are 255, which gives yellow. At 48 red drops to
        // 127. From 64 on, red is 0 and green is 255.
        float t = (float) Math.min(1, dist / 64);
        int r = (int) (255 * Math.min(1f, 2 - 2 * t)), g = (int) (255 * Math.min(1f, 2 * t));
        // Alpha is always full and blue is fixed at 0x30, so the result is never 0 and never reads
        // as filtered out.
        return 0xFF000000 | r << 16 | g << 8 | 0x30;
    }

    /** The colour for an entity, or 0 when its type is filtered out or disabled. */
    public int colorFor(class_1297 e) {
        // The branches run in order and the first match wins, so an entity that fits two branches
        // gets only the earlier one's toggle and colour.
        if (e == mc.field_1724 || e == mc.method_1560()) return 0;
        if (e.method_31481()) return 0;
        // A friend's colour from FriendsModule overrides both the fixed and the distance colour.
        // With Players off, or when method_7325 is true, this returns 0 at once and never reaches
        // the later branches.
        if (e instanceof class_1657 p) return players.on() && !p.method_7325()
                ? (Friends.is(p) ? FriendsModule.espColor() : playerCol(mc.field_1724.method_5739(p))) : 0;
        // This check runs before the passive one, so an entity that is both class_1569 and
        // class_1308 is coloured as hostile or not at all.
        if (e instanceof class_1569
                || e.method_5864().method_5891() == class_1311.field_6302)
            return hostiles.on() ? hostileColor.argb() : 0;
        // class_1531 is kept out of this class_1309 test so that it reaches the Other branch
        // below.
        if (e instanceof class_1308
                || (e instanceof class_1309 && !(e instanceof class_1531)))
            return passives.on() ? passiveColor.argb() : 0;
        if (e instanceof class_1542) return items.on() ? itemColor.argb() : 0;
        if (e instanceof class_1531
                || e instanceof class_1533
                || e instanceof class_8836) // boats, carts etc
            return other.on() ? otherColor.argb() : 0;
        return 0;
    }

    public boolean shader() { return mode.is("Shader") || mode.is("Shader + Box"); }

    public boolean boxes() { return mode.is("Box") || mode.is("Both") || mode.is("Shader + Box"); }

    /**
     * Set by the constructor and read only by the static glowColor; while it is null, glowColor
     * returns 0.
     */
    private static EntityEsp instance;

    /** Glow outline feed: 0x00RRGGBB for a glowing entity, 0 for none. */
    public static int glowColor(class_1297 e) {
        EntityEsp esp = instance;
        // Glow is suppressed when there is no instance, the module is off, Mode is Box, or
        // mc.field_1724 is null.
        if (esp == null || !esp.on() || esp.mode.is("Box") || esp.mc.field_1724 == null) return 0;
        // Entities past Range get no glow.
        if (e.method_5858(esp.mc.field_1724) > esp.range.get() * esp.range.get()) return 0;
        // Dropping the alpha byte leaves 0x00RRGGBB, and an entity that colorFor filtered out
        // still gives 0.
        return esp.colorFor(e) & 0xFFFFFF;
    }

    @Override
    public void onRender3D(R3 r) {
        boolean boxes = boxes();
        // Squaring once lets each entity skip a square root: a Range of 256 becomes 65536, which
        // is compared with method_5858.
        double rangeSq = range.get() * range.get();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e.method_5858(mc.field_1724) > rangeSq) continue;
            int color = colorFor(e);
            if (color == 0) continue;
            class_243 lerp = e.method_30950(r.partial);
            // Shifting the box by the interpolated position minus method_73189 moves it to where
            // the entity is drawn at r.partial, so the box does not lag behind the model between
            // ticks.
            class_238 box = e.method_5829().method_997(lerp.method_1020(e.method_73189()));
            // Outline draws the frame only, Fill the fill only, and Both draws both. The fill
            // multiplier is 1 and depth is passed as true.
            if (boxes) EspStyle.box(r, box, color, !boxMode.is("Fill"), !boxMode.is("Outline"), width.f(), 1, true);
            if (tracers.on()) EspStyle.tracer(r, box.method_1005(), color);
            // Only class_1657 entities get tags, placed 0.5 above method_17682 over the
            // interpolated position. Friends get a star prefix and Presence matches get "[V]".
            if (tags.on() && e instanceof class_1657 p) {
                // Health plus absorption, rounded up.
                String hp = String.valueOf((int) Math.ceil(p.method_6032() + p.method_6067()));
                // Health 17.2 with 4 absorption reads "22hp", while the distance is truncated, so
                // 19.9 shows as "19m".
                r.label(lerp.method_1031(0, p.method_17682() + 0.5, 0),
                        (Friends.is(p) ? "\u2605 " : "")
                        + (Presence.is(p.method_5667()) ? "[V] " : "")
                        + Streamer.name(p.method_5477().getString())
                        + "  " + hp + "hp  " + (int) mc.field_1724.method_5739(p) + "m", color);
            }
        }
    }

    /**
     * Looks the module up through Modules rather than through the static instance field.
     */
    static EntityEsp get() { return Modules.get(EntityEsp.class); }

    @Override
    public int labelClass() { return 0; }

}
