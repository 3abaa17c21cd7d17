package dev.vantage.core;

import dev.vantage.core.log.ClientLog;

/** Shared identity for the whole mod: its log and display name. */
public final class Vantage {

    /**
     * One shared log for every class in the mod.
     */
    public static final ClientLog LOG = new ClientLog();

    /** The mod's display name. */
    public static final String NAME = "Vantage";

    private Vantage() {}
}
