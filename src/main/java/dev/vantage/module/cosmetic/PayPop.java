package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Theme;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Colors;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Pay Pop: when somebody pays you or you receive shards, the amount pops up as a small
 * rising toast by the crosshair.
 *
 * <ul>
 *   <li>It parses two idioms from incoming lines: {@code "X paid you $<n><suffix>"} and
 *       {@code "You received <n>[k|m|b] shards"}.</li>
 *   <li>Pops stack and slide in, capped so they can't fill the screen; identical pops in
 *       quick succession merge.</li>
 *   <li>It is a HUD panel (default position by the crosshair, movable anywhere).</li>
 * </ul>
 */
public class PayPop extends dev.vantage.core.Module {

    /**
     * Scales every pop dimension, both in the panel size and in drawPops.
     */
    public final NumberSetting size = add(new NumberSetting("Size", "Text size", 1.7, 0.8, 3.5, 0.1));
    public final NumberSetting duration = add(new NumberSetting("Duration", "Seconds a pop stays", 2.2, 0.8, 5.0, 0.1));
    public final BoolSetting money = add(new BoolSetting("Money", "Show payments (\"paid you $ 330M\")", true));
    public final BoolSetting shards = add(new BoolSetting("Shards", "Show shard rewards (\"You received 250 shards\")", true));

    /** Counters of pops shown and drawn. */
    public static int shown, drawn;

    /**
     * At most four pops are live at once; a fifth removes the oldest, so the panel never grows
     * past four rows.
     */
    private static final int MAX = 4;
    /**
     * Needs "paid you", "$", an amount that starts with a digit and may have commas and decimals,
     * and an optional k/m/b/t suffix. A letter or digit may not follow, so "$5mil" does not match
     * at all.
     */
    private static final Pattern PAID = Pattern.compile(
            "(?i)\\bpaid you\\s*\\$\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([kmbt])?(?![a-z0-9])");
    /**
     * Up to four non-word characters may sit between "received" and the number. There is no t
     * suffix here.
     */
    private static final Pattern SHARDS = Pattern.compile(
            "(?i)\\byou (?:have )?received\\W{0,4}([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([kmb])?\\s*shards?\\b");

    private record Pop(String text, boolean shard, long t0) {}

    private final List<Pop> live = new ArrayList<>();
    private String lastText = "";
    private long lastAt;
    private static final float LIFT = 14.0F;

    public PayPop() {
        super("Pay Pop", "The amount pops up by the crosshair when someone pays you or you get shards", Category.COSMETIC);
        beta();
        hudPanel("paypop", "Pay Pop", "Top Left").overScreens().when(() -> !live.isEmpty())
                .size(dims -> {
                    float s = size.f();
                    float wide = 0;
                    for (Pop p : live) wide = Math.max(wide, Ui.width(p.text, s * 1.1f, true) + 30 * s);
                    dims[0] = wide;
                    // Rows are 28*s apart and each is 24*s tall, with 14*s of rise room. For s =
                    // 1.7 and three pops: 95.2 + 40.8 + 23.8 + 8 = 167.8.
                    dims[1] = (live.size() - 1) * 28 * s + 24 * s + 14 * s + 8;
                }).draw(this::drawPops).element().plain()
                // Just beside the crosshair (screen centre), not the corner default.
                .defaultAt((w, h, screenW, screenH, pos) -> {
                    // The panel's right edge sits 18 px left of screen centre, so the pops stay
                    // clear of the crosshair.
                    pos[0] = screenW / 2f - 18 - w;
                    pos[1] = screenH / 2f + 34 - 14 * size.f();
                });
    }

    @Override protected void onDisable() { live.clear(); }
    @Override public void onLeaveWorld() { forgetWorld(); }
    @Override public void onDimensionChange() { forgetWorld(); }
    private void forgetWorld() { live.clear(); }

    /* ---------- payment detection ---------- */

    /**
     * Parses an incoming chat or action-bar line. Returns the pop text when the line is a
     * payment or shard reward, otherwise null.
     */
    public String onMessage(String text, boolean overlay) {
        if (text == null) return null;
        String t = class_124.method_539(text);   // strip formatting codes
        if (t == null) return null;
        // Java's \s does not match U+00A0, so non-breaking spaces are turned into plain spaces
        // before matching.
        t = t.replace('\u00A0', ' ');
        Matcher m = money.on() ? PAID.matcher(t) : null;
        boolean shard = false;
        // Money is tried first, and shards only when that fails or is off. A line that matches
        // both gives a money pop.
        if (m == null || !m.find()) {
            m = shards.on() ? SHARDS.matcher(t) : null;
            if (m == null || !m.find()) return null;
            shard = true;
        }
        String before = t.substring(0, m.start()).trim().replaceFirst("^[^A-Za-z0-9]+", "");
        // The text before the match has its leading symbols stripped. A ':', '»' or '>' left in it
        // marks a line typed by a player, which is ignored.
        if (before.contains(":") || before.contains("»") || before.contains(">")) return null; // someone said it
        // The suffix is upper-cased, so "paid you $330m" becomes "+$330M".
        String amount = m.group(1) + (m.group(2) == null ? "" : m.group(2).toUpperCase(Locale.ROOT));
        String pop = shard ? "+" + amount + " shards" : "+$" + amount;
        long now = System.currentTimeMillis();
        // the same pop twice within 1.5 s counts once
        if (pop.equals(lastText) && now - lastAt < 1500) return pop;
        lastText = pop;
        lastAt = now;
        if (live.size() >= MAX) live.remove(0);
        live.add(new Pop(pop, shard, now));
        shown++;
        return pop;
    }

    /* ---------- animation ---------- */

    public static float slideIn(float t) { return Cos.calm() ? 1F : Cos.out(Math.min(1F, t / 0.12F)); }

    @Override
    public void onRender2D(class_332 graphics, class_9779 tickDelta) {
        long now = System.currentTimeMillis();
        double life = duration.get().doubleValue() * 1000.0;
        // Expired pops are pruned every frame. The panel hides itself once the list is empty.
        live.removeIf(p -> now - p.t0 > life);
    }

    /** HUD draw: newest pop on top, older ones below it, each rising as it ages. */
    private void drawPops(class_332 graphics, float bx, float by, float bw, float bh) {
        long now = System.currentTimeMillis();
        double life = duration.get().doubleValue() * 1000.0;
        float s = size.f();
        int accent = Theme.accent();
        for (int i = live.size() - 1; i >= 0; i--) {
            Pop p = live.get(i);
            int slot = live.size() - 1 - i;              // 0 = newest
            float t = (float) ((now - p.t0) / life);     // 0..1
            float enter = slideIn(t);
            // Alpha is full for the first 70% of the life, then falls linearly to zero; at t =
            // 0.85 it is 0.5.
            float alpha = t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f;
            // Slots stack downward 28*s apart. Each pop rises up to 14*s over its life and sits 8
            // px lower while sliding in.
            float y = by + 14 * s + slot * 28 * s - 14 * Cos.out(t) * s + (1f - enter) * 8f;
            float fs = s * 1.1f;
            float tw = Ui.width(p.text, fs, true);
            float w = tw + 30 * s;
            float h = 24 * s;
            float x = bx + (bw - w) / 2f;
            Ui.rr(graphics, x, y, w, h, 7 * s, Colors.fade(Ui.GLASS, alpha), Colors.fade(accent, alpha * 0.55f));
            Ui.rr(graphics, x + 5 * s, y + 5 * s, 3 * s, h - 10 * s, 1.5f * s, Colors.fade(accent, alpha), 0);
            // Shard pops are drawn gold and money pops green, both fading with alpha.
            Ui.text(graphics, p.text, x + 18 * s, y + h / 2f - 4.6f * fs,
                    Colors.fade(p.shard ? 0xFFF2C75C : 0xFFB1D069, alpha), fs, true);
            drawn++;
        }
    }
}
