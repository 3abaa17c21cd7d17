// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A resource found on the class path. */
public class class_3298 {
    private final URL url;

    class_3298(URL url) { this.url = url; }

    public InputStream method_14482() throws IOException { return url.openStream(); }
}
