// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A world icon texture. */
public class class_8573 implements AutoCloseable {
    private final class_2960 id;

    private class_8573(class_2960 id) { this.id = id; }

    public static class_8573 method_52200(class_1060 textures, String world) { return new class_8573(class_2960.method_60656("worlds/" + world.toLowerCase().replaceAll("[^a-z0-9_.-]", "_") + "/icon")); }

    public static class_8573 method_52202(class_1060 textures, String world) { return method_52200(textures, world); }

    public class_2960 method_52201() { return id; }

    /**
     * Does nothing here; the game uploads the image as the icon texture.
     */
    public void method_52199(class_1011 image) {}

    public void method_52198() {}

    @Override
    public void close() {}
}
