// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import org.joml.Matrix4f;

/** The game renderer: owns the camera. */
public class class_757 {
    private final class_4184 camera = new class_4184();
    private final class_4608 overlay = new class_4608();

    public class_4184 method_19418() { return camera; }

    public class_4608 method_22975() { return overlay; }

    public void method_3172(float delta, boolean sleeping, Matrix4f projection) {}

    public void method_3188(class_9779 delta) {}

    public void method_3190(float delta) {}

    public float method_3196(class_4184 camera, float delta, boolean changing) { return 70f; }

    public void method_3198(class_4587 matrices, float delta) {}

    public boolean method_35765() { return false; }
}
