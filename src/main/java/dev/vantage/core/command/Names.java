package dev.vantage.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matches words you typed against a list of named things: by id, or by name with case and
 * spaces ignored.
 */
public final class Names {

    private Names() {}

    /**
     * Takes the spaces out of a name and lower-cases it, which is what lets you type
     * {@code flight path} for "Flight Path".
     */
    public static String squeeze(String name) {
        // "Flight Path" becomes "flightpath".
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isWhitespace(c)) sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * The item for a word you typed, by its {@link Named#id() id}, failing that by its name:
     * upper or lower case and the spaces make no difference. Two of them answering to the one
     * name is a refusal that lists them, not a guess.
     *
     * @param kind what is being looked for, named in the failure: "module", "HUD element".
     */
    public static <T extends Named> Parse<T> find(String text, List<? extends T> items,
                                                  String kind, String where) {
        // An exact id match wins before any name is looked at.
        String lower = text.toLowerCase(Locale.ROOT);
        for (T t : items) {
            if (t.id().equals(lower)) return Parse.ok(t);
        }
        String sq = squeeze(text);
        // Every name match is collected, so two items with the same squeezed name are refused
        // rather than the first one winning.
        List<T> hits = new ArrayList<>(2);
        for (T t : items) {
            if (squeeze(t.name()).equals(sq)) hits.add(t);
        }
        if (hits.size() == 1) return Parse.ok(hits.get(0));
        if (hits.size() > 1) {
            StringBuilder ids = new StringBuilder();
            for (T t : hits) ids.append(ids.length() == 0 ? "" : ", ").append(t.id());
            return Parse.fail("'" + text + "' fits more than one " + kind
                    + (where == null ? "" : " of " + where) + " (" + ids
                    + "), write the id of the one you mean");
        }
        // The nearest word offered is always an id, never a name.
        List<String> words = new ArrayList<>();
        for (T t : items) words.add(t.id());
        String near = closest(lower, words);
        String none = "there is no " + kind + (where == null ? "" : " of " + where) + " called '" + text + "'";
        return Parse.fail(near == null ? none : none + ". Did you mean " + near + "?");
    }

    /**
     * Everything a partial word could become: the id of each item whose id starts with it,
     * otherwise its squeezed name if that does. Each word turns up once.
     */
    public static List<String> suggestNamed(String partial, List<? extends Named> items) {
        String p = Names.squeeze(partial);
        List<String> out = new ArrayList<>();
        for (Named n : items) {
            // The id is preferred; the squeezed name is offered only when the id does not fit. "fl
            // p" is matched as "flp".
            String word = n.id().startsWith(p) ? n.id()
                    : Names.squeeze(n.name()).startsWith(p) ? Names.squeeze(n.name()) : null;
            if (word != null && !out.contains(word)) out.add(word);
        }
        return out;
    }

    /** The candidates a partial word could still become, in the order they were given. */
    public static List<String> startingWith(String partial, List<String> candidates) {
        String p = partial.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            // Compared without case but returned as given, each only once.
            if (c.toLowerCase(Locale.ROOT).startsWith(p) && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /**
     * The nearest known word to one that is no word at all, or null when nothing is close enough
     * to be worth offering.
     */
    public static String closest(String typed, List<String> known) {
        String t = typed.toLowerCase(Locale.ROOT);
        String best = null;
        // Strict less-than, so a tie keeps the word that came first.
        int bestDistance = Integer.MAX_VALUE;
        for (String k : known) {
            int d = distance(t, k.toLowerCase(Locale.ROOT));
            if (d < bestDistance) {
                bestDistance = d;
                best = k;
            }
        }
        // Close enough to be a misspelling: at most a third of the letters off, and at least one.
        if (best != null && bestDistance <= Math.max(1, t.length() / 3)) return best;
        // "gen" never gets near "generate" by counting letters out of place, but it is plainly
        // trying to be it.
        if (t.length() >= 2) {
            for (String k : known)
                if (k.toLowerCase(Locale.ROOT).startsWith(t)) return k;
        }
        return null;
    }

    /** How many single letter changes turn one of these into the other. */
    public static int distance(String a, String b) {
        // Only two rows are kept, so memory grows with b alone. "kitten" to "sitting" is 3.
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int same = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(same, Math.min(prev[j] + 1, cur[j - 1] + 1));
            }
            // After the swap, prev holds the row just finished, which is why the result is read
            // from prev.
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }
}
