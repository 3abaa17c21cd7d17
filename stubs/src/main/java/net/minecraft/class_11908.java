// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A key press: key code, scan code, modifiers. */
public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
    public boolean method_74243() { return (comp_4797 & 2) != 0; }
}
