// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.function.Supplier;

/** A ring of buffers: one slice current, moved on each frame. */
public class class_11285 {
    private final GpuBuffer[] ring = new GpuBuffer[3];
    private int at;

    public class_11285(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < ring.length; i++) ring[i] = new GpuBuffer(size);
    }

    public GpuBuffer method_71119() { return ring[at]; }

    public void method_71121() { at = (at + 1) % ring.length; }
}
