// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The scoreboard: teams and the objectives shown in display slots. */
public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<class_8646, class_266> shown = new EnumMap<>(class_8646.class);

    public class_268 method_1153(String name) { return teams.get(name); }

    public Collection<class_268> method_1159() { return teams.values(); }

    public class_266 method_1189(class_8646 slot) { return shown.get(slot); }
}
