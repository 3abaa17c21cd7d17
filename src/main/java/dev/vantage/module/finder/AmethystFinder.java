/*
 * Amethyst version of the arrow finder: the setting below switches the searched block list between
 * clusters alone and clusters plus large buds, and ArrowFinder handles the arrow, alerts and
 * highlight.
 */
package dev.vantage.module.finder;

import dev.vantage.setting.BoolSetting;

/** Highlights fully grown amethyst clusters. */
public class AmethystFinder extends ArrowFinder {

    /**
     * The change hook replaces the whole block list each time, so turning the setting off goes
     * back to the single cluster ID.
     */
    public final BoolSetting buds = (BoolSetting) add(new BoolSetting("Large buds too",
            "Also count large amethyst buds", false))
            .onChange(() -> blocks.set(buds() ? java.util.List.of("amethyst_cluster", "large_amethyst_bud")
                    : java.util.List.of("amethyst_cluster")));

    private boolean buds() { return buds.on(); }

    /**
     * The 24 is the alert grouping radius in blocks that ArrowFinder uses.
     */
    public AmethystFinder() {
        super("Amethyst Finder", "Arrow + highlight to fully grown amethyst clusters",
                java.util.List.of("amethyst_cluster"),
                "Amethyst cluster", "AMETHYST", "cluster", "clusters", 24, 0xFFAD879B);
    }
}
