package dev.vantage.core.notify;

/** What kind of news a notification is. */
public enum Level {
    /** Something happened that is worth a line in chat. */
    INFO,
    /** Something completed. */
    SUCCESS,
    /** Something is off but the player can keep playing. */
    WARNING,
    /** Something failed. Errors skip the per-owner fairness cap. */
    ERROR
}
