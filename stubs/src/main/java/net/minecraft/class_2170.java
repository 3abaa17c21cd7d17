// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;

/** The server's command manager. */
public abstract class class_2170 {
    public abstract void method_44252(class_2168 source, String command);

    public abstract CommandDispatcher<class_2168> method_9235();
}
