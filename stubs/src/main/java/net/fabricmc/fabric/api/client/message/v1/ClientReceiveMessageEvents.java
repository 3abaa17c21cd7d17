// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>();

    public interface Game { void onReceiveGameMessage(class_2561 message, boolean overlay); }
}
