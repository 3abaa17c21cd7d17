/*
 * Registers stores weakly and runs their disk writes on one lazily created background thread, so
 * every submitted job runs alone and in submission order. Writers record the text waiting for a
 * file and a per-file count of writes in progress, both keyed by the normalized absolute path.
 * tick and flush visit every live Store, then every Writable. flush sends flush requests and then
 * waits for the writer to drain the queue.
 */
package dev.vantage.core.store;

import dev.vantage.core.Config;
import dev.vantage.core.Vantage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Stores {

    /**
     * Weak keys mean registration does not keep a store alive. Iterating the synchronized wrapper
     * needs its lock, so all() copies the keys while holding it.
     */
    private static final Map<Store, Boolean> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Any value of the vantage.ui property turns this on, even "false".
     */
    private static final boolean SYNCHRONOUS = System.getProperty("vantage.ui") != null;
    static final long FLUSH_WAIT_SECONDS = 60L;
    
    private static final Map<Path, Store.Memo> PENDING = new ConcurrentHashMap<>();
    private static final Map<Path, Integer> WRITING = new ConcurrentHashMap<>();
    private static ThreadPoolExecutor writer;

    private static final List<Writable> WRITABLES = new CopyOnWriteArrayList<>();

    public static void register(Writable w) {
        WRITABLES.add(w);
    }

    public static Executor writerExecutor() {
        // Work run through this executor joins the same queue as store writes, so it stays ordered
        // with them.
        return Stores::submit;
    }

    public static boolean synchronousWrites() {
        return SYNCHRONOUS;
    }

    private Stores() {
    }

    public static ChunkSetStore chunkSet(String name, Scope scope) {
        return ChunkSetStore.scoped(name, scope, Config::dir, Scope::current, System::currentTimeMillis);
    }

    static void register(Store s) {
        ALL.put(s, Boolean.TRUE);
    }

    static boolean synchronous() {
        return SYNCHRONOUS;
    }

    static void pending(Path file, Store.Memo text) {
        // Normalizing means two spellings of one file share a single entry.
        PENDING.put(file.toAbsolutePath().normalize(), text);
    }

    static Store.Memo pending(Path file) {
        return PENDING.get(file.toAbsolutePath().normalize());
    }

    static void written(Path file, Store.Memo text) {
        // The two-argument remove drops the entry only while it still holds this memo, so text
        // stored after this write began stays pending.
        PENDING.remove(file.toAbsolutePath().normalize(), text);
    }

    static void writing(Path file, int delta) {
        // Keeps a running count per file and removes the entry when the sum reaches zero, so
        // isWriting is a key check: +1, +1, -1 leaves 1, and a further -1 removes it.
        WRITING.merge(file.toAbsolutePath().normalize(), delta, (a, b) -> a + b == 0 ? null : a + b);
    }

    static boolean isWriting(Path file) {
        return WRITING.containsKey(file.toAbsolutePath().normalize());
    }

    /**
     * Synchronized so only one executor is ever made. With one thread and an unbounded queue, jobs
     * never overlap, and the daemon thread does not keep the JVM alive.
     */
    private static synchronized ThreadPoolExecutor writer() {
        if (writer == null) writer = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "Vantage storage");
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                });
        return writer;
    }

    static Future<?> submit(Runnable job) {
        return writer().submit(job);
    }

    private static List<Store> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.keySet());
        }
    }

    public static void tick() {
        for (Store s : all()) {
            // The store follows the scope before it ticks, so the tick works on the current scope.
            s.followScope();
            s.tick();
        }
        for (Writable w : WRITABLES) w.tick();
    }

    public static boolean flush() {
        // Requests go out before the barrier below, so any job they submit to the writer is queued
        // ahead of it.
        for (Store s : all()) s.flushRequest();
        for (Writable w : WRITABLES) w.flushRequest();
        
        return awaitWriter();
    }

    static boolean awaitWriter() {
        // This empty job can only finish after every job queued before it. Waiting on it waits for
        // those writes, for up to 60 seconds.
        Future<?> barrier = submit(() -> {
        });
        try {
            barrier.get(FLUSH_WAIT_SECONDS, TimeUnit.SECONDS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Vantage.LOG.warn("Waiting for the storage writer was interrupted", e);
        } catch (ExecutionException | TimeoutException e) {
            Vantage.LOG.warn("The storage writer did not finish", e);
        }
        return false;
    }

    public interface Writable {
        void tick();

        void flushRequest();
    }
}
