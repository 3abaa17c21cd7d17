// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;

public class class_12138 {
    public class_12137 method_75294(FilterMode filter) { return new class_12137(); }
}
