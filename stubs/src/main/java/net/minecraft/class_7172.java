// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An option value. */
public class class_7172<T> {
    private T value;

    public class_7172(T value) { this.value = value; }

    public T method_41753() { return value; }

    /**
     * No validation or change callback here, unlike the game.
     */
    public void method_41748(T v) { value = v; }
}
