package dev.vantage.core.command;

import java.util.List;

/**
 * One argument of a command. It turns the text the player typed into a value, or into a reason
 * why it could not. It does not print. The caller decides how the reason looks.
 *
 * <p>{@code expects} and {@code suggest} get the arguments parsed before this one too, because a
 * value's shape depends on the setting typed a word earlier, and a setting's shape depends on the
 * module.</p>
 */
public abstract class Arg<T> {

    public final String name;
    public final String description;

    /**
     * Command.validate enforces that no required argument follows an optional one.
     */
    private boolean optional;

    protected Arg(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /** Make this argument optional. Optional arguments go last. */
    public Arg<T> optional() {
        this.optional = true;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    /** True only of an argument that takes the whole rest of the line. */
    public boolean rest() {
        // Command.validate allows this to be true only on the last argument.
        return false;
    }

    /** The shape of what this argument wants, one line. */
    public abstract String expects();

    /** The same, knowing what was typed before this argument. */
    public String expects(Parsed before) {
        // Ignores the earlier arguments unless a subclass overrides it.
        return expects();
    }

    /** Turn this argument's text into a value. */
    public abstract Parse<T> parse(String text, Parsed before);

    /** Words that can follow here. */
    public List<String> suggest(String partial, Parsed before) {
        // No suggestions unless overridden.
        return List.of();
    }
}
