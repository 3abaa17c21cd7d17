package dev.vantage.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** One command: its names, what it takes, and what it does. */
public final class Command {

    /** The code a command runs once its arguments have been parsed. */
    @FunctionalInterface
    public interface Run {
        void run(Parsed given, Reply reply);
    }

    public final String name;
    public final String description;
    /**
     * Aliases are not deduplicated, and nothing here checks them against other commands.
     */
    private final List<String> aliases = new ArrayList<>(2);
    private final List<Arg<?>> args = new ArrayList<>(3);
    private final List<String> notes = new ArrayList<>(2);
    /**
     * Available unless availableIf replaces this.
     */
    private BooleanSupplier available = () -> true;
    private Run run;
    // The module this command answers for: with it off the command says so and points at
    // the way back on.
    private String owner, ownerId;
    /**
     * Null means the command has no owner, and offAnswer always lets it run.
     */
    private BooleanSupplier ownerOn;
    private boolean whileOff;

    private Command(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public static Command named(String name, String description) {
        return new Command(name, description);
    }

    public Command alias(String... more) {
        aliases.addAll(List.of(more));
        return this;
    }

    public Command arg(Arg<?> arg) {
        args.add(arg);
        return this;
    }

    /** A line of extra explanation for this command. */
    public Command note(String text) { notes.add(text); return this; }

    /** Whether the command is available at all. */
    public Command availableIf(BooleanSupplier condition) {
        available = condition;
        return this;
    }

    /**
     * The module this command answers for. With it off the command still listens, but it replies
     * what is off and how to turn it back on.
     */
    public Command ownedBy(String name, String id, BooleanSupplier on) {
        this.owner = name;
        this.ownerId = id;
        this.ownerOn = on;
        return this;
    }

    /** For a command that works while its owner is off. */
    public Command usableWhileOff() {
        this.whileOff = true;
        return this;
    }

    /** The answer to give in place of this command's real one, while its owner is off, or null to run. */
    String offAnswer(char prefix) {
        if (ownerOn == null || whileOff || ownerOn.getAsBoolean()) return null;
        // Example: with prefix '.', name "StorageESP" and id "storage-esp", this gives "StorageESP
        // is off. Turn it on with .toggle storage-esp".
        return owner + " is off. Turn it on with " + prefix + "toggle " + ownerId;
    }

    public Command runs(Run code) {
        this.run = code;
        return this;
    }

    public List<String> aliases() {
        // Copies, so callers cannot change the command's lists.
        return List.copyOf(aliases);
    }

    public List<Arg<?>> args() {
        return List.copyOf(args);
    }

    /** Notes on how this command works. */
    public List<String> notes() {
        return List.copyOf(notes);
    }

    public boolean available() {
        return available.getAsBoolean();
    }

    /** Runs the command's code with the parsed arguments. */
    void execute(Parsed parsed, Reply reply) {
        // run is null until runs() is called. validate rejects a command without code, so this
        // throws if validate was skipped.
        run.run(parsed, reply);
    }

    /** Whether a typed word is this command, under either its name or an alias. */
    boolean answersTo(String word) {
        // Exact and case-sensitive. validate keeps names and aliases lowercase.
        return name.equals(word) || aliases.contains(word);
    }

    /** The one-line shape: {@code <name>} required, [name] optional, ... takes the rest. */
    public String usage(char prefix) {
        StringBuilder sb = new StringBuilder().append(prefix).append(name);
        for (Arg<?> a : args) {
            // Example: a required module, then an optional rest-of-line note gives ".cmd <module>
            // [note...]".
            sb.append(' ').append(a.isOptional() ? "[" : "<").append(a.name).append(a.rest() ? "..." : "").append(a.isOptional() ? "]" : ">");
        }
        return sb.toString();
    }

    /** Fail at definition time, never in front of a player. */
    void validate() {
        // Lowercase, starting with a letter, then letters, digits or hyphens. "storage-esp"
        // passes, while "Toggle" and "2x" fail.
        if (!name.matches("[a-z][a-z0-9-]*")) throw new IllegalArgumentException("bad command name '" + name + "'");
        for (String a : aliases) {
            if (!a.matches("[a-z][a-z0-9-]*")) throw new IllegalArgumentException("bad alias '" + a + "' of " + name);
        }
        if (run == null) throw new IllegalArgumentException("command " + name + " has no code");
        // Required arguments come first, and only the last argument may take the rest of the line.
        boolean optionalSeen = false;
        for (int i = 0; i < args.size(); i++) {
            Arg<?> a = args.get(i);
            if (optionalSeen && !a.isOptional()) throw new IllegalArgumentException(name + ": a required argument after an optional one");
            optionalSeen |= a.isOptional();
            // Whether optional or required, a rest-of-line argument must be the last one.
            if (a.rest() && i != args.size() - 1) throw new IllegalArgumentException(name + ": only the last argument can take the rest of the line");
        }
    }
}
