// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5568 {
    /**
     * Null or zero here, not the entity's own values.
     */
    public class_2338 method_24515() { return null; }
    public int method_5628() { return 0; }
    public java.util.UUID method_5667() { return null; }
    public class_238 method_5829() { return null; }
}
