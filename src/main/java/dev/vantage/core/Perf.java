package dev.vantage.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frame profiler: accumulates time per label and, with {@code -Dvantage.prof=true},
 * prints a sorted report every 10 seconds. Stutter records and the smoothed
 * per-module figures work without the flag.
 */
public final class Perf {

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    public static final boolean LOG = Boolean.getBoolean("vantage.prof");

    // [0] accumulated nanos, [1] calls, [2] worst single-call nanos (cleared by reset()).
    private static final Map<String, long[]> sums = new HashMap<>();
    private static long frames;
    private static long since = System.currentTimeMillis();

    private Perf() {}

    /**
     * Feeds both the totals since reset() and this frame's per-key figures; a key seen for the
     * first time starts from zeroed entries.
     */
    public static void add(String key, long ns) {
        long[] v = sums.computeIfAbsent(key, k -> new long[3]);
        v[0] += ns;
        v[1]++;
        if (ns > v[2]) v[2] = ns;
        long[] c = cur.computeIfAbsent(key, k -> new long[2]);
        c[0] += ns;
        c[1]++;
    }

    // Per-frame nanos and calls PER KEY, cleared at the end of every frame. Keys are
    // "<module> <hook>", e.g. "walk 3d" or "walk tick".
    private static final Map<String, long[]> cur = new HashMap<>();
    private static long lastFrameNs;
    private static long lastStutterMs;
    private static long stutters;           // this process, for the stutter.log cap
    private static double avgMs = -1;       // smoothed FRAME time, the disturbance baseline
    private static final double STUTTER_MS = 25.0; // shortest frame that can count as a stutter
    private static final int STUTTER_MAX = 300;    // a stutter storm must not fill the disk

    /** When set, frame() folds per-module hook time into the smoothed figures. */
    public static volatile boolean track;

    /** Total milliseconds a label has cost since the last reset. */
    public static double totalMs(String key) {
        long[] v = sums.get(key);
        return v == null ? 0 : v[0] / 1e6;
    }

    /** Worst single-call milliseconds since the last reset: catches a rare slow pass an average hides. */
    public static double worstMs(String key) {
        long[] v = sums.get(key);
        return v == null ? 0 : v[2] / 1e6;
    }

    public static long calls(String key) {
        long[] v = sums.get(key);
        return v == null ? 0 : v[1];
    }

    // Smoothed per-module frame milliseconds. A module's share is summed across its
    // hook keys ("walk 3d"+"walk tick" -> walk).
    private static final Map<String, double[]> EMA = new HashMap<>();

    public static double msFor(String module) {
        Double t = TEST_MS.get(module);
        if (t != null) return t; // a test pins the reading deterministically, no smoothing race
        double[] v = EMA.get(module);
        return v == null ? 0 : v[0];
    }

    /** Tests pin module readings here instead of waiting out the EMA. */
    public static final Map<String, Double> TEST_MS = new HashMap<>();

    /**
     * Returns null when no module reaches minMs. Because of >=, a tie goes to the entry seen
     * later, and pinned TEST_MS readings are checked last, so they win a tie against a smoothed
     * one.
     */
    public static String heaviest(double minMs) {
        String best = null; // starting at a MINIMUM: an idle client (everything ~0)
        double top = minMs; // blames nothing instead of whichever module sorts first
        for (Map.Entry<String, double[]> e : EMA.entrySet()) { // real play
            if (e.getValue()[0] >= top) { top = e.getValue()[0]; best = e.getKey(); }
        }
        for (Map.Entry<String, Double> e : TEST_MS.entrySet()) {
            if (e.getValue() >= top) { top = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    /** Fold this frame's per-module hook time into the smoothed figures. */
    private static void smooth() {
        Map<String, Double> now = new HashMap<>();
        // Only the per frame hooks ("tick", "3d", "2d") count; other labels are ignored.
        for (Map.Entry<String, long[]> e : cur.entrySet()) {
            String k = e.getKey();
            int sp = k.lastIndexOf(' ');
            // A key with no space, or one that starts with a space, has no module name and is
            // skipped.
            if (sp <= 0) continue;
            String hook = k.substring(sp + 1);
            if (!hook.equals("tick") && !hook.equals("3d") && !hook.equals("2d")) continue;
            // Sums one module's hooks for this frame, e.g. "walk 3d" 1.2 ms + "walk tick" 0.3 ms
            // gives walk 1.5 ms.
            now.merge(k.substring(0, sp), e.getValue()[0] / 1e6, Double::sum);
        }
        // Exponential smoothing at 5% per frame. A new module starts at 0, so a steady 2 ms reads
        // 0.1 ms after one frame and takes about 13.5 frames to close half the gap.
        for (Map.Entry<String, Double> e : now.entrySet())
            EMA.computeIfAbsent(e.getKey(), k -> new double[1])[0] +=
                    (e.getValue() - EMA.get(e.getKey())[0]) * 0.05;
        // Decaying by 0.95 matches the 5% pull toward a reading of 0, so an absent module fades at
        // the same rate it would if it reported zero.
        for (Map.Entry<String, double[]> e : EMA.entrySet()) // a module going absent must decay, not freeze
            if (!now.containsKey(e.getKey())) e.getValue()[0] *= 0.95;
    }

    /** Call once per rendered frame, after the hooks finish. */
    public static void frame() {
        // Smoothing only while tracked; stutter detection runs regardless of vantage.prof.
        if (track) smooth();

        frames++;
        long now = System.nanoTime();
        // A lastFrameNs of 0 means no frame was seen yet; the first call only records the
        // timestamp.
        if (lastFrameNs != 0) {
            // Example: with a 16.7 ms baseline a frame must exceed 66.8 ms to count; with a 5 ms
            // baseline the 25 ms floor decides instead.
            double ms = (now - lastFrameNs) / 1e6;
            if (avgMs < 0) avgMs = ms; // first real frame sets the baseline
            // A stutter is a frame that takes several times longer than usual, so it is
            // measured against OUR OWN recent frame time rather than a fixed number. The
            // smoothing below is pulled toward a spike only 5% per frame, so one spike
            // barely moves the baseline.
            if (ms > STUTTER_MS && ms > 4.0 * avgMs && avgMs < 1000) stutter(ms);
            // A long hitch must not teach the baseline that it is normal: frames of a
            // second or more do not feed the average.
            if (ms < 1000) avgMs += (ms - avgMs) * 0.05;
        }
        lastFrameNs = now;
        // Cleared only after smooth() and stutter() have read this frame's hook times.
        cur.clear();

        // The report only appears with vantage.prof on, at most once per 10 s window, and reset()
        // starts the next window.
        if (!LOG || System.currentTimeMillis() - since < 10_000) return;
        for (String line : report()) Vantage.LOG.info("perf {}", line);
        reset();
    }

    /** One-line stutter record into stutter.log, plus an INFO line into the main log. */
    private static void stutter(double frameMs) {
        long wall = System.currentTimeMillis();
        // At most one record per second and 300 per process; stutters is never reset.
        if (wall - lastStutterMs < 1000 || stutters >= STUTTER_MAX) return; // one storm must not flood either file
        lastStutterMs = wall;
        stutters++;

        // This sums every key recorded this frame, not just the tick/3d/2d hooks.
        long ours = 0;
        for (long[] c : cur.values()) ours += c[0];
        java.util.List<Map.Entry<String, long[]>> all = new java.util.ArrayList<>(cur.entrySet());
        all.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0])); // per-frame hook ns, the stutter question

        StringBuilder sb = new StringBuilder();
        sb.append(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss").format(java.time.LocalTime.now()));
        sb.append(String.format(" frame %.1f ms (avg %.1f) vantage %.2f ms:", frameMs, avgMs, ours / 1e6));
        int n = 0;
        for (Map.Entry<String, long[]> e : all) {
            // The list is sorted in descending order, so the first entry under 0.1 ms ends it; at
            // most six are shown.
            if (n++ >= 6 || e.getValue()[0] < 100_000) break; // 0.1 ms floor keeps the line readable
            sb.append(String.format("  %s %.2f ms x%d", e.getKey(), e.getValue()[0] / 1e6, e.getValue()[1]));
        }
        // A spike Vantage barely touched was not caused by it; say so.
        if (ours < frameMs * 1e6 * 0.20) sb.append("  (not Vantage: GC, chunk builds or another mod)");
        String line = sb.toString();
        Vantage.LOG.info("stutter {}", line);
        dev.vantage.core.log.DataLogs.appendGlobal("stutter.log", 1 << 20, 2, line);
    }

    public static List<String> report() {
        // Clamped to 1 ms so the fps figure never divides by zero right after a reset.
        double sec = Math.max(0.001, (System.currentTimeMillis() - since) / 1000.0);
        List<Map.Entry<String, long[]>> all = new ArrayList<>(sums.entrySet());

        all.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        List<String> out = new ArrayList<>();
        long total = 0;
        for (Map.Entry<String, long[]> e : all) total += e.getValue()[0];
        out.add(String.format("frames %d (%.0f fps), vantage total %.2f ms/frame",
                frames, frames / sec, frames == 0 ? 0 : total / 1e6 / frames));
        int n = 0;
        for (Map.Entry<String, long[]> e : all) {
            if (n++ >= 14) break;
            long ns = e.getValue()[0], calls = e.getValue()[1];
            out.add(String.format("%-34s %8.1f ms  %6.3f ms/frame  %7d calls  worst %6.2f ms",
                    e.getKey(), ns / 1e6, frames == 0 ? 0 : ns / 1e6 / frames, calls,
                    e.getValue()[2] / 1e6));
        }
        // Spikes ranked by worst single call: the average hides a rare slow call.
        all.sort((a, b) -> Long.compare(b.getValue()[2], a.getValue()[2]));
        out.add("spikes (worst single call):");
        n = 0;
        for (Map.Entry<String, long[]> e : all) {
            // Sorted by worst call in descending order, so the first entry under 0.2 ms ends the
            // list; at most eight are shown.
            if (n++ >= 8 || e.getValue()[2] < 200_000) break;
            out.add(String.format("  %-32s worst %6.2f ms  (%d calls)", e.getKey(),
                    e.getValue()[2] / 1e6, e.getValue()[1]));
        }
        return out;
    }

    /**
     * Clears only the report totals; cur, the smoothed figures, the stutter baseline and the
     * stutter counters survive.
     */
    public static void reset() {
        sums.clear();
        frames = 0;
        since = System.currentTimeMillis();
    }
}
