// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** A render target: colour and depth views of its size. */
public class class_276 {
    public int field_1482, field_1481;
    private GpuTextureView color, depth;

    public class_276(int width, int height) { resize(width, height); }

    private void resize(int width, int height) {
        field_1482 = width;
        field_1481 = height;
        color = new GpuTextureView(width, height);
        depth = new GpuTextureView(width, height);
    }

    public GpuTextureView method_71639() { return color; }

    public GpuTextureView method_71640() { return depth; }

    /**
     * Empty here; the game frees the textures.
     */
    public void method_1238() {}

    /**
     * Empty here; the game copies the other's depth.
     */
    public void method_29329(class_276 other) {}
}
