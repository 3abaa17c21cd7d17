// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;

/** The server's command manager: every command runs through the stand-in server. */
public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher;

    public class_2170(class_1132 server) {
        // Every input goes to the server and counts as 1, with none of the game's parsing against
        // registered commands.
        dispatcher = (input, source) -> {
            server.run(input);
            return 1;
        };
    }

    /** Runs a command, with or without its slash; a failure is reported (by the server), not thrown. */
    public void method_44252(class_2168 source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (RuntimeException failed) {
            // printed by the server, as the game sends the source its error
        }
    }

    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }
}
