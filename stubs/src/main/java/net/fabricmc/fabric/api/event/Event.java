// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A plain list of listeners; the host calls each in turn. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /**
     * Replaces Fabric's invoker(), which this stub lacks.
     */
    public List<T> listeners() { return listeners; }
}
