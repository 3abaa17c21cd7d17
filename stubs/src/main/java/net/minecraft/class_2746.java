// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.List;

/** A true/false property; false by default. */
public class class_2746 extends class_2769<Boolean> {
    private class_2746(String name) { super(name, List.of(false, true)); }

    public static class_2746 of(String name) { return new class_2746(name); }
}
