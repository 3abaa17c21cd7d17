// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The game's version: its name, protocol number and whether it is a release. */
public class class_6489 {
    private final String name;
    private final int protocol;
    private final boolean stable;

    public class_6489(String name, int protocol, boolean stable) {
        this.name = name;
        this.protocol = protocol;
        this.stable = stable;
    }

    public String comp_4025() { return name; }
    public int comp_4027() { return protocol; }
    public boolean comp_4031() { return stable; }
}
