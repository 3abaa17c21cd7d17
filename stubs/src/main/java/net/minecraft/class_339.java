// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A widget with a box and a label. */
public abstract class class_339 {
    protected int x, y, width, height;
    protected class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46427() { return y; }

    public int method_25364() { return height; }

    public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    public class_2561 message() { return message; }

    public abstract void press();
}
