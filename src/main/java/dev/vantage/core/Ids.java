/*
 * Turns display names into lower-case dashed ids and checks ids against that same shape. of
 * collapses every run of characters other than letters and digits into one dash and trims dashes
 * from both ends, so any id it returns matches VALID.
 */
package dev.vantage.core;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Config and command ids made from display names: "Storage ESP" becomes "storage-esp".
 */
public final class Ids {
    private static final Pattern VALID = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");
    private static final Pattern RUN = Pattern.compile("[^a-z0-9]+");

    /** The id of a name: lower case, each run of other characters one dash, no dash at either end. */
    public static String of(String name) {
        String id = RUN.matcher(name.toLowerCase(Locale.ROOT)).replaceAll("-");
        // a and b walk in from both ends past dashes; e.g. "  Storage ESP!" becomes
        // "-storage-esp-" after the replace and is cut down to "storage-esp".
        int a = 0, b = id.length();
        while (a < b && id.charAt(a) == '-') a++;
        while (b > a && id.charAt(b - 1) == '-') b--;
        // A name with no letter or digit gives no id.
        if (a == b) throw new IllegalArgumentException("no id in the name '" + name + "'");
        return id.substring(a, b);
    }

    /** Whether the text is already a well-formed id. */
    public static boolean valid(String id) {
        return id != null && VALID.matcher(id).matches();
    }

    private Ids() {}
}
