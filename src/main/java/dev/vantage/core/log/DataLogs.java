package dev.vantage.core.log;

import dev.vantage.core.Config;
import dev.vantage.core.store.Stores;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The managed open files under the config directory, wired to the shared writer executor. */
public final class DataLogs {
    private DataLogs() {
    }

    private static final Logger GAME = LoggerFactory.getLogger("Vantage");
    private static final ConcurrentHashMap<Path, RollingFile> FILES = new ConcurrentHashMap<>();

    public static final long SERVER_MAX = 2 * 1024 * 1024;
    public static final int SERVER_KEEP = 3;

    /** The registered file for {@code path}, created on first use. */
    public static RollingFile open(Path path, long maxBytes, int keep) {
        // A plain get serves files that are already open without going through computeIfAbsent.
        RollingFile f = FILES.get(path);
        if (f != null) return f;
        // Creation and Stores.register run at most once per path. Later calls get the existing
        // file, and their maxBytes and keep are ignored.
        return FILES.computeIfAbsent(path, p -> {
            RollingFile r = new RollingFile(p, maxBytes, keep, System::currentTimeMillis, Stores.writerExecutor(), Stores.synchronousWrites(), msg -> GAME.warn(msg));
            Stores.register(new Stores.Writable() {
                @Override
                public void tick() {
                    r.tick();
                }

                @Override
                public void flushRequest() {
                    r.flushRequest();
                }
            });
            return r;
        });
    }

    /** A raw server name and its sanitised key. */
    private record Key(String raw, String key) {
    }

    /** The last resolved key, so the same name is not sanitised again on every call. */
    private static volatile Key lastKey = new Key("", "");

    /**
     * The current session's server key: the server address in multiplayer, or {@code "sp-"} plus
     * the level name in singleplayer, with every character outside {@code [A-Za-z0-9._-]} replaced
     * by an underscore. Null when not in a session.
     */
    public static String serverKey() {
        var mc = class_310.method_1551();
        var sd = mc.method_1558();
        String raw;
        // Multiplayer server data is checked before the integrated server.
        if (sd != null) raw = sd.field_3761;
        else if (mc.method_1576() != null) raw = "sp-" + mc.method_1576().method_27728().method_150();
        else return null;
        Key last = lastKey;
        if (last.raw.equals(raw)) return last.key;
        // Example: "my server:1" becomes "my_server_1".
        String key = raw.replaceAll("[^A-Za-z0-9._-]", "_");
        lastKey = new Key(raw, key);
        return key;
    }

    /** Append {@code record} to the current server's file under {@code dir}; with no server the line is dropped and that is logged once. */
    public static void appendServer(String dir, String suffix, String record) {
        String server = serverKey();
        if (server == null) {
            noServer(dir, suffix);
            return;
        }
        appendFor(server, dir, suffix, record);
    }

    /** Say, once, that a server-scoped stream's line was dropped. Always returns true. */
    public static boolean noServer(String dir, String suffix) {
        // The once-key includes dir and suffix, so each stream reports its own dropped line.
        Log.core("data-logs").once("no-server " + dir + suffix, () -> "a line for " + dir + "/<server>" + suffix + " arrived with no server and was dropped");
        return true;
    }

    /** Ask every managed file to flush its pending bytes. */
    public static void flushRequest() {
        for (RollingFile f : FILES.values()) f.flushRequest();
    }

    /** Append {@code record} to {@code dir/<server><suffix>} with the server-log budget. */
    public static void appendFor(String server, String dir, String suffix, String record) {
        // Every server stream gets the same budget: 2 MiB per file, 3 files kept.
        open(Config.dir().resolve(dir).resolve(server + suffix), SERVER_MAX, SERVER_KEEP).append(
                record);
    }

    /** Append {@code record} to a managed file not tied to any server. */
    public static void appendGlobal(String name, long maxBytes, int keep, String record) {
        open(Config.dir().resolve(name), maxBytes, keep).append(record);
    }
}
