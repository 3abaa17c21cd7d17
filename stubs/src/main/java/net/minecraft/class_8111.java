// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8111 {
    /**
     * Left null here; the game's hold fixed damage type keys.
     */
    public static class_5321 field_42353;
    public static class_5321 field_42355;
    public static class_5321 field_42358;
}
