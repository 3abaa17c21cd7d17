// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** How a render layer is set up. */
public final class class_12247 {
    private final RenderPipeline pipeline;

    private class_12247(RenderPipeline pipeline) { this.pipeline = pipeline; }

    public static class_12247 method_75927(RenderPipeline pipeline) { return new class_12247(pipeline); }

    public class_12247 method_75938() { return this; }
}
