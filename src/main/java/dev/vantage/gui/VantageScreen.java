package dev.vantage.gui;

/**
 * A screen whose {@link MenuKit} buttons report clicks back here by id.
 */
public interface VantageScreen {
    /**
     * Receives the id given to the kit's button or pill. Both screens log ids they do not know.
     */
    void act(String id);
}
