// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A world view for rendering. */
public interface class_1920 extends class_1922 {
    class_3568 method_22336();

    int method_8314(class_1944 type, class_2338 pos);
}
