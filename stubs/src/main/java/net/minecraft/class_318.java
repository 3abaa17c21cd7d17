// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.io.File;
import java.util.function.Consumer;

/** Screenshots: the stand-in renders nothing, so it says so. */
public class class_318 {
    public static void method_22690(File dir, String name, class_276 target, int downscale, Consumer<class_2561> done) {
        done.accept(class_2561.method_43470("No screenshot: the stand-in host draws no frames"));
    }
}
