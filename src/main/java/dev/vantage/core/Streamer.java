package dev.vantage.core;

import dev.vantage.module.client.StreamerMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_640;
import net.minecraft.class_642;

/** Scrubs personally-identifying data for {@link StreamerMode}. Funnel every in-world name / server string through here. */
@SuppressWarnings({"checkstyle:final", "checkstyle:constantname"})
public final class Streamer {

    private Streamer() {
    }

    /** Stand-in for hidden coordinates. */
    public static final String HIDDEN = "hidden";

    /** Stand-in for the hidden server address. */
    public static final String HIDDEN_SERVER = "hidden server";

    /** Stand-in for your own name when the self toggle is on. */
    public static final String SELF = "You";

    private static final Pattern COORDS = Pattern.compile(
        "-?\\d+(?:\\.\\d+)?(?:\\s*[ ,/]\\s*-?\\d+(?:\\.\\d+)?){2,}");

    private static final Pattern REGION = Pattern.compile(
        "\\[[^\\]]*r\\.-?\\d+\\.-?\\d+\\.mca\\]");

    private static final Map<String, String> STAND_INS = new HashMap<>();

    /** Extra names to match, set by {@link #testNames}. */
    private static final Set<String> EXTRA = new LinkedHashSet<>();

    private static StreamerMode mod() {
        return Modules.get(StreamerMode.class);
    }

    /** Whether streamer mode is currently scrubbing. */
    public static boolean active() {
        StreamerMode m = mod();
        return m != null && m.on();
    }

    /** Whether your own name is being scrubbed (for callers that style their own output and just need the toggle). */
    public static boolean hidesSelf() {
        return active() && mod().self.on();
    }

    /**
     * Whether coordinates are being hidden.
     */
    public static boolean hidesCoords() {
        return active() && mod().coords.on();
    }

    /**
     * Whether the connected server's address is being hidden.
     */
    public static boolean hidesServer() {
        return active() && mod().server.on();
    }

    /**
     * Whether every other player's name is being replaced.
     */
    public static boolean hidesOthers() {
        return active() && mod().others.on();
    }

    private static String ownName() {
        try {
            return class_310.method_1551().method_1548().method_1676();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Stand-in for a player name: {@link #SELF} for your own when that is hidden,
     *  "Player N" for others when those are hidden, else the name itself. */
    public static String name(String real) {
        if (real == null || real.isEmpty()) {
            return real;
        }
        String own = ownName();
        if (real.equals(own)) {
            return hidesSelf() ? SELF : real;
        }
        if (!hidesOthers()) {
            return real;
        }
        return STAND_INS.computeIfAbsent(real, k -> "Player " + (STAND_INS.size() + 1));
    }

    /** Forget every stand-in and the cached name pattern. */
    public static void reset() {
        STAND_INS.clear();
        cached = null;
    }

    /**
     * Unit-test hook: inject fake "other player" names that {@link #names()}
     * matches, without a live connection.
     */
    public static void testNames(Collection<String> others) {
        EXTRA.clear();
        EXTRA.addAll(others);
        cached = null;
    }

    /** Test hook: an address to scrub in place of the connected server's. */
    private static String testAddress;

    public static void testAddress(String address) {
        testAddress = address;
    }

    /** Name-matching regex, reused for up to 2 s while the name list and toggles are unchanged. */
    private static Pattern cached;
    private static long cachedAt;
    private static String cachedKey = "";

    private static Pattern names() {
        long now = System.currentTimeMillis();
        class_310 mc = class_310.method_1551();
        List<String> all = new ArrayList<>();
        String own = ownName();
        if (!own.isEmpty()) {
            all.add(own);
        }
        if (mc.method_1562() != null) {
            for (class_640 p : mc.method_1562().method_2880()) {
                all.add(p.method_2966().name());
            }
        }
        all.addAll(EXTRA);
        all.removeIf(n -> n == null || n.isEmpty());
        String key = hidesSelf() + "|" + hidesOthers() + "|" + String.join(",", all);
        if (cached != null && key.equals(cachedKey) && now - cachedAt < 2000L) {
            return cached;
        }
        // Longest first, so a name containing another one wins the match.
        all.sort(Comparator.comparingInt(String::length).reversed());
        StringBuilder sb = new StringBuilder();
        for (String n : new LinkedHashSet<>(all)) {
            if (n.equals(own) ? !hidesSelf() : !hidesOthers()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(Pattern.quote(n));
        }
        cachedKey = key;
        cachedAt = now;
        cached = sb.length() == 0 ? null : Pattern.compile("(?<![A-Za-z0-9_])(?:" + sb + ")(?![A-Za-z0-9_])");
        return cached;
    }

    /** Tab-list scrub counter, maintained by callers. */
    public static volatile int tabScrubbed;

    public static String scrub(String s) {
        if (s == null || s.isEmpty() || !active()) {
            return s;
        }
        String out = s;
        if (hidesServer()) {
            String addr = address();
            if (!addr.isEmpty()) {
                String host = addr.contains(":") ? addr.substring(0, addr.lastIndexOf(':')) : addr;
                out = out.replace(addr, HIDDEN_SERVER);
                if (!host.isEmpty()) {
                    out = out.replace(host, HIDDEN_SERVER);
                }
            }
        }
        Pattern names = names();
        if (names != null) {
            Matcher m = names.matcher(out);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(name(m.group())));
            }
            m.appendTail(sb);
            out = sb.toString();
        }
        return out;
    }

    public static class_2561 scrub(class_2561 c) {
        if (c == null || !active()) {
            return c;
        }
        String plain = c.getString();
        if (scrub(plain).equals(plain)) {
            return c;
        }
        class_5250 out = class_2561.method_43473();
        // Scrub each styled run on its own so its formatting survives.
        c.method_27658((style, text) -> {
            out.method_10852(class_2561.method_43470(scrub(text)).method_27696(style));
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    public static String debugLine(String s) {
        if (s == null || !hidesCoords()) {
            return s;
        }
        return REGION.matcher(COORDS.matcher(s).replaceAll(HIDDEN)).replaceAll("[" + HIDDEN + "]");
    }

    public static String scrubCoords(String s) {
        if (s == null || !hidesCoords()) {
            return s;
        }
        return COORDS.matcher(s).replaceAll(HIDDEN);
    }

    private static String address() {
        if (testAddress != null) {
            return testAddress;
        }
        class_642 server = class_310.method_1551().method_1558();
        return server == null || server.field_3761 == null ? "" : server.field_3761;
    }

    public static String serverLabel(String real) {
        return hidesServer() ? HIDDEN_SERVER : real;
    }

    public static String coords(String real) {
        return hidesCoords() ? HIDDEN : real;
    }
}
