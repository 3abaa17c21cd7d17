// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A save's level properties. */
public class class_5219 {
    private final String name;
    private final boolean hardcore, locked;
    private final class_1267 difficulty;

    public class_5219(String name, boolean hardcore, boolean locked, class_1267 difficulty) {
        this.name = name;
        this.hardcore = hardcore;
        this.locked = locked;
        this.difficulty = difficulty;
    }

    public String method_150() { return name; }

    public boolean method_152() { return hardcore; }

    public boolean method_197() { return locked; }

    public class_1267 method_207() { return difficulty; }
}
