package dev.vantage.core;

import dev.vantage.gui.ClickGui;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.PanicKey;

/** Global hotkey toggles, polled from GLFW. */
public final class Keys {
    private static final java.util.Map<Integer, Boolean> last = new java.util.HashMap<>();

    /** A press a screen used up (the menu key closing the menu): the next tick does not see it as new. */
    public static void consumed(int bind) {
        last.put(bind, true);
    }

    /** Whether a bind is held. */
    public static boolean down(net.minecraft.class_310 mc, int bind) {
        return isDown(mc, bind);
    }

    /** @hide test override of down: a non-null entry forces the state of a bind,
     *  a null entry restores the real backend. */
    private static final java.util.Map<Integer, Boolean> TEST = new java.util.HashMap<>();
    public static void testDown(int bind, Boolean down) {
        if (down == null) TEST.remove(bind);
        else TEST.put(bind, down);
    }

    private static boolean isDown(net.minecraft.class_310 mc, int bind) {
        Boolean t = TEST.get(bind);
        if (t != null) return t;
        long win = mc.method_22683().method_4490();
        // mouse binds encode as -100 - button; only GLFW buttons 0..7 are polled
        if (bind <= -100) {
            int btn = -100 - bind;
            return btn >= 0 && btn <= 7
                && org.lwjgl.glfw.GLFW.glfwGetMouseButton(win, btn) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
        }
        return bind >= 32 && bind <= 348
            && net.minecraft.class_3675.method_15987(mc.method_22683(), bind);
    }

    public static void tick(net.minecraft.class_310 mc) {
        if (Terms.off()) { last.clear(); return; }
        boolean free = mc.field_1755 == null;
        boolean panic = Panic.active();

        // sample each bound key once, even when two modules share a combo
        java.util.Map<Integer, Boolean> now = new java.util.HashMap<>();
        for (Module m : Modules.all()) {
            int bindCode = m.bind;
            if (bindCode == -1) continue;
            // a module owned by a composite only fires from its own bind when it
            // is hold-bound or kept standalone
            if (m.owner != null && !m.holdKey() && !m.keepsStandalone) continue;
            // Panic is the only action that may fire while the panic state exists
            boolean panicKey = m instanceof PanicKey;
            if (panic && !panicKey) continue;
            // while the client is paused, only the ClickGUI bind stays live
            if (Modules.paused() && !panic && !(m instanceof ClickGuiModule)) continue;
            boolean d = now.computeIfAbsent(bindCode, code -> isDown(mc, code));
            boolean was = last.getOrDefault(bindCode, d);
            // with the ClickGUI open, only the panic key fires, and only when the
            // GUI is not capturing a key and the bind would not type a character
            boolean inMenu = panicKey && mc.field_1755 instanceof ClickGui cg && !cg.capturingKey()
                && !producesCharacter(bindCode);
            if (d && !was && (free || inMenu)) {
                if (m instanceof ClickGuiModule) {
                    // open the ClickGUI directly rather than toggling a
                    // module whose only effect would be to mirror itself
                    mc.method_1507(new dev.vantage.gui.ClickGui());
                } else if (m.holdKey()) {
                    // hold-bound modules act on the press only while on
                    if (m.on()) m.onBindPress();
                } else if (m.keepsStandalone && m.owner != null) {
                    // drive a standalone part through its owner's part entry
                    for (Module.Part part : m.owner.parts)
                        if (part.module() == m) part.keyToggle();
                } else {
                    m.toggle();
                }
            }
        }
        last.clear();
        last.putAll(now);
    }

    /** {@code true} when this key emits a printable character, so pressing it
     *  also types it. GLFW key constants that produce no character (arrows,
     *  function keys, modifiers, escape/enter/tab, navigation) return false. */
    public static boolean producesCharacter(int key) {
        if (key <= -100) return false; // mouse button, never a character
        return key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE
            || key == org.lwjgl.glfw.GLFW.GLFW_KEY_APOSTROPHE
            || (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_COMMA && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_9)
            || key == org.lwjgl.glfw.GLFW.GLFW_KEY_SEMICOLON
            || key == org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL
            || (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_A && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_BRACKET)
            || key == org.lwjgl.glfw.GLFW.GLFW_KEY_GRAVE_ACCENT
            || key == org.lwjgl.glfw.GLFW.GLFW_KEY_WORLD_1
            || key == org.lwjgl.glfw.GLFW.GLFW_KEY_WORLD_2
            // numpad digits and operators type characters; KP_ENTER (335) does not
            || (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_0 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_EQUAL
                && key != org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER);
    }

    public static String name(int bind) {
        if (bind == -1) return "none";
        // mouse binds encode as -100 - button (see isDown)
        if (bind <= -100) return "MOUSE" + ((-100 - bind) + 1);
        String n = org.lwjgl.glfw.GLFW.glfwGetKeyName(bind, 0);
        if (n != null) return n.toUpperCase();
        return switch (bind) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> "TAB";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT -> "LSHIFT";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT -> "RSHIFT";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL -> "LCTRL";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL -> "RCTRL";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT -> "LALT";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT -> "RALT";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> "UP";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> "DOWN";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> "LEFT";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> "RIGHT";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> "DELETE";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_INSERT -> "INSERT";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> "HOME";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> "END";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> "PGUP";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> "PGDN";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_CAPS_LOCK -> "CAPS";
            default -> bind >= org.lwjgl.glfw.GLFW.GLFW_KEY_F1 && bind <= org.lwjgl.glfw.GLFW.GLFW_KEY_F25
                ? "F" + (bind - org.lwjgl.glfw.GLFW.GLFW_KEY_F1 + 1)
                : bind >= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_0 && bind <= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_9
                ? "NUM" + (bind - org.lwjgl.glfw.GLFW.GLFW_KEY_KP_0)
                : "KEY" + bind;
        };
    }

    private Keys() {}
}
