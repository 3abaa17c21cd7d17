// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The chat box: the lines added to it, newest last. */
public class class_338 {
    private final List<class_2561> lines = new ArrayList<>();

    public void method_1812(class_2561 message) { lines.add(message); }

    public void method_1808(boolean clearHistory) { lines.clear(); }

    public List<class_2561> lines() { return lines; }
}
