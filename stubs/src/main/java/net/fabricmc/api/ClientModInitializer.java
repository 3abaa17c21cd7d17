// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
