package dev.vantage.core.command;

import java.util.List;

/**
 * One module, as much of it as the commands need: its description, category, whether it is on,
 * and which settings hang off it.
 */
public interface ModuleRef extends Named {

    /** One sentence about what this does. */
    String description();

    /** The category it sits under in the menu. */
    String category();

    /**
     * Whether it is on now; setOn changes it.
     */
    boolean on();

    /** Turns it on or off. */
    void setOn(boolean on);

    /** The settings that can be read back and changed from a line. */
    List<? extends SettingRef> settings();
}
