// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** An image in memory: its size and ARGB pixels. */
public class class_1011 {
    private final int width, height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    /** Reads a PNG (or any image the JDK reads). */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("not an image");
        class_1011 img = new class_1011(b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException { return method_4309(new ByteArrayInputStream(bytes)); }

    public int method_61940(int x, int y) { return pixels[y * width + x]; }

    public void method_61941(int x, int y, int argb) { pixels[y * width + x] = argb; }
}
