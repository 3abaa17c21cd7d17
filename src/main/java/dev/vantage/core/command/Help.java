/*
 * Builds help text from the registry. listing gives one line per available command with its usage
 * and description, and explain spells out one command with its aliases, arguments and notes. Both
 * read the prefix on every call, so a changed prefix shows at once.
 */
package dev.vantage.core.command;

/**
 * The help text: a listing of the available commands, and the explanation of one.
 */
public final class Help {

    private Help() {}

    public static String listing(Commands reg) {
        char p = CommandLine.prefix();
        StringBuilder sb = new StringBuilder("Commands (" + p + "help <command> explains one):");
        // Only available commands are listed, matching find, which treats a switched-off command
        // as unknown.
        for (Command c : reg.available()) {
            sb.append("\n  ").append(c.usage(p)).append("  -  ").append(c.description);
        }
        return sb.toString();
    }

    public static String explain(Command c) {
        char p = CommandLine.prefix();
        StringBuilder sb = new StringBuilder(c.usage(p)).append("\n  ").append(c.description);
        if (!c.aliases().isEmpty()) {
            sb.append("\n  also: ").append(String.join(", ",
                    c.aliases().stream().map(x -> p + x).toList()));
        }
        for (Arg<?> a : c.args()) {
            // Optional arguments are shown in square brackets, required ones in angle brackets.
            sb.append("\n  ").append(a.isOptional() ? "[" : "<").append(a.name).append(a.isOptional() ? "]" : ">")
                    .append(": ").append(a.description).append(" (").append(a.expects()).append(")");
        }
        for (String n : c.notes()) sb.append("\n  ").append(n);
        return sb.toString();
    }
}
