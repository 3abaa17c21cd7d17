// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;

/** The game client: its world, player, screen, options and the parts around them. */
public class class_310 implements java.util.concurrent.Executor {
    private static class_310 instance;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_1297 field_1692;
    public final class_329 field_1705 = new class_329();
    public final class_702 field_1713 = new class_702();
    public class_746 field_1724;
    public final class_312 field_1729 = new class_312();
    public boolean field_1730 = true;
    public int field_1752;
    public class_437 field_1755;
    public class_636 field_1761;
    public class_239 field_1765;
    public final class_761 field_1769 = new class_761();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_309 field_1774 = new class_309();
    private final class_1041 window = new class_1041();
    private final class_276 framebuffer = new class_276(854, 480);
    private final class_3300 resources = new class_3300();
    private final class_1144 sounds = new class_1144();
    private final class_1060 textures = new class_1060();
    private final class_374 toasts = new class_374();
    private final class_320 session;
    private class_634 network;
    private class_642 serverEntry;
    private class_1132 integrated;
    private class_4071 overlay;
    private boolean stopping;

    public class_310(String playerName) {
        // An offline account: the UUID follows from the name, as the game's offline mode makes it.
        session = new class_320(playerName, java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Always queues, even when called on the main thread, until runTasks drains it, while the
     * game's client runs the task at once when already on its own thread.
     */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: runs the tasks queued for the main thread. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** Host side: what a requested screen is handed to first, as a mixin at the head of method_1507 takes it. */
    public static java.util.function.BinaryOperator<class_437> screenHook = (wanted, open) -> wanted;

    public void method_1507(class_437 screen) {
        screen = screenHook.apply(screen, field_1755);
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) screen.init(this, window.scaledWidth(), window.scaledHeight());
    }

    /** Host side: joins or leaves a world. */
    public void join(class_638 world, class_746 player, class_634 network, class_642 server) {
        field_1687 = world;
        field_1724 = player;
        this.network = network;
        serverEntry = server;
        field_1761 = new class_636();
    }

    public class_634 method_1562() { return network; }

    public class_642 method_1558() { return serverEntry; }

    public class_1297 method_1560() { return field_1724; }

    public class_1041 method_22683() { return window; }

    public class_276 method_1522() { return framebuffer; }

    public class_3300 method_1478() { return resources; }

    public class_1144 method_1483() { return sounds; }

    public class_1060 method_1531() { return textures; }

    public class_320 method_1548() { return session; }

    public class_9779 method_61966() { return class_9779.WHOLE; }

    public Path method_1479() { return FabricLoader.getInstance().getGameDir().resolve("resourcepacks"); }

    /** Singleplayer: the integrated server runs. */
    public boolean method_1542() { return integrated != null; }

    public boolean method_1496() { return integrated != null; }

    public class_1132 method_1576() { return integrated; }

    /** Host side: the integrated server of the singleplayer world now open, or null. */
    public void integrated(class_1132 server) { integrated = server; }

    public boolean method_29043() { return true; }

    public boolean method_47596() { return false; }

    public int method_47599() { return 60; }

    public void method_18502(class_4071 o) { overlay = o; }

    public class_4071 method_18506() { return overlay; }

    public boolean method_18854() { return overlay == null; }

    public void method_1592() { stopping = true; }

    public boolean stopping() { return stopping; }

    public void method_73360(class_2561 reason) {
        field_1687 = null;
        field_1724 = null;
        network = null;
        serverEntry = null;
        integrated = null;
        method_1507(new class_442());
    }

    public void method_1508() {}

    public void method_1511() {}

    public boolean method_1536() { return false; }

    public void method_1583() {}

    public void method_1590(boolean breaking) {}

    /**
     * Gives null here, where the game's client returns its entity render dispatcher.
     */
    public class_898 method_1561() { return null; }

    public class_374 method_1566() { return toasts; }

    public class_32 method_1586() { return new class_32(FabricLoader.getInstance().getGameDir().resolve("saves")); }

    /**
     * Gives null here, where the game's client returns its resource pack manager.
     */
    public class_3283 method_1520() { return null; }

    /**
     * Gives null here, where the game's client returns its language manager.
     */
    public class_1076 method_1526() { return null; }

    public class_7196 method_41735() { return new class_7196(); }

    public class_7574 method_44377() { return new class_7574(); }
}
