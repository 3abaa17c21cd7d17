// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5455;

/** A game server: runs queued tasks and commands on its own world. */
public abstract class MinecraftServer {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Always queues until runTasks here; Minecraft runs the task at once when called on its server
     * thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: runs what was queued. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public abstract class_3218 method_30002();

    public abstract class_2170 method_3734();

    public abstract class_2168 method_3739();

    public abstract class_5219 method_27728();

    public abstract class_5455.class_6890 method_30611();

    public abstract Path method_27050(class_5218 path);
}
