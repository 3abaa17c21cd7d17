// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1044 {
    public class_12137 field_63613;
    public com.mojang.blaze3d.textures.GpuTextureView method_68004() { return null; }
}
