// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public record ModOrigin(List<Path> getPaths) {
}
