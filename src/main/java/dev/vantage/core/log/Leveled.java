/*
 * Funnels every public logging call into the single emit a subclass supplies. Each overload fixes
 * the level and packs its arguments into an Object array. Java picks the one- and two-argument
 * forms over the varargs form when they fit, so the array is always built here.
 */
package dev.vantage.core.log;

/** The shared level surface: four levels, the formatted forms, and the Throwable overloads. */
abstract class Leveled {
    /**
     * One empty array reused by every message-only overload, so those calls allocate nothing for
     * arguments.
     */
    private static final Object[] NONE = new Object[0];

    /** Front-end dispatch: deliver one formatted line at {@code level}. */
    abstract void emit(LogLevel level, String format, Object[] args);

    public final void info(String msg) {
        emit(LogLevel.INFO, msg, NONE);
    }

    public final void info(String format, Object a) {
        emit(LogLevel.INFO, format, new Object[]{a});
    }

    public final void info(String format, Object a, Object b) {
        emit(LogLevel.INFO, format, new Object[]{a, b});
    }

    public final void info(String format, Object... args) {
        emit(LogLevel.INFO, format, args);
    }

    /**
     * The Throwable is passed as the only argument. SLF4J's formatter treats a trailing Throwable
     * that no placeholder consumes as the error, so it reaches the log as a stack trace, not as
     * text.
     */
    public final void info(String msg, Throwable t) {
        emit(LogLevel.INFO, msg, new Object[]{t});
    }

    public final void warn(String msg) {
        emit(LogLevel.WARN, msg, NONE);
    }

    public final void warn(String format, Object a) {
        emit(LogLevel.WARN, format, new Object[]{a});
    }

    public final void warn(String format, Object a, Object b) {
        emit(LogLevel.WARN, format, new Object[]{a, b});
    }

    public final void warn(String format, Object... args) {
        emit(LogLevel.WARN, format, args);
    }

    public final void warn(String msg, Throwable t) {
        emit(LogLevel.WARN, msg, new Object[]{t});
    }

    public final void error(String msg) {
        emit(LogLevel.ERROR, msg, NONE);
    }

    public final void error(String format, Object a) {
        emit(LogLevel.ERROR, format, new Object[]{a});
    }

    public final void error(String format, Object a, Object b) {
        emit(LogLevel.ERROR, format, new Object[]{a, b});
    }

    public final void error(String format, Object... args) {
        emit(LogLevel.ERROR, format, args);
    }

    public final void error(String msg, Throwable t) {
        emit(LogLevel.ERROR, msg, new Object[]{t});
    }
}
