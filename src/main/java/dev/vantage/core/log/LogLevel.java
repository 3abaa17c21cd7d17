package dev.vantage.core.log;

/** The four log levels, free of game types. */
public enum LogLevel {
    /**
     * Listed from least to most severe. The echoes route any level they don't name, which is
     * DEBUG, to debug.
     */
    DEBUG, INFO, WARN, ERROR
}
