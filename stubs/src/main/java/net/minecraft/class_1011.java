// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1011 {
    public class_1011(int a0, int a1, boolean a2) {}
    protected class_1011() {}
    public int method_4307() { return 0; }
    public static class_1011 method_4309(java.io.InputStream a0) { return null; }
    public int method_4323() { return 0; }
    public static class_1011 method_49277(byte[] a0) { return null; }
    public int method_61940(int a0, int a1) { return 0; }
    public void method_61941(int a0, int a1, int a2) {}
}
