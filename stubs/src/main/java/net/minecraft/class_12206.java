// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An environment attribute with its default value. */
public final class class_12206<T> {
    public static final class_12206<Float> field_64344 = new class_12206<>(0f);
    private final T fallback;

    private class_12206(T fallback) { this.fallback = fallback; }

    public T fallback() { return fallback; }
}
