// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A chat text component. */
public interface class_2561 extends class_5348 {
    String getString();

    static class_5250 method_43470(String text) { return new class_5250(text); }

    static class_5250 method_43471(String key) { return new class_5250(key); }

    /**
     * Drops the arguments here; the game keeps them in the text.
     */
    static class_5250 method_43469(String key, Object... args) { return new class_5250(key); }

    static class_5250 method_43473() { return new class_5250(""); }
}
