// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_846 {
    public static class class_851 {
        public void method_76548(long a0) {}
    }

}
