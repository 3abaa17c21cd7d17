package dev.vantage.core.store;

import dev.vantage.core.Config;

import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Where saved data belongs: {@link #GLOBAL} (one file per name), {@link #SERVER} (one per server), or
 * {@link #DIMENSION} (one per dimension of a server). A server is keyed by its address, a single-player
 * world by its save folder ({@code sp-<folder>}). Files sit under {@code data/} in the config directory.
 */
public enum Scope {
    GLOBAL, SERVER, DIMENSION;

    /** Folder under the config directory holding every scoped file. */
    private static final String ROOT_FOLDER = "data";
    /**
     * 55 kept characters plus "-" plus eight hex digits make 64.
     */
    private static final int MAX_KEY = 64, KEPT_BEFORE_HASH = MAX_KEY - 9;
    /** The default port, left out of keys so both spellings reach the same file. */
    private static final int DEFAULT_PORT = 25565;
    /** Windows device names, which may not be a file name in any letter case. */
    private static final Set<String> RESERVED = Set.of("con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * A place: {@code serverKey} from the address or save folder, {@code dimensionKey} from the
     * dimension id ({@code null} when unknown). Scoping lives in {@link #identity}.
     */
    public record Place(String serverKey, String dimensionKey, String address, String worldName,
                        String dimensionId) {
        /** The server keys this place had under the old naming. */
        public List<String> oldServerKeys() {
            Set<String> out = new LinkedHashSet<>();
            if (address == null) {
                if (worldName != null) out.add(oldKey("sp-" + worldName));
                return new ArrayList<>(out);
            }
            // The trimmed address as typed comes first, before the parsed forms.
            out.add(oldKey(address.trim()));
            Addr a = parse(address);
            if (a != null && !a.ipv6()) {
                // Both with and without a trailing dot, since parse drops trailing dots.
                for (String host : new String[]{a.host(), a.host() + "."}) {
                    // With no port or the default one, both the bare host and host:25565 are
                    // listed.
                    if (a.port() != null && a.port() != DEFAULT_PORT) out.add(oldKey(host + ":" + a.port()));
                    else {
                        out.add(oldKey(host));
                        out.add(oldKey(host + ":" + DEFAULT_PORT));
                    }
                }
            }
            return new ArrayList<>(out);
        }

        /** The dimension keys this place had under the old naming. */
        public List<String> oldDimensionKeys() {
            if (dimensionId == null || dimensionId.isEmpty()) return List.of();
            Set<String> out = new LinkedHashSet<>();
            // Two older spellings; when they are equal the set keeps one.
            out.add(dimensionId.replaceAll("[^A-Za-z0-9._-]", "_"));
            out.add(dimensionId.replace(':', '_'));
            if (dimensionKey != null) out.add(dimensionKey);
            return new ArrayList<>(out);
        }
    }

    /** The key under the old naming: anything outside {@code [A-Za-z0-9._-]} becomes {@code _}. */
    private static String oldKey(String raw) {
        return raw.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private record Addr(String host, Integer port, boolean ipv6) {}

    /** The port the digits name, or {@code null} if they are not a port from 1 to 65535. */
    private static Integer port(String text) {
        // Only digits pass; an empty text passes this check and is rejected below.
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) < '0' || text.charAt(i) > '9') return null;
        int i = 0;
        while (i < text.length() - 1 && text.charAt(i) == '0') i++;
        text = text.substring(i);
        // More than five digits is rejected before parseInt, so parsing never overflows.
        if (text.isEmpty() || text.length() > 5) return null;
        int p = Integer.parseInt(text);
        return p >= 1 && p <= 65535 ? p : null;
    }

    /**
     * The host and port an address names: the host lowercased, trailing dots removed and, unless it is
     * IPv6, in ASCII form; the port only when one is given and valid. {@code null} when no host is left.
     */
    private static Addr parse(String address) {
        if (address == null) return null;
        String s = address.trim();
        if (s.isEmpty()) return null;
        final String host;
        final Integer port;
        boolean v6 = false;
        // A "[" with no "]" after it falls through to the colon rules below.
        if (s.startsWith("[") && s.indexOf(']') > 0) {                      // [v6]  or  [v6]:port
            int end = s.indexOf(']');
            host = s.substring(1, end);
            v6 = true;
            // "[::1]" and "[::1]x" give no port; "[::1]:" gives port(""), which is null.
            port = s.startsWith(":", end + 1) ? port(s.substring(end + 2)) : null;
        } else {
            int first = s.indexOf(':'), last = s.lastIndexOf(':');
            // A single colon with a bad port keeps the whole text as the host; two or more colons
            // mark a bare IPv6 address.
            if (first >= 0 && first == last) {                            // one colon: only host:port
                Integer p = port(s.substring(first + 1));
                if (p != null) { host = s.substring(0, first); port = p; }
                else { host = s; port = null; }
            } else {                                                      // bare host, or bare v6
                host = s;
                port = null;
                if (first >= 0) v6 = true;
            }
        }
        String h = host.trim().toLowerCase(Locale.ROOT);                  // trailing dots are dropped
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty()) return null;
        // IDN.toASCII throws IllegalArgumentException on a name it cannot convert.
        if (!v6) try { h = IDN.toASCII(h, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT); }
        catch (IllegalArgumentException ignored) {}                       // keep it as it is; safe() still cleans it
        return new Addr(h, port, v6);
    }

    /**
     * The server bucket for an address: the host, with the port when it is not the default, and a
     * {@code v6-} prefix for IPv6. {@code null} when nothing usable is typed there.
     */
    public static String serverKey(String address) {
        Addr a = parse(address);
        if (a == null) return null;
        // IPv6 colons become '-', leaving ':' only before a port. Example: "[::1]:25566" gives
        // "v6---1_25566".
        String text = a.ipv6() ? "v6-" + a.host().replace(':', '-') : a.host();
        if (a.port() != null && a.port() != DEFAULT_PORT) text += ":" + a.port();
        // ':' is free, so "host:8080" becomes "host_8080" with no hash.
        return safe(text, ":");
    }

    /** The single-player bucket for a world's save folder. */
    public static String worldKey(String saveFolder) {
        if (saveFolder == null) return null;
        String name = saveFolder.trim();                                  // trailing dots are dropped
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        if (name.isEmpty()) return null;
        // Kept apart from server keys by the sp- prefix, and kept in the folder's own case.
        return safe("sp-" + name, " ");
    }

    /** The per-dimension bucket, from a namespaced id like {@code minecraft:the_nether}. */
    public static String dimensionKey(String id) {
        if (id == null || id.isBlank()) return null;
        // Example: "minecraft:the_nether" gives "minecraft_the_nether".
        return safe(id.trim().toLowerCase(Locale.ROOT), ":/");
    }

    /**
     * Cleans one piece of a file name: {@code [A-Za-z0-9._-]} passes, anything else becomes {@code _}.
     * A replaced character not in {@code free} adds a hash of the text, so such keys stay apart; an
     * over-long key is cut and hashed; a Windows device name gets a trailing {@code _}.
     */
    private static String safe(String text, String free) {
        StringBuilder sb = new StringBuilder(text.length() + 9);
        boolean odd = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
                // Example: "café" gives "caf_-" and eight hex digits.
                if (free.indexOf(c) < 0) odd = true;
            }
        }
        String out = sb.toString();
        // The hash is of the original text, so texts that clean to the same key get different
        // keys.
        if (odd) out += "-" + hash(text);
        // A key can carry two hashes: one for odd characters, then one added by the cut.
        if (out.length() > MAX_KEY) out = out.substring(0, KEPT_BEFORE_HASH) + "-" + hash(text);
        // A device name may not be a file name, even with an extension after it.
        int dot = out.indexOf('.');
        // Example: "aux" becomes "aux_".
        if (RESERVED.contains((dot < 0 ? out : out.substring(0, dot)).toLowerCase(Locale.ROOT))) out += "_";
        return out;
    }

    /** The first eight hex digits of the text's SHA-256. */
    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(8);
            // The mask prints each byte as unsigned, two digits.
            for (int i = 0; i < 4; i++) sb.append(String.format("%02x", digest[i] & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is part of every Java runtime", e);
        }
    }

    /**
     * The place built from known parts: the address names the server, or without an address the save
     * folder; {@code null} when that gives no key. The dimension, when given, names its bucket.
     */
    public static Place place(String address, String saveFolder, String worldName, String dimensionId) {
        String key = address != null ? serverKey(address) : worldKey(saveFolder);
        if (key == null) return null;
        // The world name is kept only without an address, which is the only case oldServerKeys
        // reads it.
        return new Place(key, dimensionKey(dimensionId), address,
                address != null ? null : worldName, dimensionId);
    }

    /** The current place, from {@link WorldPlace}. */
    public static Place current() {
        return WorldPlace.current();
    }

    /**
     * What scopes a file to {@code place}: {@code ""} for {@link #GLOBAL}, the server key for
     * {@link #SERVER}, server and dimension key for {@link #DIMENSION}. {@code null} when the place
     * does not give one.
     */
    String identity(Place place) {
        return switch (this) {
            case GLOBAL -> "";
            case SERVER -> place == null ? null : place.serverKey();
            case DIMENSION -> place == null || place.dimensionKey() == null ? null
                    : place.serverKey() + "/" + place.dimensionKey();
        };
    }

    /**
     * The file for a scope, name and extension under {@code root/data}; {@code null} when the place
     * does not give one.
     */
    public static Path path(Path root, Scope scope, Place place, String name, String ext) {
        Path base = root.resolve(ROOT_FOLDER);
        return switch (scope) {
            case GLOBAL -> base.resolve(name + ext);
            case SERVER -> place == null ? null : base.resolve(name).resolve(place.serverKey() + ext);
            case DIMENSION -> place == null || place.dimensionKey() == null ? null
                    : base.resolve(name).resolve(place.serverKey()).resolve(place.dimensionKey() + ext);
        };
    }

    /** The {@linkplain #path(Path, Scope, Place, String, String) path} in the config directory for the current place. */
    public static Path path(Scope scope, String name, String ext) {
        // GLOBAL never asks for the current place.
        return path(Config.dir(), scope, scope == GLOBAL ? null : current(), name, ext);
    }
}
