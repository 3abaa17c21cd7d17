// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>();
    public static final Event<Command> COMMAND = new Event<>();

    public interface AllowChat { boolean allowSendChatMessage(String message); }

    public interface Command { void onSendCommand(String command); }
}
