package dev.vantage.core.chunk;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The one queue chunk work goes through. Keyed, so an owner whose content changed recomputes
 * once over the newest work, not once per event. Bounded by a budget: a job that does not finish
 * is re-queued behind the jobs that had not had their turn, instead of blocking them.
 *
 * <p>Deduplication is by (owner, kind, chunk). Resubmitting replaces the pending job in place
 * and keeps its position.</p>
 *
 * <p>Stale work is shed when dequeued: if the owner was turned off, the chunk unloaded, the world
 * changed, or the chunk's generation moved past the job's, the job never runs.</p>
 */
public final class WorkQueue {

    /**
     * The dedup key. Submitting the same owner, kind and chunk again replaces the pending job.
     */
    private record Key(Object owner, String kind, long chunk) {
    }

    /**
     * Mutable, so a resubmit can swap the job in place and keep the entry's queue position.
     */
    private static final class Entry {
        final Key key;
        Job job;
        int generation;
        int world;

        Entry(Key key, Job job, int generation, int world) {
            this.key = key; this.job = job; this.generation = generation; this.world = world;
        }
    }

    /**
     * Every job waiting in fresh or carry, plus unfinished jobs re-queued to next. A job is
     * removed from here just before it runs.
     */
    private final Map<Key, Entry> byKey = new HashMap<>();
    /** Brand-new work, drained only once every partially done job has had this pass's turn. */
    private final ArrayDeque<Entry> fresh = new ArrayDeque<>();
    /** Partially done jobs, carried to the next dequeue in round-robin order. */
    private ArrayDeque<Entry> carry = new ArrayDeque<>(), next = new ArrayDeque<>();

    /**
     * deferrals counts calls that ran out of budget with work still queued.
     */
    private long runs, dropped, deferrals;
    /* Why dropped work was dropped. */
    private long dropOwnerOff, dropUnloaded, dropStale, dropCleared;
    private int peak;

    public void submit(Object owner, String kind, long chunk, Job job, int generation, int world) {
        Key k = new Key(owner, kind, chunk);
        Entry e = byKey.get(k);
        // Replaces job, generation and world, but not the position. An unfinished job waiting in
        // carry picks up the new job there.
        if (e != null) {
            e.job = job;
            e.generation = generation; e.world = world;
            return;
        }
        e = new Entry(k, job, generation, world);
        byKey.put(k, e);
        fresh.addLast(e);
        if (byKey.size() > peak) peak = byKey.size();
    }
    public int peak() { return peak; }
    /**
     * Resets to the current length, not zero, so the new peak is never below what is queued.
     */
    public void resetPeak() { peak = byKey.size(); }
    public int length() { return byKey.size(); }
    public long runs() { return runs; }

    /** Jobs {@code owner} has queued and not yet run. */
    public int pending(Object owner) {
        int n = 0;
        // A linear pass over every pending key, compared by identity.
        for (Key k : byKey.keySet()) if (k.owner == owner) n++;
        return n;
    }
    public long deferrals() { return deferrals; }
    public long dropped() { return dropped; }

    /**
     * Everything still pending is counted as dropped for the cleared reason.
     */
    public void clear() { dropped += byKey.size(); dropCleared += byKey.size(); byKey.clear(); fresh.clear(); carry.clear(); next.clear(); }

    /** Clear all of an owner's pending work. Returns how many jobs were dropped. */
    public int cancel(Object owner) {
        int before = byKey.size();
        // Removed by owner identity from the map and from all three deques, so no stale entry
        // survives in any of them.
        byKey.values().removeIf(e -> e.key.owner == owner);
        fresh.removeIf(e -> e.key.owner == owner);
        carry.removeIf(e -> e.key.owner == owner);
        next.removeIf(e -> e.key.owner == owner);
        int n = before - byKey.size(); dropped += n; dropOwnerOff += n;
        return n;
    }

    /**
     * Run jobs under {@code budget} and return how many ran. The budget is consumed across
     * all of them. A job that returns unfinished is re-queued and resumes on the next call,
     * ahead of fresh work. It is not run again before then.
     */
    public int run(Budget budget, Rules rules) {
        int ran = 0;
        // Always runs one live job per call, even with no time left. Dropped jobs don't count
        // toward that.
        while (ran == 0 || budget.hasTimeLeft()) {
            // Jobs carried over from the last call go before any new work.
            Entry e = carry.pollFirst();
            if (e == null) e = fresh.pollFirst();
            if (e == null) break;
            // Removes the key only while it still maps to this entry. A resubmit while the job
            // runs creates a separate entry in fresh.
            byKey.remove(e.key, e);
            // A job whose generation equals or exceeds the chunk's runs. The reason counters
            // follow the order of this condition, and a world change is counted as cleared.
            if (!rules.ownerOn(e.key.owner) || !rules.loaded(e.key.chunk)
                    || e.world != rules.world() || e.generation < rules.generation(e.key.chunk)) {
                dropped++;
                if (!rules.ownerOn(e.key.owner)) dropOwnerOff++;
                else if (!rules.loaded(e.key.chunk)) dropUnloaded++;
                else if (e.world != rules.world()) dropCleared++;
                else dropStale++;
                continue;
            }
            ran++;
            runs++;
            // Starts true, so a job that throws is not re-queued.
            boolean done = true;
            budget.begin();
            try { done = e.job.run(budget); }
            catch (Throwable t) { rules.failed(e.key.owner, e.key.kind, t); }
            finally { budget.end(); }
            // Goes to next, not carry, so it cannot run again this call. If a newer submission
            // took the key meanwhile, this unfinished entry is dropped instead.
            if (!done && byKey.putIfAbsent(e.key, e) == null) next.addLast(e);
        }
        // A deferral means the budget ran out with work still waiting.
        if (ran > 0 && !budget.hasTimeLeft() && !(fresh.isEmpty() && carry.isEmpty() && next.isEmpty()))
            deferrals++;
        // Jobs still unserved this call lead the next one, ahead of whatever was re-queued.
        for (Iterator<Entry> it = carry.descendingIterator(); it.hasNext(); ) next.addFirst(it.next());
        carry.clear();
        // Swaps the two deques so neither is reallocated. next is empty afterwards.
        ArrayDeque<Entry> t = carry; carry = next; next = t;
        return ran;
    }

    /** Summary line. */
    public String summary() {
        return "work queue: runs " + runs + ", dropped " + dropped
                + " (owner off " + dropOwnerOff + ", unloaded " + dropUnloaded
                + ", stale " + dropStale + ", cleared " + dropCleared
                + "), deferrals " + deferrals + ", peak " + peak();
    }
}
