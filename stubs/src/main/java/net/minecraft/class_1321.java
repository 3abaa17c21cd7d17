// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1321 extends class_1429 {
    public class_1321(class_1299<?> type, class_1937 world) { super(type, world); }
    public boolean method_6171(class_1309 a0) { return false; }
    /**
     * Ignored here, so the tamed query below stays false.
     */
    public void method_6173(boolean a0, boolean a1) {}
    public void method_6179(boolean a0) {}
    public boolean method_6181() { return false; }
}
