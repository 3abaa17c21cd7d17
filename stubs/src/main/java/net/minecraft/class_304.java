// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A key binding: its key and whether it is held or was pressed. */
public class class_304 {
    static final List<class_304> ALL = new ArrayList<>();
    private final String name;
    private final class_3675.class_306 key;
    private boolean pressed;
    private int presses;

    public class_304(String name, int code, class_11900 category) {
        this.name = name;
        this.key = new class_3675.class_306(code);
        ALL.add(this);
    }

    /**
     * Any negative code counts as unbound, so attack (-100) and use (-99) report unbound here,
     * while the game's is unbound only on its unknown key.
     */
    public boolean method_1415() { return key.method_1444() < 0; }

    public class_3675.class_306 method_1429() { return key; }

    public boolean method_1434() { return pressed; }

    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    public void method_23481(boolean down) { pressed = down; }

    public static void method_1420(class_3675.class_306 k) {
        for (class_304 b : ALL) if (b.key.equals(k)) b.presses++;
    }

    /** Host side: a key goes down or up; the bindings on it follow. */
    public static void set(int code, boolean down) {
        for (class_304 b : ALL) if (b.key.method_1444() == code) b.pressed = down;
    }

    public class_2561 method_16007() { return class_2561.method_43470(String.valueOf(key.method_1444())); }

    public String name() { return name; }

    public record class_11900(String id) {
        public static final class_11900 field_62556 = new class_11900("misc");
    }
}
