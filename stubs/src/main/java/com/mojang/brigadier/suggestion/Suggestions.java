// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
