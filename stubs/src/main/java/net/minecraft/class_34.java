// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_34 {
    public class_1934 method_247() { return null; }
    public String method_248() { return null; }
    public long method_249() { return 0; }
    public String method_252() { return null; }
    public boolean method_257() { return false; }
    public class_5250 method_258() { return null; }
    public java.nio.file.Path method_27020() { return null; }
    public boolean method_27021() { return false; }
    public class_2561 method_54551() { return null; }
    public boolean method_54552() { return false; }
    public boolean method_54553() { return false; }
    public boolean method_54555() { return false; }
}
