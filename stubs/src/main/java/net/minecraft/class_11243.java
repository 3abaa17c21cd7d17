// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** A drawn glyph: which atlas page it sits on. */
public record class_11243(class_11243.Page comp_4637) {
    public record Page(GpuTextureView comp_4629) {}
}
