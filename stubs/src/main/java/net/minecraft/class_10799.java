// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
    public static final RenderPipeline.Snippet field_56838 = new RenderPipeline.Snippet("post");
    public static final RenderPipeline.Snippet field_56859 = new RenderPipeline.Snippet("lines");
    public static final RenderPipeline.Snippet field_56860 = new RenderPipeline.Snippet("debug_filled");
    public static final RenderPipeline.Snippet field_60125 = new RenderPipeline.Snippet("sky");
    public static final RenderPipeline field_56883 = RenderPipeline.builder(field_56838).withLocation(class_2960.method_60656("pipeline/gui_textured")).build();
}
