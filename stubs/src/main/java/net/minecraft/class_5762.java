// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5762 extends class_1429 {
    public class_5762(class_1299<?> type, class_1937 world) { super(type, world); }
    public class_9849 field_52478;
    public class_9849 field_52479;
    public class_9849 field_52480;
    public class_9849 field_52481;
}
