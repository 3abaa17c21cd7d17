/*
 * Draws a fading-in options menu through MenuKit and turns its clicks and FOV drags into actions.
 * Each frame, method_25394 lays out the title, the FOV slider, either difficulty or online
 * controls, five rows of paired buttons and Done. Each element fades in on its own delay, measured
 * from the time method_25426 records. A mouse press asks kit.hit for the id under the pointer.
 * "fov" starts a drag that dragTo turns into a CustomFov edit, and any other id goes to act, which
 * constructs the matching screen or sends a packet. The drag field ties press, move and release
 * together.
 */
package dev.vantage.gui;

import dev.vantage.core.Ui;
import dev.vantage.core.Vantage;
import dev.vantage.module.cosmetic.CustomFov;

import net.minecraft.class_11909;
import net.minecraft.class_1267;
import net.minecraft.class_2561;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_404;
import net.minecraft.class_410;
import net.minecraft.class_4189;
import net.minecraft.class_4210;
import net.minecraft.class_4211;
import net.minecraft.class_426;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_440;
import net.minecraft.class_443;
import net.minecraft.class_446;
import net.minecraft.class_458;
import net.minecraft.class_5375;
import net.minecraft.class_6777;
import net.minecraft.class_7944;
import net.minecraft.class_8219;

/**
 * The options screen in Vantage's style: FOV, difficulty, and the vanilla sub-screens one click
 * away, each opening the vanilla screen itself.
 */
public class VantageOptionsScreen extends class_429 implements VantageScreen {
    /**
     * Kept so parent() can hand it back; it is also passed on to super.
     */
    private final class_437 parent;
    private final class_315 options;
    private final MenuKit kit = new MenuKit();
    /**
     * Start time in milliseconds that every fade delay in in() is measured against; it is set when
     * method_25426 runs.
     */
    private long opened;
    /**
     * Non-null only between a press on the FOV slider and the next release, and method_25403 moves
     * the slider only while it is set.
     */
    private String drag; // slider being dragged

    /**
     * Each element's fade lasts 260 ms after its own delay, and LIFT is how many layout units
     * below its resting place it starts.
     */
    private static final long IN_MS = 260;
    private static final float LIFT = 10f;

    public VantageOptionsScreen(class_437 parent, class_315 options) {
        super(parent, options);
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void method_25426() {
        opened = System.currentTimeMillis();
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // No world: the panorama under a dark tint. In a world: the normal background, tinted lighter.
        if (field_22787.field_1687 == null) {
            method_57728(g, delta);
            g.method_25294(0, 0, field_22789, field_22790, 0x66050817);
        } else {
            super.method_25420(g, mx, my, delta);
            g.method_25294(0, 0, field_22789, field_22790, 0x4A07061A);
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        kit.begin(g, mx, my);
        long now = System.currentTimeMillis();
        float x = kit.x0(), y = kit.y0(), W = MenuKit.W(), H = MenuKit.H();
        float cx = x + W / 2f;

        if (field_22787.field_1687 == null) Ui.rect(g, 0, 0, Ui.W(), Ui.H(), MenuKit.tint());

        // Every element is offset by LIFT * (1 - a): 10 units lower at a = 0 and at rest once a
        // reaches 1.
        float a = in(now, 0);
        Ui.alpha = a;
        Ui.serif(g, "Options", cx - Ui.serifWidth("Options", 3.2f, false) / 2f, y + H * 0.12f + LIFT * (1 - a), 0xFFE8ECF4, 3.2f, false);
        a = in(now, 60);
        Ui.alpha = a;
        Ui.center(g, "Minecraft's settings, Vantage's own are under Vantage settings", cx, y + H * 0.12f + 56 + LIFT * (1 - a), 0xFFA3ACBE, 1f, false);

        // The grid is 560 wide, with two columns of half = 275 and a 10-unit gap between them,
        // since 2 * 275 + 10 = 560.
        float gw = 560, gx = cx - gw / 2f, half = gw / 2f - 5;
        float by = y + H * 0.30f;

        // FOV slider; its range widens while a custom FOV is active.
        a = in(now, 110);
        Ui.alpha = a;
        boolean custom = CustomFov.active() != null;
        int fov = CustomFov.shown(field_22787);
        // The slider position maps fov from 30..top onto 0..1. With the normal top of 110, fov 70
        // gives 40 / 80 = 0.5. With a custom FOV the top is 160, so values up to 160 still land
        // inside 0..1.
        int top = custom ? 160 : 110;
        kit.slider(g, "fov", "FOV", custom ? fov + " (Custom)" : fov == 70 ? "Normal" : fov == 110 ? "Quake Pro" : String.valueOf(fov),
                (fov - 30) / (float) (top - 30), gx, by + LIFT * (1 - a), half);
        // Difficulty and its lock only in a singleplayer world; otherwise the online options.
        boolean sp = field_22787.field_1687 != null && field_22787.method_1496();
        if (sp) {
            boolean locked = field_22787.field_1687.method_28104().method_197();
            boolean hardcore = field_22787.field_1687.method_28104().method_152();
            String d = "Difficulty: " + field_22787.field_1687.method_8407().method_5463().getString();
            // When not hardcore, the difficulty button shrinks to half - 44 = 231 and ends at gx +
            // 516. That leaves a 4-unit gap before the 40-wide lock button at gx + 520. The last
            // argument becomes false once the world reports itself locked.
            kit.button(g, "difficulty", d, gx + half + 10, by + LIFT * (1 - a),
                    hardcore ? half : half - 44, false, !locked);
            if (!hardcore) kit.button(g, "lock", locked ? "Locked" : "Lock", gx + gw - 40, by + LIFT * (1 - a), 40, false, !locked);
        } else {
            kit.button(g, "online", "Online\u2026", gx + half + 10, by + LIFT * (1 - a), half, false, true);
        }

        // The sub-screens, paired, each opening the vanilla screen.
        String[][] rows = {
                {"skin", "Skin Customization\u2026", "sounds", "Music & Sounds\u2026"},
                {"video", "Video Settings\u2026", "controls", "Controls\u2026"},
                {"language", "Language\u2026", "chat", "Chat Settings\u2026"},
                {"packs", "Resource Packs\u2026", "accessibility", "Accessibility Settings\u2026"},
                {"telemetry", "Telemetry Data\u2026", "credits", "Credits & Attribution\u2026"},
        };
        // Button rows start 54 below the slider and sit 44 apart, with fades beginning at 150,
        // 190, 230, 270 and 310 ms.
        float ry = by + 54;
        for (int i = 0; i < rows.length; i++) {
            a = in(now, 150 + i * 40);
            Ui.alpha = a;
            float yy = ry + i * 44 + LIFT * (1 - a);
            kit.button(g, rows[i][0], rows[i][1], gx, yy, half, false, true);
            // Only the telemetry button depends on method_47596, and act checks the same call
            // again before constructing its screen.
            kit.button(g, rows[i][2], rows[i][3], gx + half + 10, yy, half, false,
                    !(rows[i][2].equals("telemetry")) || field_22787.method_47596());
        }

        a = in(now, 360);
        Ui.alpha = a;
        // Done sits 20 below the last row, at ry + 5 * 44 + 20 = ry + 240, and fades in last, at
        // 360 ms.
        kit.button(g, "done", "Done", cx - 110, ry + rows.length * 44 + 20 + LIFT * (1 - a), 220, true, true);
        // Resets Ui.alpha to 1 before kit.end, undoing the per-element values set above.
        Ui.alpha = 1;
        kit.end(g);
    }

    /**
     * Clamps (now - opened - delay) / 260 to 0..1 and passes it to Ui.ease. For example, 190 ms
     * after opening with delay 60 the fraction is 130 / 260 = 0.5; before the delay has passed it
     * stays 0.
     */
    private float in(long now, long delay) {
        return Ui.ease(Math.min(1f, Math.max(0f, (now - opened - delay) / (float) IN_MS)));
    }

    @Override
    public void act(String id) {
        // Maps a MenuKit id to its action, passing this as the first argument to each screen
        // constructor that takes one; unknown ids are only logged.
        switch (id) {
            case "skin" -> field_22787.method_1507(new class_440(this, options));
            case "sounds" -> field_22787.method_1507(new class_443(this, options));
            case "video" -> field_22787.method_1507(new class_446(this, field_22787, options));
            case "controls" -> field_22787.method_1507(new class_458(this, options));
            case "language" -> field_22787.method_1507(new class_426(this, options, field_22787.method_1526()));
            case "chat" -> field_22787.method_1507(new class_404(this, options));
            // The pack screen gets a callback instead of this screen; the callback hands the
            // result to options.method_49598 and then passes this screen back to method_1507.
            case "packs" -> field_22787.method_1507(new class_5375(field_22787.method_1520(),
                    repo -> {
                        options.method_49598(repo);
                        field_22787.method_1507(this);
                    },
                    field_22787.method_1479(), class_2561.method_43471("resourcePack.title")));
            case "accessibility" -> field_22787.method_1507(new class_4189(this, options));
            case "telemetry" -> {
                if (field_22787.method_47596()) field_22787.method_1507(new class_7944(this, options));
            }
            case "credits" -> field_22787.method_1507(new class_8219(this));
            case "online" -> field_22787.method_1507(new class_6777(this, options));
            case "difficulty" -> {
                // Asks the server to switch to the next difficulty.
                if (field_22787.field_1687 == null
                        || field_22787.method_1562() == null
                        || field_22787.field_1687.method_28104().method_197()) return;
                // Nothing is sent when there is no world, when method_1562 is null, or when the
                // world reports itself locked. Otherwise the next constant by ordinal is chosen,
                // and the modulo wraps the last one back to index 0.
                class_1267[] all = class_1267.values();
                class_1267 next = all[(field_22787.field_1687.method_8407().ordinal() + 1) % all.length];
                field_22787.method_1562().method_52787(
                        new class_4210(next));
            }
            case "lock" -> {
                if (field_22787.field_1687 == null) return;
                // A class_410 confirmation comes first. Its callback always passes this screen
                // back to method_1507, and it sends class_4211(true) only on yes and only when
                // method_1562 is non-null.
                field_22787.method_1507(new class_410(yes -> {
                    field_22787.method_1507(this);
                    if (yes && field_22787.method_1562() != null)
                        field_22787.method_1562().method_52787(new class_4211(true));
                }, class_2561.method_43471("difficulty.lock.title"),
                        class_2561.method_43469("difficulty.lock.question",
                                new Object[]{field_22787.field_1687.method_28104()
                                        .method_207().method_5463()})));
            }
            case "done" -> method_25419();
            case "fov" -> { } // dragged, never clicked
            default -> Vantage.LOG.info("Options screen: no action {}", id);
        }
    }

    /**
     * Returns the track array kit holds for the FOV slider, the same one dragTo reads.
     */
    public float[] fovTrack() {
        return kit.track("fov");
    }

    public class_437 parent() {
        return parent;
    }

    /**
     * Inverts the slider mapping: the pointer x divided by Ui.scale(), minus t[0], over t[1] gives
     * v, clamped to 0..1. With top 160, v = 0.25 gives 30 + round(32.5) = 63. CustomFov.edit runs
     * only when the result differs from the shown value. Without a track, the move is ignored.
     */
    private void dragTo(double mx) {
        float[] t = kit.track("fov");
        if (t == null) return;
        float v = (float) ((mx / Ui.scale() - t[0]) / t[1]);
        int top = CustomFov.active() != null ? 160 : 110;
        int fov = 30 + Math.round(Math.max(0, Math.min(1, v)) * (top - 30));
        if (fov != CustomFov.shown(field_22787)) CustomFov.edit(field_22787, fov);
    }

    @Override
    public boolean method_25402(class_11909 e, boolean dbl) {
        // Returns false when kit.hit finds no id under the pointer.
        String id = kit.hit(e.comp_4798(), e.comp_4799());
        if (id == null) return false;
        // The slider is dragged rather than clicked, so a press sets drag and jumps the value to
        // the pointer without calling act.
        if (id.equals("fov")) {
            drag = id;
            dragTo(e.comp_4798());
            return true;
        }
        act(id);
        return true;
    }

    @Override
    public boolean method_25403(class_11909 e, double dx, double dy) {
        if (drag == null) return false;
        dragTo(e.comp_4798());
        return true;
    }

    @Override
    public boolean method_25406(class_11909 e) {
        // Release always clears the drag and returns true, even when no drag was active.
        drag = null;
        return true;
    }
}
