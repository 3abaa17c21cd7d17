// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Collection;

/** Receives the debug screen lines. */
public interface class_11630 {
    void method_72743(class_2960 entry, String group);

    void method_72744(class_2960 entry, Collection<String> lines);

    void method_72745(String line);

    void method_72747(String line);
}
