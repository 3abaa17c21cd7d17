// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A text field. */
public class class_342 extends class_339 {
    private String text = "";

    public class_342(int x, int y, int w, int h, class_2561 message) { super(x, y, w, h, message); }

    public String method_1882() { return text; }

    public int method_1881() { return text.length(); }

    @Override
    public void press() {}
}
