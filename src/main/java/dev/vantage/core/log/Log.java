package dev.vantage.core.log;

import dev.vantage.core.store.Stores;

import java.nio.file.Path;
import java.time.ZoneId;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vantage's logging — static front-end over {@link LogHub}: named source loggers with echo to
 * the game console, wired to {@code <config>/vantage/logs/vantage.log}.
 */
public final class Log {

    private Log() {
    }

    public static final long MAX_BYTES = 2 * 1024 * 1024;
    public static final int KEEP = 5;

    /** The core sources, registered up front. */
    private static final String[] CORE_SOURCES = {"chunks", "config", "store", "commands", "leaks", "updater", "presence", "perf"};

    private static final Logger GAME = LoggerFactory.getLogger("Vantage");
    /**
     * Log::file is only a reference, so the file opens on the first write rather than during class
     * setup.
     */
    private static final LogHub HUB = new LogHub(Log::file, System::currentTimeMillis, ZoneId.systemDefault(), (level, text, error) -> {
        switch (level) {
            case INFO -> GAME.info(text, error);
            case WARN -> GAME.warn(text, error);
            case ERROR -> GAME.error(text, error);
            default -> GAME.debug(text, error);
        }
    });

    // Register every core source up front so its debug can be switched on before it has written a line.
    static {
        for (String s : CORE_SOURCES) {
            HUB.source(s);
        }
    }

    public static LogHub hub() {
        return HUB;
    }

    /** A core logger by name. */
    public static SourceLog core(String name) {
        return HUB.source(name);
    }

    /**
     * Both fields are set only inside the synchronized file().
     */
    private static RollingFile file;
    private static boolean fileFailed;

    /** The managed {@code vantage.log}; created on first use, null if that failed. */
    private static synchronized RollingFile file() {
        if (file == null && !fileFailed) {
            try {
                Path p = FabricLoader.getInstance().getConfigDir()
                        .resolve("vantage").resolve("logs").resolve("vantage.log");
                // Opening through DataLogs registers the log with the stores' tick and flush, like
                // the other managed files.
                file = DataLogs.open(p, MAX_BYTES, KEEP);
            } catch (RuntimeException | LinkageError e) {
                // There is no retry after a failure; every later line goes to the console echo
                // only. LinkageError covers Fabric loader classes being unavailable.
                fileFailed = true;
                // An unwritable log drops its lines rather than crashing the caller.
            }
        }
        return file;
    }

    /** Publish each source's repeat tally. */
    public static void writeRepeatCounts() {
        HUB.writeRepeatCounts();
    }

    /** Ask the log file to flush its pending bytes, if it is open. */
    public static void flushRequest() {
        if (file != null) {
            file.flushRequest();
        }
    }

    /** Whether writes are synchronous, as set for the stores. */
    static boolean synchronous() {
        return Stores.synchronousWrites();
    }
}
