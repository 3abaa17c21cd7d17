// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public interface class_3562 {
    class_2804 method_15544(class_4076 section);
}
