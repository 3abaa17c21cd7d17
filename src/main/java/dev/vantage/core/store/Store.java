package dev.vantage.core.store;

import dev.vantage.core.Notices;
import dev.vantage.core.Vantage;
import dev.vantage.core.io.SafeFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A saved file that is written in the background after it was changed.
 *
 * <ul>
 *   <li>A change calls {@link #markDirty}; a later {@link #tick} makes the request once
 *       {@link #INTERVAL_MS} has passed since the last one.</li>
 *   <li>{@link #flush} makes the request now and waits for the writer.</li>
 *   <li>A failed write is logged once and the store is marked dirty again, so it is tried at the next
 *       request.</li>
 * </ul>
 *
 * The file is written by {@link SafeFile}; this only says when.
 */
abstract class Store {
    /** The minimum time between two requests made by {@link #tick}. */
    static final long INTERVAL_MS = 1_000;

    /** The store's name, used in log lines and notices. */
    final String name;
    /** Where the file is; may give {@code null}. */
    final Supplier<Path> path;
    private final LongSupplier clock;

    private volatile boolean dirty;
    /** No request has been served yet, so the first one is due at once. */
    private volatile long lastRequest = Long.MIN_VALUE / 2;
    private volatile boolean failureLogged;
    /** How many writes have succeeded. */
    private final AtomicInteger saves = new AtomicInteger();
    /** The newest pending write per file; the worker takes it, so only the latest contents are written. */
    private final Map<Path, Job> latest = new ConcurrentHashMap<>();

    Store(String name, Supplier<Path> path, LongSupplier clock) {
        this.name = name;
        this.path = path;
        this.clock = clock;
        Stores.register(this);
    }

    /** Marks the file as changed; in a synchronous session it is flushed at once. */
    public void markDirty() {
        dirty = true;
        // In a synchronous session every change is written before markDirty returns.
        if (Stores.synchronous()) flush();
    }

    /** Whether a change has been made that has not been requested yet. */
    public boolean dirty() {
        return dirty;
    }

    /** How many writes have succeeded. */
    public int saves() {
        return saves.get();
    }

    /** Requests a write of anything pending and waits until the writer is done. */
    public void flush() {
        flushRequest();
        Stores.awaitWriter();
    }

    /** Requests a write once the store is dirty and {@link #INTERVAL_MS} has passed since the last request. */
    final void tick() {
        // A clean store never makes a request from tick, however long ago the last one was.
        if (dirty && clock.getAsLong() - lastRequest >= INTERVAL_MS) requestNow();
    }

    /** Requests a write now if {@link #needsRequest} says so. */
    void flushRequest() {
        if (needsRequest()) requestNow();
    }

    /** Whether {@link #flushRequest} would do anything. */
    boolean needsRequest() {
        return dirty;
    }

    /** Stamps the time, clears the dirty mark and makes the request. */
    final void requestNow() {
        // Cleared before request, so a change made during it or a failure sets the mark again.
        lastRequest = clock.getAsLong();
        dirty = false;
        request();
    }

    /** Does nothing here; a store may override it. */
    void followScope() {
    }

    /** Clears the dirty mark without writing. */
    final void clearDirty() {
        dirty = false;
    }

    /** Keeps the dirty mark, so the request is made again later. */
    final void stayDirty() {
        dirty = true;
    }

    /** Hands the pending contents to the background writer. */
    abstract void request();

    /** A single write to be done outside the drawing thread. */
    interface Job {
        void run() throws IOException;
    }

    /** Runs {@code job} on the writer, counting it as a write in progress on {@code file} until it ends. */
    final void submitInOrder(Path file, Job job) {
        // Counted before submitting, so waitFor sees the write even before the worker starts it.
        Stores.writing(file, 1);
        Stores.submit(() -> {
            try {
                run(job);
            } finally {
                // In finally, so a failed job still ends the count.
                Stores.writing(file, -1);
            }
        });
    }

    /** The text of a pending write, made once on first use. */
    static final class Memo {
        private final Supplier<String> make;
        private String text;

        Memo(Supplier<String> make) {
            this.make = make;
        }

        synchronized String get() {
            // A supplier that returns null is called again on the next get.
            if (text == null) text = make.get();
            return text;
        }
    }

    /**
     * Queues a write of {@code file} with the text as it is when the writer reaches it; a later request
     * for the same file replaces the pending entry. {@code valid} is passed to {@link SafeFile#write}.
     */
    final void submitFile(Path file, Supplier<String> text, Predicate<String> valid) {
        Memo memo = new Memo(text);
        // Registered before queuing, so read sees the newest text even before it reaches disk.
        Stores.pending(file, memo);
        // Keyed by the normalized absolute path, so different spellings of one file share one
        // entry.
        latest.put(file.toAbsolutePath().normalize(), () -> {
            SafeFile.write(file, memo.get(), valid);
            Stores.written(file, memo);
        });
        // Each request adds a task, but only the first to run finds the entry: three requests
        // before the worker runs write once, with the third text.
        Stores.submit(() -> {
            // An earlier task may already have taken the newest entry.
            Job j = latest.remove(file.toAbsolutePath().normalize());
            if (j != null) run(j);
        });
    }

    /** The text of {@code file}: a pending write's if there is one and it is readable, else what is on disk. */
    final SafeFile.Read read(Path file, Predicate<String> valid) {
        Memo m = Stores.pending(file);
        if (m != null) {
            String text = m.get();
            // A pending text that fails the check is ignored and the disk copy is read.
            if (valid.test(text)) return new SafeFile.Read(text, false, null);
        }
        return SafeFile.read(file, valid);
    }

    /** Requests a write of pending changes before the store moves to another file. */
    final void handOver() {
        if (dirty()) requestNow();
    }

    /** Waits for the writer if {@code file} is being written. */
    final void waitFor(Path file) {
        if (Stores.isWriting(file)) Stores.awaitWriter();
    }

    /**
     * Runs a job on the writer's thread and counts a success. A failure is logged once and marks the
     * store dirty for another try.
     */
    private void run(Job job) {
        try {
            job.run();
            saves.incrementAndGet();
            // Reset after a success, so the next failure is logged again.
            failureLogged = false;
        } catch (IOException | RuntimeException e) {
            if (!failureLogged) Vantage.LOG.warn("Could not save {} (tried again at the next request)", name, e);
            failureLogged = true;
            // A store may override retry to do more than mark itself dirty.
            retry();
        }
    }

    /** Marks the store dirty so the failed write is requested again. */
    void retry() {
        dirty = true;
    }

    /** Tells the player when the file was damaged or missing and what was loaded instead. */
    final void report(Path p, SafeFile.Read r) {
        String file = p.getFileName().toString();
        String kept = r.badCopy() == null ? "" : " The damaged file was kept as " + r.badCopy().getFileName() + ".";
        if (r.damaged()) {
            Notices.add("Saved data", r.ok()
                    ? file + " was damaged, so the last good copy was loaded." + kept
                    : file + " was damaged and there was no usable backup, so it starts empty." + kept
                    + " It is not changed until you change something.");
        } else if (r.fromBackup()) {
            Notices.add("Saved data", file + " was missing, so the backup copy was loaded.");
        }
    }
}
