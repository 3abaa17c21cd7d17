package dev.vantage.core.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * The game-free half of the logging facade — named source loggers, formatting, repeat counts,
 * and the toggleable debug level, with one {@link RollingFile} sink. The front end ({@link Log})
 * wires the real destination.
 */
public final class LogHub {

    /** Where a formatted line also goes besides the file, at the same level. A {@code null} echo is file-only. */
    public interface Echo {
        void line(LogLevel level, String text, Throwable error);
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    private final Supplier<RollingFile> file;
    private final LongSupplier clock;
    private final ZoneId zone;
    private final Echo echo;
    private final ConcurrentHashMap<String, SourceLog> sources = new ConcurrentHashMap<>();

    /** {@code file} is looked up per write so the destination can be opened lazily. */
    public LogHub(Supplier<RollingFile> file, LongSupplier clock, ZoneId zone, Echo echo) {
        this.file = file;
        this.clock = clock;
        this.zone = zone;
        this.echo = echo;
    }

    /** The named logger, created on first use. */
    public SourceLog source(String name) {
        SourceLog s = sources.get(name);
        // A plain get first, so existing sources skip computeIfAbsent.
        return s != null ? s : sources.computeIfAbsent(name, n -> new SourceLog(this, n));
    }

    /** Every source seen so far, sorted. */
    public List<String> sourceNames() {
        return new ArrayList<>(new TreeSet<>(sources.keySet()));
    }

    /** Whether {@code source} is already registered. */
    public boolean knows(String source) {
        return sources.containsKey(source);
    }

    /** Switch a source's debug channel on or off. */
    public void setDebug(String source, boolean on) {
        // Turning debug on for an unknown name registers that source.
        source(source).debugOn = on;
    }

    /** Is {@code source} currently collecting its debug lines? A name that is not registered reads false. */
    public boolean debugOn(String source) {
        // Reading does not register the name.
        SourceLog s = sources.get(source);
        return s != null && s.debugOn;
    }

    /** The sources with their debug channel on, sorted. */
    public List<String> debugSources() {
        List<String> out = new ArrayList<>();
        for (SourceLog s : sources.values()) {
            if (s.debugOn) {
                out.add(s.source());
            }
        }
        out.sort(null);
        return out;
    }

    /** Switch every source's debug channel off; returns how many were actually on. */
    public int allDebugOff() {
        int n = 0;
        for (SourceLog s : sources.values()) {
            if (s.debugOn) {
                n++;
            }
            // Every source is cleared, but only the ones that were on are counted.
            s.debugOn = false;
        }
        return n;
    }

    /** Format one line, record it, and echo it too when asked. */
    void line(LogLevel level, String source, String format, Object[] args, boolean echoToo) {
        // A trailing Throwable not used by a placeholder comes out as t.getThrowable(), not as
        // text.
        FormattingTuple t = MessageFormatter.arrayFormat(format, args);
        record(level, source, t.getMessage(), t.getThrowable());
        // The line is recorded whether or not it is echoed. The echo gets a "[source] " prefix.
        if (echoToo && echo != null) {
            echo.line(level, "[" + source + "] " + t.getMessage(), t.getThrowable());
        }
    }

    /** Write one line to the file — no echo (see {@link #line}). */
    public void record(LogLevel level, String source, String message, Throwable error) {
        RollingFile f = file.get();
        // With no file, the line is dropped here, but line() still echoes it.
        if (f == null) {
            return;
        }
        // 64 covers the timestamp, level and source. 4 is room for "null".
        StringBuilder sb = new StringBuilder(64 + (message == null ? 4 : message.length()));
        sb.append(TIME.format(Instant.ofEpochMilli(clock.getAsLong()).atZone(zone)))
                .append(' ');
        String name = level.name();
        // The level is padded to 6 columns with at least one space, e.g. "WARN  [src] msg" and
        // "ERROR [src] msg".
        sb.append(name).append(" ".repeat(Math.max(1, 6 - name.length()))).append('[').append(source).append("] ").append(message);
        if (error != null) {
            StringWriter w = new StringWriter();
            error.printStackTrace(new PrintWriter(w));
            // The trace goes on the following lines. Its trailing newline is stripped so the
            // record ends on the trace's last line.
            sb.append('\n').append(w.toString().stripTrailing());
        }
        f.append(sb.toString());
    }

    /**
     * Record every source's accumulated "…happened N more times" line to the file and return
     * those messages, each prefixed with its source.
     */
    public List<String> writeRepeatCounts() {
        List<String> out = new ArrayList<>();
        // A sorted copy keeps the output in source-name order.
        Map<String, SourceLog> sorted = new TreeMap<>(sources);
        for (SourceLog s : sorted.values()) {
            for (Map.Entry<String, Long> e : s.takeRepeats().entrySet()) {
                // Recorded directly, not through MessageFormatter, so a literal {} in a message survives.
                String text = e.getKey() + " happened " + String.format(Locale.ROOT, "%,d", e.getValue()) + " more times";
                record(LogLevel.INFO, s.source(), text, null);
                out.add("[" + s.source() + "] " + text);
            }
        }
        return out;
    }

}
