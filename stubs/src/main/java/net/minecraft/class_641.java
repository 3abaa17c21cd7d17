// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_641 {
    public class_641(class_310 a0) {}
    protected class_641() {}
    public void method_2981() {}
    public class_642 method_2982(int a0) { return null; }
    public void method_2983(class_642 a0) {}
    public int method_2984() { return 0; }
    public void method_2987() {}
    public void method_2988(class_642 a0, boolean a1) {}
    public class_642 method_44295(String a0) { return null; }
}
