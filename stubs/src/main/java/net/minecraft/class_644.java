// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.net.UnknownHostException;

/** Pings server entries; the stand-in reaches no servers. */
public class class_644 {
    public void method_3003(class_642 entry, Runnable saver, Runnable done, class_12239 transport) throws UnknownHostException {
        throw new UnknownHostException(entry.field_3761);
    }

    public void method_3000() {}

    public void method_3004() {}
}
