// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Takes vertices; the stand-in drops them. */
public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) { return method_22912(x, y, z); }

    /**
     * These defaults discard their values; the game writes them into the vertex.
     */
    default class_4588 method_39415(int argb) { return this; }

    default class_4588 method_22915(float r, float g, float b, float a) { return this; }

    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) { return this; }

    default class_4588 method_75298(float width) { return this; }
}
