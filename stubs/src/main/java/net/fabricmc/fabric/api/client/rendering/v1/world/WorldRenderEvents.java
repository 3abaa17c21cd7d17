// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<EndMain> END_MAIN = new Event<>();

    public interface EndMain { void endMain(WorldRenderContext context); }
}
