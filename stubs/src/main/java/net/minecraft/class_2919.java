// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2919 implements class_5819 {
    private final java.util.Random r = new java.util.Random();
    public int method_43048(int bound) { return r.nextInt(bound); }
    public float method_43057() { return r.nextFloat(); }
    public double method_43058() { return r.nextDouble(); }
    public class_2919(class_6677 a0) {}
    protected class_2919() {}
    public long method_12661(long a0, int a1, int a2) { return 0; }
    public void method_12664(long a0, int a1, int a2) {}
}
