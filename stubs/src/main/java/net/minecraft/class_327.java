// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import org.joml.Matrix4f;

/** The font: every character is 6 pixels wide and 9 high. */
public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) { return text == null ? 0 : class_124.method_539(text).length() * 6; }

    public int method_27525(class_5348 text) { return text instanceof class_2561 t ? method_1727(t.getString()) : 0; }

    public int method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f pose, class_4597 consumers,
                            class_6415 layer, int background, int light) { return (int) x + method_27525(text); }

    public enum class_6415 { field_33993, field_33994 }
}
