// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
