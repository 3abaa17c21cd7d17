// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_758 {
    /**
     * Both give null in this stub, where the game returns computed values.
     */
    public class_9958 method_3211(class_4184 a0, class_758.class_4596 a1, org.joml.Vector4f a2, float a3, boolean a4, float a5) { return null; }
    public org.joml.Vector4f method_62185(class_4184 a0, float a1, class_638 a2, int a3, float a4) { return null; }
    public static class class_4596 {
    }

    public static class class_7286 {
        public boolean method_42593(class_1309 a0, float a1) { return false; }
    }

}
