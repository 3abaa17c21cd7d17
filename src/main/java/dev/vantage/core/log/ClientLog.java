/*
 * Sends each line to the "Vantage" console logger at the matching level, then passes the same
 * format and arguments to the shared log hub for the file.
 */
package dev.vantage.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-level logs to the game console and to the Vantage log file. */
public final class ClientLog extends Leveled {
    private static final Object[] NONE = new Object[0];

    private final Logger game = LoggerFactory.getLogger("Vantage");

    @Override
    void emit(LogLevel level, String format, Object[] args) {
        switch (level) {
            case INFO -> game.info(format, args);
            case WARN -> game.warn(format, args);
            case ERROR -> game.error(format, args);
            default -> game.debug(format, args);
        }
        // Echo is off because the console already got the line above, and a null argument array is
        // replaced with the empty one.
        Log.hub().line(level, "Vantage", format, args == null ? NONE : args, false);
    }
}
