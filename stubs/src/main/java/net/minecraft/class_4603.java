// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4603 {
    public void method_23068(class_1058 a0, class_4587 a1) {}
    public void method_23069(class_310 a0, class_4587 a1) {}
    public void method_23070(class_310 a0, class_4587 a1) {}
}
