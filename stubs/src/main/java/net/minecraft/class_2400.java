// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A particle type that needs no parameters. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    @Override
    public class_2396<?> method_10295() { return this; }
}
