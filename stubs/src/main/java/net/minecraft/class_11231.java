// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** The textures and sampler a draw binds. */
public record class_11231(GpuTextureView texture, class_12137 sampler) {
    public static class_11231 method_70902(GpuTextureView texture, class_12137 sampler) { return new class_11231(texture, sampler); }
}
