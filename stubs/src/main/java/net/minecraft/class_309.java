// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The keyboard: the clipboard and key events. */
public class class_309 {
    /**
     * Held in a field here, not the system clipboard.
     */
    private String clipboard = "";

    public void method_1455(String s) { clipboard = s; }

    public String method_1460() { return clipboard; }

    public void method_1466(long window, int key, int scancode, int action, int modifiers) {}
}
