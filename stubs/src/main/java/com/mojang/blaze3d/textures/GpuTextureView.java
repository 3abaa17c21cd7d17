// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final int width, height;

    public GpuTextureView(int width, int height) { this.width = width; this.height = height; }

    public int getWidth(int mip) { return width >> mip; }

    public int getHeight(int mip) { return height >> mip; }
}
