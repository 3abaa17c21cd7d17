// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The camera: position and rotation. */
public class class_4184 {
    public boolean field_18719;
    public float field_18721, field_18722;
    private class_243 pos = class_243.field_1353;
    private float yaw, pitch;
    private final Quaternionf rotation = new Quaternionf();

    public class_243 method_71156() { return pos; }

    public void method_19327(double x, double y, double z) { pos = new class_243(x, y, z); }

    public void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        // yaw 0 looks south (+z), positive pitch looks down
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), (float) Math.toRadians(-pitch), 0);
    }

    public float yaw() { return yaw; }

    public float pitch() { return pitch; }

    public Quaternionf method_23767() { return rotation; }

    public Vector3f method_19335() { return new Vector3f(0, 0, -1).rotate(rotation); }

    public Vector3f method_19336() { return new Vector3f(0, 1, 0).rotate(rotation); }

    public Vector3f method_35689() { return new Vector3f(-1, 0, 0).rotate(rotation); }

    public float method_19318(float d) { return d; }

    /**
     * Ignores world, inverse and delta; unlike the game's camera, it neither interpolates by delta
     * nor pulls back from the focus in third person.
     */
    public void method_19321(class_1922 world, class_1297 focus, boolean thirdPerson, boolean inverse, float delta) {
        field_18719 = thirdPerson;
        method_19327(focus.method_23317(), focus.method_23320(), focus.method_23321());
        method_19325(focus.method_36454(), focus.method_36455());
    }

    public class_5636 method_19334() { return class_5636.field_27888; }

    public Attributes method_75756() { return new Attributes(); }

    public static class Attributes {
        public <T> T method_75689(class_12206<T> attribute, float delta) { return attribute.fallback(); }
    }
}
