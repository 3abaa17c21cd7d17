package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Swing Animation: reshapes the motion of your own arm swing.
 *
 * <ul>
 *   <li><b>Slash</b> - an overhand cut. The default.</li>
 *   <li><b>Chop</b> - vertical blade drop.</li>
 *   <li><b>Hook</b> - side roundhouse with a wrist flick.</li>
 *   <li><b>Spin</b> - one eased full rotation of the wrist.</li>
 *   <li><b>Double tap</b> - two quick chops.</li>
 *   <li><b>Push</b> - a straight forward thrust.</li>
 * </ul>
 *
 * <p><b>Tempo</b> scales the swing speed by shortening or lengthening the swing animation.
 * Intensity scales how far the arm travels. Optionally also affects the off hand.
 */
public class SwingAnimation extends dev.vantage.core.Module {

    public final ModeSetting style = add(new ModeSetting("Style", "The motion of the swing",
            "Slash", "Slash", "Chop", "Hook", "Spin", "Double tap", "Push"));
    public final NumberSetting tempo = add(new NumberSetting("Tempo",
            "Above 1 the swing plays faster, below 1 slower", 1.0, 0.5, 3.0, 0.1));
    public final NumberSetting intensity = add(new NumberSetting("Intensity",
            "How far the arm travels", 1.0, 0.3, 2.0, 0.1));
    public final BoolSetting offhand = add(new BoolSetting("Off hand too",
            "The off hand swings the same way", true));
    public final BoolSetting combatOnly = add(new BoolSetting("Combat only",
            "Only after a hit in the last 3 s or with a player or hostile under the crosshair; otherwise vanilla", false));

    /** Swings reshaped. */
    public static int applied;

    /**
     * Holds the style name for the swing in progress. It is null until the first swing.
     */
    private String latched;
    private boolean swingingLast;

    public SwingAnimation() {
        super("Swing Animation", "Your own arm swing: slash, chop, hook, spin, double tap or push", Category.COSMETIC);
    }

    public static SwingAnimation active() {
        SwingAnimation s = Modules.get(SwingAnimation.class);
        return s != null && s.on() ? s : null;
    }

    /** Whether the swing of this arm should be reshaped. */
    public boolean applies(class_1306 arm) {
        if (mc.field_1724 == null) return false;
        // With the off hand disabled, only the player's main arm is reshaped.
        if (!offhand.on() && arm != mc.field_1724.method_6068()) return false;
        return !combatOnly.on() || combat();
    }

    /** A hit within the last 60 ticks, or a player or hostile under the crosshair. */
    private boolean combat() {
        // A zero value counts as no recent hit. 60 ticks is the 3 s named in the Combat only text.
        if (mc.field_1724.method_6083() > 0 && mc.field_1724.field_6012 - mc.field_1724.method_6083() < 60) return true;
        class_1297 e = mc.field_1692;
        return e instanceof class_1657
                || e instanceof class_1569;
    }

    /** The swing length the renderer should use (vanilla unless tempo is not 1). */
    public int ticks(int vanilla) {
        // Vanilla 6 gives 4 ticks at tempo 1.5 and 12 at tempo 0.5. The result is clamped to at
        // least 1 so the length is never zero.
        return Math.max(1, Math.round(vanilla / tempo.f()));
    }

    /**
     * Reshape the swing pose for a swing {@code progress} of 0..1; {@code side} is the arm's
     * direction sign. The style latches when a swing begins so motions never change mid-flight.
     */
    public void swing(float progress, class_4587 pose, int side, class_1306 arm) {
        // The style is re-read only near the start of a swing or on the first call, so changing
        // Style mid-swing shows on the next swing.
        if (progress < 0.05f || latched == null) latched = style.get();
        float strength = intensity.f();
        // The overhand cut's sway (shared with the default style).
        float arc = class_3532.method_15374(class_3532.method_15355(progress) * 3.1415927F);
        // lift = sin(p*π) peaks at p = 0.5.
        float lift = class_3532.method_15374(progress * 3.1415927F);        // rises and settles
        switch (latched) {
            case "Chop" -> {                            // vertical drop
                pose.method_46416(0.0F, 0.15F * arc * strength, -0.25F * lift * strength);
                // Turning 45° and then back by -45° around the same axis makes the middle rotation
                // act in a tilted frame. Keep the three in order.
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * 45));
                pose.method_22907(class_7833.field_40714.rotationDegrees(arc * -100f * strength));
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * -45));
            }
            case "Hook" -> {                            // roundhouse with a wrist flick
                pose.method_46416(side * -0.5F * arc * strength, 0.05F * lift, -0.15F * lift * strength);
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * 45));
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * arc * -70f * strength));
                pose.method_22907(class_7833.field_40718.rotationDegrees(side * arc * -30f * strength));
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * -45));
            }
            case "Spin" -> {                            // one full wrist rotation, eased
                // This is a smoothstep from 0 to 1 that is flat at both ends.
                float eased = progress * progress * (3 - 2 * progress);
                pose.method_46416(side * -0.2F * lift * strength, 0.1F * lift * strength, -0.2F * lift * strength);
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * 45));
                // Strength is capped at 1.5, so the wrist turns at most 540°. At strength 1 it
                // makes exactly one turn and ends where it began.
                pose.method_22907(class_7833.field_40718.rotationDegrees(side * eased * -360f * Math.min(strength, 1.5f)));
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * -45));
            }
            case "Double tap" -> {                      // two quick chops
                // Taking progress*2 mod 1 gives two half-sine pulses, peaking at 0.25 and 0.75 and
                // touching zero at 0.5.
                float pulse = class_3532.method_15374(progress * 2.0F % 1.0F * 3.1415927F);
                pose.method_46416(0.0F, -0.05F * pulse * strength, -0.35F * pulse * strength);
                pose.method_22907(class_7833.field_40714.rotationDegrees(pulse * -25f * strength));
            }
            case "Push" -> {                            // straight forward jab
                pose.method_46416(0.0F, -0.1F * arc * strength, -0.45F * arc * strength);
                pose.method_22907(class_7833.field_40714.rotationDegrees(arc * -20f * strength));
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * arc * 10f * strength));
            }
            default -> {                                // Slash - overhand cut
                // The default style travels 15% further than the intensity alone would give.
                float scaled = 1.15F * strength;
                float sweep = class_3532.method_15355(progress);
                // sin(sweep*2π) is a full up-and-down wave over the swing.
                pose.method_46416(side * -0.4F * arc * scaled,
                        0.2F * class_3532.method_15374(sweep * 6.2831855F) * scaled,
                        -0.2F * lift * scaled);
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * (45.0F
                        + class_3532.method_15374(progress * progress * 3.1415927F) * -20.0F * scaled)));
                pose.method_22907(class_7833.field_40718.rotationDegrees(side * arc * -20.0F * scaled));
                pose.method_22907(class_7833.field_40714.rotationDegrees(arc * -80.0F * scaled));
                pose.method_22907(class_7833.field_40716.rotationDegrees(side * -45));
            }
        }
        // This counts calls, not distinct swings.
        applied++;
    }
}
