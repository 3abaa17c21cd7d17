// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2926 {
    public static class class_2927 {
        public int comp_1279() { return 0; }
        public int comp_1280() { return 0; }
    }

}
