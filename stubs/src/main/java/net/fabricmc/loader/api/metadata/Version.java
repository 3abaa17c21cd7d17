// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.loader.api.metadata;

public record Version(String getFriendlyString) {
}
