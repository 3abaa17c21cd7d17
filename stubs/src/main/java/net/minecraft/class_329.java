// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The in-game HUD; the stand-in keeps the chat box, the tab list overlay (found by its type) and the overlay message. */
public class class_329 {
    private final class_338 chat = new class_338();
    private final class_355 tabList = new class_355();
    private class_2561 overlay;

    public class_338 method_1743() { return chat; }

    public void method_1758(class_2561 message, boolean tinted) { overlay = message; }

    public class_2561 overlay() { return overlay; }

    public void method_1753(class_332 g, class_9779 tick) {}

    public void method_1736(class_332 g, class_9779 tick) {}

    public void method_1735(class_332 g, class_1297 entity) {}

    public void method_1746(class_332 g, float strength) {}

    public void method_31977(class_332 g, class_2960 texture, float opacity) {}

    public void method_55803(class_332 g, class_9779 tick) {}

    public void method_61980(class_332 g, float strength) {}

    public void method_72738() {}
}
