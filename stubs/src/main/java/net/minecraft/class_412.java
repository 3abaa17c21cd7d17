// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The connecting screen; the stand-in reaches no servers, so it stays on "Connecting". */
public class class_412 extends class_437 {
    private final class_642 server;

    private class_412(class_642 server) {
        super(class_2561.method_43471("connect.connecting"));
        this.server = server;
    }

    /** Host side: the server this screen connects to. */
    public class_642 server() { return server; }

    /** Opens the connecting screen for the server at that address. */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 server, boolean quickPlay, class_9112 cookies) {
        client.method_1507(new class_412(server));
    }
}
