// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
    public SuggestionsBuilder(String a0, int a1) {}
    protected SuggestionsBuilder() {}
    public com.mojang.brigadier.suggestion.Suggestions build() { return null; }
    public com.mojang.brigadier.suggestion.SuggestionsBuilder suggest(String a0) { return null; }
}
