// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_7522 {
    public boolean method_19526(java.util.function.Predicate a0) { return false; }
    public void method_21732(class_2841.class_4464 a0) {}
}
