package dev.vantage.core.event;

import dev.vantage.core.Terms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bus. One typed {@link Channel} per event kind, so a listener names the event it hears and is
 * never called for another. No string tags.
 *
 * <p>Every listener carries its owner and priority and is attached and detached through a
 * {@link Group}. A handler fault goes to the {@link #faultSink fault sink} when one is set.
 *
 * <p>A channel is an array replaced wholesale on change and read in a plain loop: a listener added
 * mid-fire cannot corrupt the pass in progress. The array a fire iterates is a snapshot, so each
 * entry's {@link Entry#attached} flag is checked before its handler is called.
 */
public final class Events {

    private Events() {}

    /**
     * Keyed by Class identity. Every read and write of the map holds its monitor; each channel's
     * array is read without it.
     */
    private static final Map<Class<?>, Channel<?>> CHANNELS = new IdentityHashMap<>();
    private static volatile FaultSink sink;

    /** Route listener faults to the host. Without one, a fault propagates to the firing site. */
    public static void faultSink(FaultSink s) { sink = s; }

    /** The channel for {@code type}, created on first touch; cache it to skip the lookup. */
    @SuppressWarnings("unchecked")
    public static <E> Channel<E> channel(Class<E> type) {
        synchronized (CHANNELS) {
            // Two callers racing on a new type get the same Channel, since creation happens under
            // the map lock.
            return (Channel<E>) CHANNELS.computeIfAbsent(type, t -> new Channel<>(type));
        }
    }

    /**
     * Fire for whoever listens, looking the channel up by the event's class. Nothing registered
     * yet means no channel: that is "nobody listens", not a failed lookup.
     */
    @SuppressWarnings("unchecked")
    public static <E> void fire(E event) {
        Channel<E> c;
        // Looks up the exact runtime class, so a subclass event finds no channel registered for
        // its superclass.
        synchronized (CHANNELS) { c = (Channel<E>) CHANNELS.get(event.getClass()); }
        if (c != null) c.fire(event);
    }

    /** Live listeners belonging to {@code owner}, across every channel. */
    public static int liveCount(Owner owner) {
        int n = 0;
        synchronized (CHANNELS) {
            // Each channel's array is read once per loop, so a concurrent add or remove may or may
            // not be counted.
            for (Channel<?> c : CHANNELS.values())
                for (Entry<?> e : c.live) if (e.owner == owner) n++;
        }
        return n;
    }

    /** Every live listener on the bus. */
    public static int liveCount() {
        int n = 0;
        synchronized (CHANNELS) { for (Channel<?> c : CHANNELS.values()) n += c.live.length; }
        return n;
    }

    @FunctionalInterface public interface Handler<E> { void on(E event) throws Exception; }

    public interface Owner {
        String ownerName();
        /** Tie-break among listeners of equal priority: smaller fires first. */
        int ownerRank();
    }

    @FunctionalInterface public interface FaultSink {
        void fault(Owner owner, Class<?> event, Throwable error);
    }

    /** One declared listener. */
    private static final class Entry<E> {
        final Class<E> type;
        final Owner owner;
        final Handler<? super E> handler;
        final int priority;
        /** Declaration order: the final tie-break. */
        final int index;
        /** Raised by {@link Channel#add}, lowered by {@link Channel#remove}. */
        volatile boolean attached;

        Entry(Class<E> type, Owner owner, Handler<? super E> handler, int priority, int index) {
            this.type = type; this.owner = owner; this.handler = handler;
            this.priority = priority; this.index = index;
        }
    }

    /** Higher priority first, then smaller owner rank, then declaration order. */
    private static final Comparator<Entry<?>> ORDER =
            Comparator.<Entry<?>>comparingInt(e -> -e.priority)
                    .thenComparingInt(e -> e.owner.ownerRank())
                    .thenComparingInt(e -> e.index);

    /** A single event type's listener list. The array is replaced wholesale on change, so a fire
     * needs no lock and a listener added mid-fire cannot corrupt the loop. */
    public static final class Channel<E> {

        /**
         * Shared empty array: every channel starts on it and returns to it when its last listener
         * leaves.
         */
        private static final Entry<?>[] NONE = new Entry<?>[0];

        private final Class<E> type;

        private volatile Entry<?>[] live = NONE;
        /** Runs after a listener throws, before the fault is reported; its own exceptions are swallowed. */
        public volatile Runnable afterFault;

        private Channel(Class<E> type) { this.type = type; }

        public Class<E> type() { return type; }

        /** Dispatch {@code event} to every attached listener, in order. */
        @SuppressWarnings("unchecked")
        public void fire(E event) {
            if (Terms.off()) return; // nothing fires once off
            Entry<?>[] a = live;
            for (int i = 0; i < a.length; i++) {
                Entry<E> e = (Entry<E>) a[i];
                // A handler detaching its own group must not be asked again.
                if (!e.attached) continue;
                try {
                    e.handler.on(event);
                } catch (Throwable t) {
                    // The hook runs before the sink is consulted, so it also runs when the fault
                    // is rethrown.
                    Runnable af = afterFault;
                    if (af != null) try { af.run(); } catch (Throwable ignored) {}
                    FaultSink s = sink;
                    // Without a sink, a RuntimeException is rethrown as is, while checked
                    // exceptions and Errors are wrapped; listeners after it are not called.
                    if (s == null) throw t instanceof RuntimeException r ? r
                            : new IllegalStateException("listener of " + e.owner.ownerName() + " failed", t);
                    s.fault(e.owner, type, t); // reported; the fire goes on with the next listener
                }
            }
        }

        /** How many listener entries this channel fires. */
        public int size() { return live.length; }

        private synchronized void add(Entry<E> e) {
            // Copy, append, then sort: each add costs a full sort, and the array keeps ORDER
            // whatever the attach order.
            Entry<?>[] b = Arrays.copyOf(live, live.length + 1);
            b[b.length - 1] = e;
            Arrays.sort(b, ORDER);
            // Raised before the array is published.
            e.attached = true;
            live = b;
        }

        private synchronized void remove(Entry<E> e) {
            // Lowered first, so a fire still holding the old array skips it.
            e.attached = false;
            Entry<?>[] a = live;
            int at = -1;
            for (int i = 0; i < a.length; i++) if (a[i] == e) at = i;
            // An entry not in the array leaves the array unchanged, though its flag is still
            // lowered.
            if (at < 0) return;
            if (a.length == 1) { live = NONE; return; }
            Entry<?>[] b = new Entry<?>[a.length - 1];
            // Two copies close the gap. With length 4 and at 1, element 0 is copied, then elements
            // 2..3 go to 1..2.
            System.arraycopy(a, 0, b, 0, at);
            System.arraycopy(a, at + 1, b, at, a.length - at - 1);
            live = b;
        }
    }

    /** The listeners of one owner, attached and detached together. */
    public static final class Group {

        private final Owner owner;
        /**
         * Entries are never dropped. Detach only removes them from their channels, and the next
         * attach re-adds the same objects.
         */
        private final List<Entry<?>> declared = new ArrayList<>();
        private boolean attached;

        public Group(Owner owner) { this.owner = owner; }

        /** Default-priority listen. */
        public <E> Group listen(Class<E> type, Handler<? super E> handler) { return listen(type, 0, handler); }

        /** Declare a listener for {@code type}; it attaches and detaches with the group.
         * @param priority higher fires first. */
        @SuppressWarnings("unchecked")
        public synchronized <E> Group listen(Class<E> type, int priority, Handler<? super E> handler) {
            // declared.size() is the entry's position within this group, used as the final
            // tie-break; indexes from different groups can be equal.
            Entry<E> e = new Entry<>(type, owner, handler, priority, declared.size());
            declared.add(e);
            // The lock order is group, then channel; add and remove take no other lock.
            if (attached) channel(type).add(e); // declared while attached: joins at once
            return this;
        }

        /** Attach every declared listener. */
        public synchronized void attach() {
            if (attached) return;
            attached = true;
            for (Entry<?> e : declared) add(e);
        }

        /** Detach them. A no-op when not attached. */
        public synchronized void detach() {
            if (!attached) return;
            attached = false;
            for (Entry<?> e : declared) remove(e);
        }

        public synchronized boolean attached() { return attached; }

        public synchronized int declared() { return declared.size(); }

        @SuppressWarnings("unchecked")
        private static <E> void add(Entry<E> e) { channel(e.type).add(e); }
        @SuppressWarnings("unchecked")
        private static <E> void remove(Entry<E> e) { channel(e.type).remove(e); }
    }
}
