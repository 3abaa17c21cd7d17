package dev.vantage.core.command;

/**
 * {@link #value()} when {@link #ok()}, otherwise {@link #problem()}. The error is something you say out.
 */
public record Parse<T>(T value, String problem) {

    public static <T> Parse<T> ok(T value) {
        return new Parse<>(value, null);
    }

    public static <T> Parse<T> fail(String problem) {
        return new Parse<>(null, problem);
    }

    public boolean ok() {
        // Success depends only on problem being null, so ok(null) succeeds with a null value and a
        // fail needs a non-null problem.
        return problem == null;
    }
}
