/*
 * Turns incoming totem-use entity events into short-lived ghost silhouettes drawn in the world.
 * The packet listener resolves the entity id against the current world and hands it to pop, which
 * filters it and records position, sneak state and start time in a bounded list. Each 3D render
 * pass first drops entries older than Rise time. It then computes an eased height and a fading
 * alpha for each remaining entry and draws six boxes, either as a glass fill with an outline or as
 * wire.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.event.PacketInEvent;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2663;

/**
 * Totem Spirit: when somebody pops a totem, a pale ghost built from boxes rises from where
 * they stood and fades away.
 *
 * <p>It listens for the totem entity event (status 35) and renders the rising, fading
 * silhouette on the Render3D pass. Own pops are optional.
 */
public class TotemSpirit extends dev.vantage.core.Module {

    public final NumberSetting riseTime = add(new NumberSetting("Rise time",
            "Seconds until the spirit is gone", 2.4, 0.5, 6.0, 0.1));
    public final NumberSetting ascent = add(new NumberSetting("Ascent",
            "Blocks it rises", 1.6, 0.2, 4.0, 0.1));
    public final ModeSetting style = add(new ModeSetting("Style",
            "Soft glass body or a wire outline", "Glass", "Glass", "Wire"));
    public final NumberSetting opacity = add(new NumberSetting("Opacity",
            "How solid it starts", 0.65, 0.1, 1.0, 0.05));
    public final BoolSetting own = add(new BoolSetting("Own pops",
            "A spirit for your own totem too", false));
    public final BoolSetting throughWalls = add(new BoolSetting("Through walls",
            "Visible behind blocks", false));

    /** Spirits risen. */
    public static int spirits;
    /** Spirits drawn. */
    public static int drawn;

    private record Spirit(double x, double y, double z, boolean crouch, long t0) {}
    private final List<Spirit> live = new ArrayList<>();

    public TotemSpirit() {
        super("Totem Spirit", "A ghost rises from a player who pops a totem", Category.COSMETIC);
        listen(PacketInEvent.class, e -> {
            if (!(e.packet instanceof class_2663 p)) return;
            // Status 35 is the totem event; the world must exist because the entity lookup is done
            // against it.
            if (p.method_11470() != 35 || mc.field_1687 == null) return;
            pop(p.method_11469(mc.field_1687));
        });
    }

    /** A totem pop happened for {@code e}. */
    public void pop(class_1297 e) {
        if (!(e instanceof class_1309 le) || mc.field_1724 == null) return;
        if (e == mc.field_1724 && !own.on()) return;
        // Squared distance against 96*96 = 9216 avoids a square root.
        if (e.method_5858(mc.field_1724) > 96 * 96) return;     // ignore pops beyond 96 blocks
        // Capped at 12 entries; the oldest is evicted so a new pop always appears.
        if (live.size() >= 12) live.remove(0);
        live.add(new Spirit(e.method_23317(), e.method_23318(), e.method_23321(), le.method_18276(), System.currentTimeMillis()));
        spirits++;
    }

    @Override
    public void onRender3D(R3 r) {
        if (live.isEmpty()) return;
        long now = System.currentTimeMillis();
        double life = riseTime.get().doubleValue() * 1000;
        live.removeIf(sp -> now - sp.t0 > life);
        boolean xray = throughWalls.on();
        boolean glass = style.is("Glass");
        for (Spirit s : live) {
            float t = (float) ((now - s.t0) / life);        // 0 → 1
            // Fade example: at t = 0.5, 0.5^1.2 ≈ 0.435, so with opacity 0.65 the alpha is
            // round(255 * 0.65 * 0.435) ≈ 72.
            float fade = (float) Math.pow(1 - t, 1.2);
            int a = Math.round(255 * opacity.f() * fade);
            // Nearly invisible spirits are skipped and not counted in drawn.
            if (a < 3) continue;
            // At t = 0.5 the factor is 1 - 0.25 = 0.75, so with Ascent 1.6 the feet sit 1.2 blocks
            // up, and the climb slows as t nears 1.
            double y = s.y + ascent.get().doubleValue() * (1 - (1 - t) * (1 - t));   // rise, easing out
            double drop = s.crouch ? 0.2 : 0;
            // player proportions: legs from y, torso to 1.5, head to 2.0, minus sneak
            class_238[] parts = {
                    new class_238(s.x - 0.25, y + 1.5 - drop, s.z - 0.25, s.x + 0.25, y + 2.0 - drop, s.z + 0.25), // head
                    new class_238(s.x - 0.25, y + 0.75, s.z - 0.125, s.x + 0.25, y + 1.5 - drop, s.z + 0.125),        // body
                    new class_238(s.x - 0.5, y + 0.8, s.z - 0.125, s.x - 0.25, y + 1.5 - drop, s.z + 0.125),          // arm L
                    new class_238(s.x + 0.25, y + 0.8, s.z - 0.125, s.x + 0.5, y + 1.5 - drop, s.z + 0.125),          // arm R
                    new class_238(s.x - 0.25, y, s.z - 0.125, s.x, y + 0.75, s.z + 0.125),                            // leg L
                    new class_238(s.x, y, s.z - 0.125, s.x + 0.25, y + 0.75, s.z + 0.125),                            // leg R
            };
            // Alpha is shifted into the top byte of an ARGB int; the fill keeps 55% of it so the
            // body stays see-through, e.g. a = 72 gives 40.
            int fill = (Math.round(a * 0.55f) << 24) | 0xCFE6FF;
            int line = (a << 24) | 0xE8F3FF;
            for (class_238 b : parts) {
                if (glass) {
                    r.fill(b, fill, xray);
                    r.box(b, (Math.round(a * 0.5f) << 24) | 0xE8F3FF, 1f, xray);
                } else r.box(b, line, 1.5f, xray);
            }
            drawn++;
        }
    }
}
