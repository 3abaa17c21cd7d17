package dev.vantage.core.command;

import dev.vantage.core.Terms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of everything the user can type.
 *
 * <p>Anything can be registered. Below the table sits the text interpreter, {@link #run} and
 * {@link #suggest}, which reads a line, parses its arguments into typed values, and either runs
 * the command or explains in plain language what was wrong.
 *
 * <p>{@link #suggest} offers completions for the word at the cursor without running anything.
 */
public final class Commands {

    private static final Logger LOG = LoggerFactory.getLogger("vantage.commands");

    /**
     * One registry shared by every entry point.
     */
    private static final Commands MAIN = new Commands();

    private final List<Command> all = new ArrayList<>();
    /**
     * Until setReply is called, every kind of answer goes to the log as info, so nothing is lost.
     */
    private Reply reply = new Reply() {
        @Override
        public void info(String text) {
            LOG.info("no reply path set: {}", text);
        }

        @Override
        public void success(String text) {
            info(text);
        }

        @Override
        public void error(String text) {
            info(text);
        }
    };

    /** The single registry. */
    public static Commands main() {
        return MAIN;
    }

    /** Where {@code help} and the results print to. */
    public void setReply(Reply r) {
        reply = r;
    }

    /** Where results go by default. */
    public Reply reply() {
        return reply;
    }

    public void register(Command c) {
        // The command is checked before anything else, and a refusal adds nothing.
        c.validate();
        // Its name and each alias are checked against every name and alias already taken, so the
        // later one to register is the one refused.
        for (Command other : all) {
            if (other.answersTo(c.name))
                throw new IllegalArgumentException("command '" + c.name + "' is already taken by " + other.name);
            // A new command reusing your alias would lose the word you typed. Say so.
            for (String a : c.aliases())
                if (other.answersTo(a))
                    throw new IllegalArgumentException(
                            "alias '" + a + "' of " + c.name + " is already taken by " + other.name);
        }
        all.add(c);
    }

    /** What can be asked right now ({@link Command#available}). help and the suggestions read this. */
    public List<Command> available() {
        List<Command> out = new ArrayList<>(all.size());
        for (Command c : all) if (c.available()) out.add(c);
        return out;
    }

    /** A command by its word or any of its short-cuts, or null. */
    public Command find(String word) {
        String w = word.toLowerCase(Locale.ROOT);
        // A command that is off is unknown until it is allowed again, same as one never registered.
        for (Command c : all) if (c.available() && c.answersTo(w)) return c;
        return null;
    }

    /**
     * Read one line and act on it, answering to the installed reply path.
     *
     * @return true when the line was meant as a command
     */
    public boolean run(String line) {
        return run(line, reply);
    }

    /**
     * One line and where its answer goes.
     *
     * @return true when the line was meant as a command
     */
    public boolean run(String line, Reply out) {
        if (!CommandLine.isAttempt(line)) return false;

        // Stripping both ends keeps trailing spaces from counting as an extra argument.
        String t = line.strip();
        int end = 1;
        while (end < t.length() && !Character.isWhitespace(t.charAt(end))) end++;
        String word = t.substring(1, end).toLowerCase(Locale.ROOT);
        String rest = t.substring(end);

        // Looked up before the terms check, so that while the terms are off an unknown word
        // returns false and stays ordinary chat.
        Command c = find(word);
        // While the terms are not confirmed, only known commands get an answer, and it is a refusal.
        if (Terms.off()) {
            if (c == null) return false;
            out.error("Vantage is off until you confirm the terms, restart to be asked again.");
            return true;
        }
        if (c == null) {
            out.error(unknown(word));
            return true;
        }
        // A non-null answer means the command refuses right now, with that text.
        String off = c.offAnswer(CommandLine.prefix());
        if (off != null) {
            out.error(off);
            return true;
        }

        Parsed parsed = new Parsed();
        // An index into rest, which starts with the space after the command word, or is empty.
        int pos = 0;
        for (Arg<?> a : c.args()) {
            pos = skipSpace(rest, pos);
            if (pos >= rest.length()) {
                if (!a.isOptional()) {
                    out.error("Missing <" + a.name + ">: " + a.description
                            + ". Usage: " + c.usage(CommandLine.prefix()));
                    return true;
                }
                // An optional word that was not given stays null, the handler asks has() rather
                // than counting where it fell.
                parsed.add(null);
                continue;
            }
            // An argument that reads to the end takes everything that is left.
            String token;
            if (a.rest()) {
                // The remainder is stripped and unquoted as one piece: '"a b"' becomes 'a b'.
                token = unquote(rest.substring(pos).strip());
                pos = rest.length();
            } else {
                int e = tokenEnd(rest, pos);
                // -1 means an opening quote with no closing one.
                if (e < 0) {
                    out.error("Wrong <" + a.name + ">: the quote is never closed. Usage: "
                            + c.usage(CommandLine.prefix()));
                    return true;
                }
                token = unquote(rest.substring(pos, e));
                pos = e;
            }
            // Each argument sees the values parsed before it, so it can depend on them.
            Parse<?> p = a.parse(token, parsed);
            if (!p.ok()) {
                // Says what went wrong, what was expected, and the whole usage again.
                out.error("Wrong <" + a.name + ">: " + p.problem()
                        + ". Expected " + a.expects(parsed)
                        + ". Usage: " + c.usage(CommandLine.prefix()));
                return true;
            }
            parsed.add(p.value());
        }
        // Anything left once every argument has its value is refused, not ignored.
        pos = skipSpace(rest, pos);
        if (pos < rest.length()) {
            String extra = rest.substring(pos).strip();
            out.error("Too many arguments: '" + extra + "' is not expected. Usage: "
                    + c.usage(CommandLine.prefix()));
            return true;
        }

        // The command puts its result on the reply; a failure is logged and reported briefly.
        try {
            c.execute(parsed, out);
        } catch (RuntimeException e) {
            LOG.error("command {} failed", c.name, e);
            out.error(CommandLine.prefix() + c.name + " ran into an error. The details are in the log.");
        }
        return true;
    }

    /** The message for a word that is no command, offering the closest one. */
    public String unknown(String word) {
        List<String> names = new ArrayList<>();
        for (Command c : available()) {
            names.add(c.name);
            names.addAll(c.aliases());
        }
        // Names and aliases are both candidates for the nearest word.
        String near = Names.closest(word, names);
        char p = CommandLine.prefix();
        String head = "Unknown command " + p + word + ". ";
        if (near == null) return head + "Type " + p + "help for the list of commands.";
        // A near alias is offered under its command's own name.
        Command c = find(near);
        return head + "Did you mean " + p + (c == null ? near : c.name) + "?";
    }

    /** What the word at the cursor could be completed to. Runs nothing and changes nothing. */
    public Suggestions suggest(String line, int cursor) {
        // The cursor is clamped to the line, and text after it is ignored.
        int at = Math.max(0, Math.min(cursor, line.length()));
        String head = line.substring(0, at);
        int lead = skipSpace(head, 0);
        // Only a line starting with the prefix gets suggestions.
        if (lead >= head.length() || head.charAt(lead) != CommandLine.prefix()) return Suggestions.NONE;

        // Still on the command word.
        int wordStart = lead + 1;
        int wordEnd = wordStart;
        while (wordEnd < head.length() && !Character.isWhitespace(head.charAt(wordEnd))) wordEnd++;
        // No space after the command word yet: names first, then aliases not already listed.
        if (wordEnd == head.length()) {
            List<String> names = new ArrayList<>();
            for (Command c : available()) names.add(c.name);
            List<String> hits = Names.startingWith(head.substring(wordStart), names);
            for (Command c : available()) {
                for (String a : c.aliases())
                    if (a.startsWith(head.substring(wordStart).toLowerCase(Locale.ROOT))
                            && !hits.contains(a))
                        hits.add(a);
            }
            return new Suggestions(wordStart, at, hits);
        }

        // The lookup ignores case, so ".GEN x" completes the same as ".gen x".
        Command c = find(head.substring(wordStart, wordEnd));
        if (c == null) return Suggestions.NONE;
        Parsed parsed = new Parsed();
        int pos = wordEnd;
        for (Arg<?> a : c.args()) {
            pos = skipSpace(head, pos);
            // A space after the last finished word: suggest from an empty start.
            if (pos >= head.length()) return new Suggestions(pos, at, a.suggest("", parsed));
            if (a.rest())
                return new Suggestions(pos, at, a.suggest(head.substring(pos), parsed));
            int e = tokenEnd(head, pos);
            // A token with no end behind it is the one being typed.
            if (e < 0 || e == head.length())
                return new Suggestions(pos, at, a.suggest(head.charAt(pos) == '"'
                        ? head.substring(pos + 1) : head.substring(pos), parsed));
            // A finished word is parsed so later arguments can see it; a wrong one ends the suggestions.
            Parse<?> p = a.parse(unquote(head.substring(pos, e)), parsed);
            if (!p.ok()) return Suggestions.NONE;
            parsed.add(p.value());
            pos = e;
        }
        // Every argument is already finished, so there is nothing left to suggest.
        return Suggestions.NONE;
    }

    private static int skipSpace(String s, int from) {
        int i = from;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /**
     * The end of the token starting at {@code from}. A quoted token may hold spaces. Returns -1
     * when a quote is opened and never closed, rather than swallowing the rest of the line.
     */
    private static int tokenEnd(String s, int from) {
        int i = from;
        // After the closing quote the token runs on to the next space: '"a b"c' is one token.
        if (s.charAt(i) == '"') {
            int close = s.indexOf('"', i + 1);
            if (close < 0) return -1;
            i = close + 1;
        }
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static String unquote(String s) {
        // Only when both ends are quotes: a lone '"' stays as it is.
        return s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"'
                ? s.substring(1, s.length() - 1) : s;
    }
}
