// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public enum class_1267 {
    field_5801("peaceful"), field_5805("easy"), field_5802("normal"), field_5807("hard");

    private final String id;

    class_1267(String id) { this.id = id; }

    public class_2561 method_5463() { return class_2561.method_43471("options.difficulty." + id); }
}
