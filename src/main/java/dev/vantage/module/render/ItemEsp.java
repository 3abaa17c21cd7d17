package dev.vantage.module.render;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.vantage.core.Category;
import dev.vantage.core.Config;
import dev.vantage.core.Vantage;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.Fmt;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.NumberSetting;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Boxes the item entities lying in the world and writes the name and value in world
 * over each one.
 *
 * The value has three sources, best first. A worth line on the tooltip is the server
 * stating the price of that stack. A per-unit price learned from an earlier tooltip of
 * the same item. A bundled table of /sell values for stock items, which is a guess we
 * show with a ~. Where none of those knows, the label shows $?.
 */
public class ItemEsp extends dev.vantage.core.Module {

    private static final Pattern WORTH = Pattern.compile(
        "(?i)worth\\D{0,4}([\\d][\\d,]*(?:\\.\\d+)?)\\s*([KMBT])?\\b");

    /** Ticks between passes that learn prices from the stacks in view. */
    private static final int LEARN_TICKS = 40;
    /** Most labels drawn in one frame. */
    private static final int MAX_LABELS = 48;
    private static final float LABEL_SCALE = 0.6f;
    /** Labels of items closer than this many blocks stack in one column. */
    private static final double LABEL_GAP = 6.0;
    /** How far each extra line of a column is lifted, in blocks. */
    private static final double LABEL_STEP = 0.32;

    public final NumberSetting range = add(new NumberSetting("Range", "Max distance", 64, 8, 256, 8));
    public final BoolSetting box = add(new BoolSetting("Box", "Outline each dropped item", true));
    public final BoolSetting names = add(new BoolSetting("Name", "Item name and stack size", true));
    public final BoolSetting value = add(new BoolSetting("Sell value",
        "What /sell pays for the stack. ~ means an estimate", true));
    public final NumberSetting minValue = add(new NumberSetting("Min value",
        "Hide stacks worth less than this. Items with no known value stay",
        0, 0, 100000, 100));
    public final ColorSetting color = add(new ColorSetting("Color", "Box and label colour", 0xFF62D6B0));

    /** Stock sell values shipped with the client, per unit, keyed by item id. */
    private final Map<String, Double> table = new HashMap<>();
    /** Values read off the tooltips of stacks seen, per unit, keyed by item id. */
    private final Map<String, Double> learned = new HashMap<>();

    private List<class_1542> items = List.of();
    private int timer;
    private boolean dirty;   // learned prices changed since the last save

    public ItemEsp() {
        super("Item ESP", "Highlights dropped items with their name and /sell value", Category.RENDER);
        try (var in = ItemEsp.class.getResourceAsStream("/assets/vantage/worth.json")) {
            if (in != null) table.putAll(read(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (Exception e) { Vantage.LOG.warn("worth table: {}", e.toString()); }
        store.load();
    }

    private final JsonStore store = new JsonStore("learned prices", ItemEsp::file, 1,
        () -> {
            var o = new JsonObject();
            for (var e : learned.entrySet()) o.addProperty(e.getKey(), e.getValue());
            return o;
        },
        (root, v) -> {
            Map<String, Double> m = new HashMap<>();
            for (var e : root.getAsJsonObject().entrySet())
                m.put(e.getKey(), e.getValue().getAsDouble());
            learned.putAll(m);
        }).pretty();

    private static Map<String, Double> read(Reader r) {
        Map<String, Double> m = new Gson().fromJson(r,
            new TypeToken<Map<String, Double>>() {}.getType());
        return m == null ? Map.of() : m;
    }

    private static Path file() { return Config.dir().resolve("worth.json"); }

    @Override
    public String info() { return items.isEmpty() ? null : String.valueOf(items.size()); }

    /* --------------------------------------------------------------- value */

    /** The worth a stack's lore states, with a K/M/B/T suffix applied, or -1 if it says nothing. */
    public static double tooltipWorth(class_1799 s) {
        class_9290 lore = s.method_58694(class_9334.field_49632);
        if (lore == null) return -1;
        for (class_2561 line : lore.comp_2400()) {
            var m = WORTH.matcher(line.getString());
            if (!m.find()) continue;
            double n = Double.parseDouble(m.group(1).replace(",", ""));
            String suf = m.group(2) == null ? "" : m.group(2).toUpperCase();
            double mul = switch (suf) {
                case "K" -> 1e3;  case "M" -> 1e6;
                case "B" -> 1e9;  case "T" -> 1e12;
                default -> 1.0;
            };
            return n * mul;
        }
        return -1;
    }

    private static String id(class_1799 s) {
        return class_7923.field_41178.method_10221(s.method_7909()).toString();
    }

    /**
     * Remember the per-unit worth a stack's tooltip states, keyed by its item id.
     *
     * Enchanted stacks and stacks carrying either of the two excluded components are
     * priced as that one stack rather than as the item, so they are left alone.
     */
    private void learn(class_1799 s) {
        if (s.method_7960() || s.method_7942() || s.method_57826(class_9334.field_49622)
            || s.method_57826(class_9334.field_49643)) return;
        double whole = tooltipWorth(s);
        if (whole <= 0) return;
        Double old = learned.put(id(s), whole / s.method_7947());
        if (old == null || Math.abs(old - whole / s.method_7947()) > 1e-6) dirty = true;
    }

    /** The value shown for a stack; not exact when it comes from the bundled table. */
    public record Value(double amount, boolean exact) {}

    public Value valueOf(class_1799 s) {
        double whole = tooltipWorth(s);
        if (whole > 0) return new Value(whole, true);
        // Per-unit price learned from an earlier tooltip of the same item.
        Double unit = learned.get(id(s));
        if (unit != null) return new Value(unit * s.method_7947(), true);
        unit = table.get(id(s));
        return unit == null ? null : new Value(unit * s.method_7947(), false);
    }

    /** The line drawn over an item. Empty when there is neither a name nor a value to show. */
    public String text(class_1799 s) {
        List<String> parts = new ArrayList<>();
        if (names.on()) parts.add(s.method_7964().getString()
            + (s.method_7947() > 1 ? " x" + s.method_7947() : ""));
        if (value.on()) {
            Value v = valueOf(s);
            parts.add(v == null ? "$?" : (v.exact() ? "" : "~") + Fmt.moneyShort(v.amount()));
        }
        return String.join("  ", parts);
    }

    /* --------------------------------------------------------------- scan */

    @Override
    public void onTick() {
        class_243 me = mc.field_1724.method_73189();
        double r = range.get().doubleValue() * range.get().doubleValue();
        List<class_1542> out = new ArrayList<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1542 item)) continue;
            if (e.method_5707(me) > r) continue;
            // Drop the ones worth less than the floor, learned or guessed. One we know
            // nothing about is never hidden.
            Value v = valueOf(item.method_6983());
            if (v != null && v.amount() < minValue.get().doubleValue()) continue;
            out.add(item);
        }
        out.sort(Comparator.comparingDouble(it -> it.method_5707(me)));
        items = out;

        if (++timer < LEARN_TICKS) return;
        timer = 0;
        for (var slot : mc.field_1724.field_7512.field_7761) learn(slot.method_7677());
        for (class_1542 e : out) learn(e.method_6983());
        if (!dirty) return;
        dirty = false;
        store.markDirty();
    }

    /** Drop the tracked item entities of the world being left. */
    @Override public void onLeaveWorld()      { forgetWorld(); }
    @Override public void onDimensionChange() { forgetWorld(); }

    private void forgetWorld() { items = List.of(); }

    @Override
    public void onRender3D(R3 r) {
        int c = color.argb();
        int labels = 0;
        // Items stacked on one block would all print at the same point, so each label is
        // lifted past the ones already placed near it, or only the frontmost name reads.
        List<class_243> placed = new ArrayList<>();
        for (class_1542 e : items) {
            if (e.method_31481()) continue;
            class_243 p = e.method_30950(r.partial);
            if (box.on()) EspStyle.box(r, new class_238(
                p.field_1352 - 0.2, p.field_1351, p.field_1350 - 0.2,
                p.field_1352 + 0.2, p.field_1351 + 0.4, p.field_1350 + 0.2), c | 0xFF000000, true);
            if (!names.on() && !value.on()) continue;
            if (labels++ >= MAX_LABELS) continue;
            int under = 0;
            for (class_243 q : placed) if (q.method_1025(p) < LABEL_GAP * LABEL_GAP) under++;
            placed.add(p);
            r.label(p.method_1031(0, 0.55 + under * LABEL_STEP, 0), text(e.method_6983()), c | 0xFF000000);
        }
    }
}
