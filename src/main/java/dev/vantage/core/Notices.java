package dev.vantage.core;

import dev.vantage.core.notify.Notify;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved-data problems. Each is logged when added and announced later, a few at a time, so many problems settle in a
 * few toasts rather than a flood of pop-ups. The full list stays in the log.
 */
public final class Notices {
    private record Notice(String source, String text, boolean shown) {}

    private static final List<Notice> ALL = new ArrayList<>();
    private static final int SHOWN_AT_ONCE = 4;

    private Notices() {}

    public static synchronized void add(String source, String text) {
        ALL.add(new Notice(source, text, false));
        Vantage.LOG.warn("{}: {}", source, text);
    }

    public static synchronized List<String> texts(String source) {
        List<String> out = new ArrayList<>();
        for (Notice n : ALL) if (n.source.equals(source)) out.add(n.text);
        return out;
    }

    /** Drops every notice from the given source. */
    public static synchronized void clear(String source) {
        ALL.removeIf(n -> n.source.equals(source));
    }

    public static synchronized boolean hasUnshown() {
        for (Notice n : ALL) if (!n.shown) return true;
        return false;
    }

    /** Announces what has not been announced yet, a few at a time. A no-op once everything has been shown. */
    public static synchronized void show() {
        List<Notice> fresh = new ArrayList<>();
        for (int i = 0; i < ALL.size(); i++) {
            Notice n = ALL.get(i);
            if (!n.shown) {
                fresh.add(n);
                ALL.set(i, new Notice(n.source, n.text, true));
            }
        }
        if (fresh.isEmpty()) return;
        int shown = Math.min(SHOWN_AT_ONCE, fresh.size());
        for (int i = 0; i < shown; i++) {
            Notify.warning(Notify.CORE, null, 0L, fresh.get(i).source + ": " + fresh.get(i).text);
        }
        if (fresh.size() > shown) {
            // The rest are summed up in one toast, under a generic source when they come from more than one.
            String source = fresh.get(0).source;
            for (Notice n : fresh) if (!n.source.equals(source)) source = "Saved data";
            Notify.warning(Notify.CORE, null, 0L,
                source + ": " + (fresh.size() - shown) + " more problem(s), listed in the log.");
        }
    }
}
