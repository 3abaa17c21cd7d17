// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.loader.api.metadata;

public final class ModMetadata {
    private final String id;
    private final Version version;

    public ModMetadata(String id, String version) {
        this.id = id;
        this.version = new Version(version);
    }

    public String getId() { return id; }

    public Version getVersion() { return version; }
}
