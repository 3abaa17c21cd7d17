package dev.vantage.core.command;

import java.util.Locale;

/**
 * The input line: which character it starts with, and what the first word is.
 *
 * <p>Shared by every entry point into {@link Commands}, so the prefix check means the same
 * everywhere.
 *
 * <p>The prefix is configurable. {@code /} is refused by {@link #problemWith} because it starts a
 * server command.
 */
public final class CommandLine {

    private CommandLine() {}

    /** The default prefix. */
    public static final char DEFAULT = '.';

    /**
     * Volatile so a prefix set on one thread is seen by the next line read on another.
     */
    private static volatile char prefix = DEFAULT;

    public static char prefix() {
        return prefix;
    }

    /**
     * Takes any character; checking it with problemWith first is up to the caller.
     */
    public static void setPrefix(char c) {
        prefix = c;
    }

    /**
     * Why this text cannot be the prefix, or null if it can.
     */
    public static String problemWith(String text) {
        if (text == null || text.length() != 1) return "the prefix is one character";
        char c = text.charAt(0);
        if (Character.isLetterOrDigit(c)) return "the prefix cannot be a letter or a digit";
        if (Character.isWhitespace(c) || Character.isISOControl(c)) return "the prefix cannot be a space";
        if (c == '/') return "the prefix cannot be / because that starts a server command";
        // A surrogate on its own is only half a character, which cannot be typed.
        if (Character.isSurrogate(c)) return "the prefix is one character the keyboard can type";
        return null;
    }

    /** Whether this line is <em>meant</em> as a command: the prefix followed by a letter. */
    public static boolean isAttempt(String line) {
        if (line == null) return false;
        String t = line.stripLeading();
        // Two characters at least, and a letter second, so a lone prefix, "..." or ".5" stay plain
        // chat.
        return t.length() >= 2 && t.charAt(0) == prefix && Character.isLetter(t.charAt(1));
    }

    /** The word after the prefix, lower case: {@code generate} for {@code .generate 50}. */
    public static String word(String line) {
        String t = line.stripLeading();
        // Starts past the prefix and expects a line that passed isAttempt: ".Generate 50" gives
        // "generate".
        int end = 1;
        while (end < t.length() && !Character.isWhitespace(t.charAt(end))) end++;
        return t.substring(1, end).toLowerCase(Locale.ROOT);
    }
}
