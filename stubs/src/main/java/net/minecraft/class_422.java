// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** Adds or edits a server entry. */
public class class_422 extends class_437 {
    public class_422(class_437 parent, class_2561 title, BooleanConsumer callback, class_642 server) { super(title); }
}
