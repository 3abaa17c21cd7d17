// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Player reports; the stand-in keeps no report drafts. */
public class class_7574 {
    /** With no unsent report draft to ask about, goes straight on. */
    public void method_46552(class_310 client, class_437 parent, Runnable then, boolean quitting) { then.run(); }
}
