// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

/** A named set of render states; the stand-in keeps them and never compiles a shader. */
public final class RenderPipeline {
    private final class_2960 location;

    private RenderPipeline(class_2960 location) { this.location = location; }

    public class_2960 getLocation() { return location; }

    /**
     * Ignores the snippets, unlike Blaze3D, whose builder starts from their states; every
     * with-method but withLocation also drops its argument here.
     */
    public static Builder builder(Snippet... snippets) { return new Builder(); }

    public record Snippet(String name) {}

    public static final class Builder {
        private class_2960 location;

        public Builder withLocation(class_2960 id) { location = id; return this; }

        public Builder withVertexShader(class_2960 id) { return this; }

        public Builder withVertexShader(String id) { return this; }

        public Builder withFragmentShader(class_2960 id) { return this; }

        public Builder withFragmentShader(String id) { return this; }

        public Builder withUniform(String name, class_10789 type) { return this; }

        public Builder withSampler(String name) { return this; }

        public Builder withBlend(BlendFunction blend) { return this; }

        public Builder withDepthWrite(boolean write) { return this; }

        public Builder withDepthTestFunction(DepthTestFunction f) { return this; }

        public Builder withCull(boolean cull) { return this; }

        public Builder withVertexFormat(Object format, VertexFormat.class_5596 mode) { return this; }

        public RenderPipeline build() { return new RenderPipeline(location); }

        public Snippet buildSnippet() { return new Snippet(String.valueOf(location)); }
    }
}
