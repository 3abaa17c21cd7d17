// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** Direct connect. */
public class class_420 extends class_437 {
    public class_420(class_437 parent, BooleanConsumer callback, class_642 server) { super(class_2561.method_43471("selectServer.direct")); }
}
