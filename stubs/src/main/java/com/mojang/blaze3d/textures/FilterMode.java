// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST, LINEAR }
