// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {
    private final ModMetadata meta;
    private final ModOrigin origin;

    ModContainer(String id, String version, Path origin) {
        this.meta = new ModMetadata(id, version);
        this.origin = new ModOrigin(origin == null ? List.of() : List.of(origin));
    }

    public ModMetadata getMetadata() { return meta; }

    public ModOrigin getOrigin() { return origin; }
}
