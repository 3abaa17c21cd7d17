// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1924 {
    /**
     * All four return null here; the game's lists are never null.
     */
    public java.util.List method_18456() { return null; }
    public java.util.List method_18467(Class a0, class_238 a1) { return null; }
    public class_1657 method_18470(java.util.UUID a0) { return null; }
    public java.util.List method_8335(class_1297 a0, class_238 a1) { return null; }
}
