// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** New-world settings. */
public record class_1940(String name, class_1934 mode, boolean hardcore, class_1267 difficulty, boolean cheats, class_1928 rules, class_7712 data) {
}
