package dev.vantage.core.command;

/** Where a command puts what it says. */
public interface Reply {

    /**
     * The three kinds of answer; the default path in Commands logs all three alike.
     */
    void info(String text);

    void success(String text);

    void error(String text);
}
