// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A rotation axis: turns an angle into a rotation about it. */
public interface class_7833 {
    class_7833 field_40714 = rad -> new org.joml.Quaternionf().rotationX(rad);
    class_7833 field_40716 = rad -> new org.joml.Quaternionf().rotationY(rad);
    class_7833 field_40718 = rad -> new org.joml.Quaternionf().rotationZ(rad);
    org.joml.Quaternionf rotation(float rad);
    default org.joml.Quaternionf rotationDegrees(float deg) { return rotation((float) Math.toRadians(deg)); }
}
