// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The toast manager: the client's one, which shows the toasts it is given; the stand-in is given none. */
public class class_374 {
    /** Clears every toast shown or queued: on the stand-in there are none. */
    public void method_2000() {}
}
