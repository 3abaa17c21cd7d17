package dev.vantage.module.cosmetic;

import dev.vantage.module.client.FindLogModule;

/**
 * One call whenever a finder marks a spot: hops the pet, pulses Find Pulse at the spot and
 * records it in the Find Log.
 */
public final class FindEvents {

    private FindEvents() {}

    /**
     * Incremented before any step runs, so it counts finds even when a step throws.
     */
    public static int marked;

    /** A finder found something. Hops the companion, pulses at the spot, and
     *  records it in the Find Log with what kind of spot it was. */
    public static void marked(String kind, String detail, double x, double y, double z) {
        marked++;
        // A throw from one step skips the steps after it and is swallowed.
        try {
            Pet p = Pet.active();
            if (p != null) p.hop();
            FindPulse f = FindPulse.active();
            if (f != null) f.pulse(x, y, z);
            FindLogModule l = FindLogModule.active();
            if (l != null) l.record(kind, detail, x, y, z);
        } catch (Throwable ignored) {}
    }

    /** A find with no known kind or detail. */
    public static void marked(double x, double y, double z) { marked("Find", "", x, y, z); }
}
