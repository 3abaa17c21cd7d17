// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_364 {
    public boolean method_25400(char a0, int a1) { return false; }
    public boolean method_25401(double a0, double a1, double a2, double a3) { return false; }
    public boolean method_25402(double a0, double a1, int a2) { return false; }
    public boolean method_25403(double a0, double a1, int a2, double a3, double a4) { return false; }
    public boolean method_25404(int a0, int a1, int a2) { return false; }
    public boolean method_25406(double a0, double a1, int a2) { return false; }
}
