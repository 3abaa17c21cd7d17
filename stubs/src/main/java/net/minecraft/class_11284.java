// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class class_11284 {
    public GpuBufferSlice method_71106(Matrix4f modelView, Vector4f colour, Vector3f offset, Matrix4f texture) {
        return new GpuBufferSlice(new GpuBuffer(160), 0, 160);
    }
}
