package dev.vantage.core.command;

import java.util.ArrayList;
import java.util.List;

/** Parsed arguments ({@link Command#execute}). */
public final class Parsed {

    private final List<Object> values = new ArrayList<>(4);

    /**
     * Package-private, so only the interpreter adds values, one per argument, in order.
     */
    void add(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    /**
     * Whether the argument at this index was given: an optional word that was not given is null
     * or not there at all.
     */
    public boolean has(int index) {
        return index >= 0 && index < values.size() && values.get(index) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int index) {
        // Past the end gives null; a negative index throws. The cast is unchecked, so a wrong type
        // fails where the caller uses the value.
        return index < values.size() ? (T) values.get(index) : null;
    }
}
