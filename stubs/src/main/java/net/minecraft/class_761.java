// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_761 {
    public class_276 field_53080;
    /**
     * This and the methods below draw or update nothing here, unlike the game's.
     */
    public void method_22710(class_9922 a0, class_9779 a1, boolean a2, class_4184 a3, class_757 a4, class_765 a5, org.joml.Matrix4f a6, org.joml.Matrix4f a7) {}
    public void method_3254() {}
    public void method_3269(class_4184 a0) {}
    public void method_3279() {}
    public void method_62210(class_4184 a0, class_4597.class_4598 a1, class_4587 a2, boolean a3) {}
}
