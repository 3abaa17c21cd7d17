// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Applies play packets on the client. */
public interface class_2602 extends class_2547 {
    void method_11113(class_2703 packet);
}
