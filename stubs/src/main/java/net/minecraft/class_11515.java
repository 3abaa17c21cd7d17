// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The pipelines drawn without face culling. */
public enum class_11515 {
    ;

    public RenderPipeline method_72020() { return null; }
}
