// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.function.Function;

/** Starts integrated servers; the stand-in has none, so nothing starts. */
public class class_7196 {
    public void method_41895(String name, class_1940 info, class_5285 options, Function<class_7225.class_7874, class_7723> preset, class_437 parent) {}

    public void method_57784(String name, Runnable onCancel) {}
}
