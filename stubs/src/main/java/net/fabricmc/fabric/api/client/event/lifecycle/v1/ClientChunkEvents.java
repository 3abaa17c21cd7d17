// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>();
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>();

    public interface Load { void onChunkLoad(class_638 world, class_2818 chunk); }

    public interface Unload { void onChunkUnload(class_638 world, class_2818 chunk); }
}
