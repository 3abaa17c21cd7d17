/*
 * Builds four render types on demand from two base snippets, field_56859 for lines and field_56860
 * for quads. make() turns each pipeline into a render type through class_12247 and registers it
 * with RenderTypeInvoker under a vantage_ name. lines() and quads() build both copies of their
 * pair on the first call, then return the cached one chosen by throughWalls.
 */
package dev.vantage.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import dev.vantage.mixin.RenderTypeInvoker;

import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

/**
 * Line and quad render types, each in two copies: one drawn through walls with depth
 * testing off, one depth-tested.
 */
public final class Pipelines {
    /**
     * Each pair is set together, so checking the through-walls copy for null covers both.
     */
    private static class_1921 linesXray, linesDepth, quadsXray, quadsDepth;

    private static class_1921 make(String name, RenderPipeline.Snippet snippet, boolean throughWalls) {
        RenderPipeline.Builder b = RenderPipeline.builder(snippet)
            .withLocation(class_2960.method_60655("vantage", "pipeline/" + name))
            .withDepthWrite(false)
            .withCull(false); // drawn from both sides
        // Depth-tested copies keep the snippet's own depth test function.
        if (throughWalls) b.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST);
        // For name lines_xray, the render type is registered as vantage_lines_xray.
        return RenderTypeInvoker.vantage$create(
            "vantage_" + name, class_12247.method_75927(b.build()).method_75938());
    }

    public static class_1921 lines(boolean throughWalls) {
        if (linesXray == null) {
            linesXray = make("lines_xray", class_10799.field_56859, true);
            linesDepth = make("lines_depth", class_10799.field_56859, false);
        }
        // Both copies exist by now; the flag only picks one.
        return throughWalls ? linesXray : linesDepth;
    }

    public static class_1921 quads(boolean throughWalls) {
        if (quadsXray == null) {
            quadsXray = make("quads_xray", class_10799.field_56860, true);
            quadsDepth = make("quads_depth", class_10799.field_56860, false);
        }
        return throughWalls ? quadsXray : quadsDepth;
    }

    private Pipelines() {}
}
