// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.function.Supplier;

/** A texture backed by an image in memory. */
public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) { this.image = image; }

    public class_1011 method_4525() { return image; }

    public void method_4524() {}
}
