// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;

/** A scoreboard team. */
public class class_268 {
    private final String name;
    private final Collection<String> players = new LinkedHashSet<>();

    public class_268(String name) { this.name = name; }

    public String method_1197() { return name; }

    public Collection<String> method_1204() { return players; }

    /**
     * Always the plain name here; the game's display name can differ.
     */
    public class_2561 method_1144() { return class_2561.method_43470(name); }
}
