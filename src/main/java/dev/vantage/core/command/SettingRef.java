package dev.vantage.core.command;

import java.util.List;

/** One setting, as much of it as the line and the completion need. */
public interface SettingRef extends Named {

    String description();

    String expects();

    String current();

    /** Why this text cannot be the value, or null. Applies nothing. */
    String problem(String text);

    /** Applies the text and returns what the value reads back as. */
    String apply(String text);

    /**
     * The words this setting takes that a partial word could become. Empty for a setting with
     * no fixed set of words.
     */
    List<String> suggest(String partial);

    void reset();

    /**
     * Whether the value is the one reset would restore.
     */
    boolean isDefault();
}
