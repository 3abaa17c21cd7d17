// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.main.Main;

/** Pings server entries: the start's own stand-in server answers at its address; no other server is reached. */
public class class_644 {
    /** The stand-in server's player limit, a server's default. */
    private static final int MAX_PLAYERS = 20;
    private final Queue<Runnable> answers = new ConcurrentLinkedQueue<>();

    /** Sends a ping; the stand-in server's answer comes on the next tick. Any other address is not found. */
    public void method_3003(class_642 entry, Runnable saver, Runnable done, class_12239 transport) throws UnknownHostException {
        class_1132 server = Main.own();
        if (server == null || !"localhost".equals(entry.field_3761)) throw new UnknownHostException(entry.field_3761);
        long sent = System.nanoTime();
        answers.add(() -> {
            class_6489 version = class_155.method_16673();
            entry.field_3757 = class_2561.method_43470(server.method_27728().method_150());
            entry.field_3760 = class_2561.method_43470(version.comp_4025());
            entry.field_3756 = version.comp_4027();
            entry.field_41861 = new class_2926.class_2927(MAX_PLAYERS, server.method_3788());
            entry.field_3758 = (System.nanoTime() - sent) / 1_000_000;
            done.run();
        });
    }

    /** On the client's tick the answers that came in are read. */
    public void method_3000() {
        for (Runnable a; (a = answers.poll()) != null; ) a.run();
    }

    public void method_3004() { answers.clear(); }
}
