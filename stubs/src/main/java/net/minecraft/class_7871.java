// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_7871 {
    /**
     * All three give null in this stub; the game returns an Optional or an entry, never null.
     */
    public java.util.Optional method_46733(class_6862 a0) { return null; }
    public java.util.Optional method_46746(class_5321 a0) { return null; }
    public class_6880.class_6883 method_46747(class_5321 a0) { return null; }
}
