// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public interface class_7833 {
    class_7833 field_40714 = null;
    class_7833 field_40716 = null;
    class_7833 field_40718 = null;
    default org.joml.Quaternionf rotation(Object a0) { return null; }
    default org.joml.Quaternionf rotationDegrees(float a0) { return null; }
}
