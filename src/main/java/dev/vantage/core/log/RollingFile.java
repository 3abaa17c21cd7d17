package dev.vantage.core.log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Size-capped text log with size-based rotation. Lines are handed to an injected
 * writer executor in batches, at most once every {@link #INTERVAL_MS} from
 * {@link #tick}. When the current file would exceed {@link #maxBytes} it is rotated
 * to {@code <file>.1} (shifting older generations up) and a fresh {@code <file>} is
 * started; generations beyond {@link #keep} are deleted, and {@code keep = 0} keeps
 * no history at all.
 *
 * <p>Pure: it touches no Minecraft classes, schedules nothing itself (the clock and
 * executor are injected), and so is fully unit-testable. Disk failures never throw
 * into the host - they are reported once through the {@code problem} callback and
 * the live size is re-sampled from disk on the next batch.
 */
public final class RollingFile {

    /** Minimum spacing between hand-overs to the writer thread. */
    static final long INTERVAL_MS = 1_000L;
    /** Pending-line cap before new lines are dropped and counted. */
    static final int MAX_PENDING = 50_000;

    private final Path file;
    private final long maxBytes;
    private final int keep;
    private final LongSupplier clock;
    private final Executor writer;
    private final boolean synchronous;
    private final Consumer<String> problem;

    private final Object lock = new Object();
    private List<String> pending = new ArrayList<>();
    /**
     * Half of Long.MIN_VALUE rather than MIN_VALUE itself: clock minus this cannot overflow for
     * any non-negative clock below 2^62, so the first tick always passes the throttle.
     */
    private long lastHandOver = Long.MIN_VALUE / 2; // so the first flush is not throttled
    private int dropped;
    private final AtomicInteger writes = new AtomicInteger();
    private volatile boolean failureReported;

    // Writer-thread state: live file size, -1 = not yet sampled from disk.
    private long size = -1L;
    // Serialises batches so two writer tasks never interleave on the file.
    private final Object ioLock = new Object();

    /**
     * @param writer      executor that receives batches; ignored when {@code synchronous}
     * @param synchronous write inline instead of through {@code writer}
     * @param problem     reported once on the first disk failure
     */
    public RollingFile(Path file, long maxBytes, int keep, LongSupplier clock,
                       Executor writer, boolean synchronous, Consumer<String> problem) {
        // maxBytes must be at least 1; keep may be 0, in which case rotation just deletes the live
        // file.
        if (maxBytes < 1 || keep < 0) throw new IllegalArgumentException("bad limits");
        this.file = file;
        this.maxBytes = maxBytes;
        this.keep = keep;
        this.clock = clock;
        this.writer = writer;
        this.synchronous = synchronous;
        this.problem = problem;
    }

    public Path file() { return file; }

    /** Completed write batches since construction. */
    public int writes() { return writes.get(); }

    /** Queue one pre-formatted line (no trailing newline). */
    public void append(String line) {
        synchronized (lock) {
            // At the cap the newest line is discarded, not the oldest; dropped only counts and is
            // never reset.
            if (pending.size() >= MAX_PENDING) {
                dropped++;
                return;
            }
            pending.add(line);
        }
        // Synchronous mode writes each line as it arrives, ignoring the tick throttle.
        if (synchronous) flushRequest();
    }

    /** Called from the host tick: hand pending lines over if the throttle has elapsed. */
    public void tick() {
        synchronized (lock) {
            if (pending.isEmpty()) return;
            if (clock.getAsLong() - lastHandOver < INTERVAL_MS) return;
        }
        flushRequest();
    }

    /** Hand pending lines to the writer now. */
    public void flushRequest() {
        List<String> batch;
        synchronized (lock) {
            if (pending.isEmpty()) return;
            // Swap the list instead of copying it: the writer owns the old list outright, and
            // appenders keep filling the new one.
            batch = pending;
            pending = new ArrayList<>();
            lastHandOver = clock.getAsLong();
        }
        // Disk work runs outside lock, so append never waits on I/O.
        if (synchronous) write(batch);
        else writer.execute(() -> write(batch));
    }

    /** Lines discarded because the pending queue overflowed. */
    public int dropped() {
        synchronized (lock) {
            return dropped;
        }
    }

    private void write(List<String> batch) {
        synchronized (ioLock) {
            try {
                Path dir = file.getParent();
                if (dir != null) Files.createDirectories(dir);
                // Sampled once, then tracked in memory; a failure sets it back to -1 so the next
                // batch re-reads the real size.
                if (size < 0) size = Files.exists(file) ? Files.size(file) : 0L;
                StringBuilder run = new StringBuilder();
                long runBytes = 0;
                for (String line : batch) {
                    // A line bigger than the whole cap is written as-is: rotating helps
                    // nothing, and truncating would corrupt it.
                    String formatted = line + "\n";
                    long n = formatted.getBytes(StandardCharsets.UTF_8).length;
                    // size + runBytes > 0 keeps an empty file from rotating, so an oversize line
                    // lands alone in a fresh file. Example: maxBytes 100, empty file, 150-byte
                    // line: written without rotation, and the next line rotates.
                    if (size + runBytes > 0 && size + runBytes + n > maxBytes) {
                        // The run goes into the current file before that file is moved to .1.
                        put(run, runBytes);
                        run.setLength(0);
                        runBytes = 0;
                        rotate();
                    }
                    run.append(formatted);
                    runBytes += n;
                }
                put(run, runBytes);
                // Counts only batches that finished without an exception.
                writes.incrementAndGet();
            } catch (IOException | RuntimeException e) {
                // The batch is not requeued. Forget the tracked size, since part of the batch may
                // already be on disk.
                size = -1;
                // Only the first failure is ever reported; the flag is never cleared.
                if (!failureReported) {
                    failureReported = true;
                    problem.accept("Could not write " + file + ": " + e);
                }
            }
        }
    }

    private void put(StringBuilder text, long bytes) throws IOException {
        // Empty when the first line of a batch forces a rotation; skips creating the file for
        // nothing.
        if (bytes == 0) return;
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ByteBuffer buf = ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
            while (buf.hasRemaining()) ch.write(buf);
            // Forces the content to disk on every run, metadata excluded.
            ch.force(false);
        }
        // Counted from the same UTF-8 encoding that was written.
        size += bytes;
    }

    private Path numbered(int n) {
        return file.resolveSibling(file.getFileName() + "." + n);
    }

    /** Shift {@code .1 .. .keep} up by one and move the live file to {@code .1}. */
    private void rotate() throws IOException {
        if (keep == 0) {
            Files.deleteIfExists(file);
        } else {
            // Oldest first: Files.move without REPLACE_EXISTING fails when the target exists, so
            // each slot must be vacated before the one below moves into it.
            Files.deleteIfExists(numbered(keep));
            // Example keep = 3: delete .3, move .2 to .3, .1 to .2, then the live file to .1.
            for (int i = keep - 1; i >= 1; i--) {
                if (Files.exists(numbered(i))) Files.move(numbered(i), numbered(i + 1));
            }
            if (Files.exists(file)) Files.move(file, numbered(1));
        }
        // Zero even when the live file did not exist.
        size = 0;
    }
}
