// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** The 2D draw context. It draws nothing; it records the text drawn on it, where it landed on screen. */
public class class_332 {
    /** One piece of text, at screen (GUI) coordinates. */
    public record Drawn(String text, int x, int y) {}

    private final class_310 client;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public class_332(class_310 client) { this.client = client; }

    public List<Drawn> drawn() { return drawn; }

    public Matrix3x2fStack method_51448() { return matrices; }

    public int method_51421() { return client.method_22683().scaledWidth(); }

    public int method_51443() { return client.method_22683().scaledHeight(); }

    private void record(String text, int x, int y) {
        Vector2f at = matrices.transformPosition(x, y, new Vector2f());
        drawn.add(new Drawn(text, Math.round(at.x), Math.round(at.y)));
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y);
        return x + font.method_1727(text);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public void method_25293(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int w, int h,
                             int regionW, int regionH, int texW, int texH, int color) {}

    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    public void method_51427(class_1799 stack, int x, int y) {}

    public void method_51431(class_327 font, class_1799 stack, int x, int y) {}

    public void method_71048() {}
}
