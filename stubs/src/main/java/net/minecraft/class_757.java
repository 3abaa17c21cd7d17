// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import org.joml.Matrix4f;

/** The game renderer: owns the camera. */
public class class_757 {
    /** The player's block interaction range. */
    private static final double REACH = 4.5;
    private final class_4184 camera = new class_4184();
    private final class_4608 overlay = new class_4608();

    public class_4184 method_19418() { return camera; }

    public class_4608 method_22975() { return overlay; }

    public void method_3172(float delta, boolean sleeping, Matrix4f projection) {}

    /**
     * The frame: before the world and HUD are drawn, the crosshair target is picked and the camera takes the viewer's
     * eyes and rotation.
     */
    public void method_3188(class_9779 delta) {
        class_310 mc = class_310.method_1551();
        class_5498 view = mc.field_1690.method_31044();
        if (mc.field_1687 != null && mc.method_1560() != null) {
            method_3190(delta.method_60637(true));
            camera.method_19321(mc.field_1687, mc.method_1560(), !view.method_31034(), view == class_5498.field_26666, delta.method_60637(true));
        }
    }

    /** The crosshair target: the first block on the viewer's look from its eyes within reach, else a miss. */
    public void method_3190(float delta) {
        class_310 mc = class_310.method_1551();
        class_1297 viewer = mc.method_1560();
        class_243 eyes = viewer.method_33571();
        // Only blocks are hit here; the game also picks entities within reach.
        mc.field_1765 = mc.field_1687.method_17742(new class_3959(eyes, eyes.method_1019(viewer.method_5720().method_1021(REACH)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, viewer));
    }

    /**
     * Fixed at 70 here; the game derives it from the field-of-view option and the viewer's state.
     */
    public float method_3196(class_4184 camera, float delta, boolean changing) { return 70f; }

    public void method_3198(class_4587 matrices, float delta) {}

    public boolean method_35765() { return false; }
}
