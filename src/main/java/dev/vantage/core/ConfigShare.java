package dev.vantage.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.vantage.core.hud.HudElements;
import dev.vantage.core.util.Colors;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.Relog;
import dev.vantage.module.donut.Macro;
import dev.vantage.module.donut.RtpLoop;
import dev.vantage.module.render.Freecam;
import dev.vantage.setting.BlockColorSetting;
import dev.vantage.setting.BlockListSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.EntityListSetting;
import dev.vantage.setting.IntSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.Setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_310;

/**
 * Config as text: packs a config into a code that pastes as a normal message, and reads
 * such a code back into a config to save.
 *
 * <p>The format: {@code VNT1:} then base64url of a little header (format byte and CRC-32
 * of the inner JSON) and gzip of that JSON.
 *
 * <p>Opening a code never trusts it. Every name is checked against the modules this
 * version has, every number is clamped, and a color must be a hex string; what is not
 * valid is skipped and counted, or the code is refused whole. Keybinds, HUD layout and
 * theme go into a code only when asked for.
 */
public final class ConfigShare {

    public static final String PREFIX = "VNT1:";
    /** The format byte this version writes and reads. Anything else is refused. */
    public static final int VERSION = 1;
    /** Limits on an opened code: the unpacked JSON, then the pasted text. */
    public static final int MAX_RAW = 64 * 1024;
    public static final int MAX_CODE = 200_000;
    /** Discord's message cap. A longer code gets a warning when copied. */
    public static final int DISCORD = 2000;

    private static final Pattern ID = Pattern.compile("[a-z0-9_.:/-]{1,100}");
    private static final Pattern PIECE = Pattern.compile("[A-Za-z0-9 _.:-]{1,40}");
    private static final Pattern HEX = Pattern.compile("#?[0-9A-Fa-f]{1,8}");

    /** Which extra parts an export includes: keybinds, HUD layout, theme. */
    public static boolean optKeys = false, optHud = false, optTheme = false;

    /** A code that has been read but not yet saved. */
    public static Decoded pending;

    public record Decoded(String error, String name, JsonObject modules,
                          JsonObject keys, JsonObject hud, JsonObject theme,
                          int mods, int settings, int skipped) {
        public boolean ok() { return error == null; }

        /** Labels of the extra parts the code carries. */
        public List<String> extraParts() {
            List<String> l = new ArrayList<>();
            if (keys != null) l.add("keybinds (" + keys.size() + ")");
            if (hud != null) l.add("HUD layout");
            if (theme != null) l.add("theme");
            return l;
        }

        /** The parts to stash under an imported config: only what is present. */
        public JsonObject extras() {
            JsonObject o = new JsonObject();
            if (keys != null) o.add("keys", keys);
            if (hud != null) o.add("hud", hud);
            if (theme != null) o.add("theme", theme);
            return o;
        }

        public String preview() {
            List<String> x = extraParts();
            return "Config '" + name + "' from code: " + mods + (mods == 1 ? " module" : " modules")
                + ", " + settings + (settings == 1 ? " setting" : " settings")
                + ", " + skipped + " skipped"
                + (x.isEmpty() ? "" : "  ·  also carries " + String.join(", ", x));
        }
    }

    private ConfigShare() {}

    // Exportable settings and their codec

    private static boolean shareable(Module m, Setting<?> st) {
        // Global settings never go in the module part; they travel in the HUD part instead.
        return isShareable(st) && !Profiles.globalSetting(m, st) && st.stored();
    }

    private static boolean isShareable(Setting<?> st) {
        return st instanceof NumberSetting || st instanceof IntSetting
            || st instanceof BoolSetting || st instanceof ModeSetting
            || st instanceof ColorSetting || st instanceof BlockListSetting
            || st instanceof EntityListSetting || st instanceof BlockColorSetting;
    }

    /** A value in both forms: typed for comparing, json for writing. */
    private record P(Object typed, JsonElement json) {}

    /** Checks one setting's JSON against its type, clamping and normalizing. Null = unusable
     *  here. */
    private static P parse(Setting<?> st, JsonElement e) {
        try {
            if (e == null || e.isJsonNull()) return null;
            if (st instanceof NumberSetting n) {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
                double v = e.getAsDouble();
                // This test comes before clamping because Math.max and Math.min pass NaN through
                // unchanged.
                if (Double.isNaN(v) || Double.isInfinite(v)) return null;
                v = Math.max(n.min, Math.min(n.max, v));
                return new P(v, new JsonPrimitive(v));
            }
            if (st instanceof IntSetting i) {
                if (!isInt(e)) return null;
                // isInt has already made sure the value is whole and under 1e9 in size. It is
                // clamped as a double, so the cast below cannot overflow.
                int v = (int) Math.max(i.min, Math.min(i.max, e.getAsDouble()));
                return new P(v, new JsonPrimitive(v));
            }
            if (st instanceof BoolSetting) {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) return null;
                return new P(e.getAsBoolean(), new JsonPrimitive(e.getAsBoolean()));
            }
            if (st instanceof ModeSetting m) {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
                        || !m.modes.contains(e.getAsString())) return null;
                return new P(e.getAsString(), new JsonPrimitive(e.getAsString()));
            }
            if (st instanceof ColorSetting) {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
                        || !HEX.matcher(e.getAsString()).matches()) return null;
                int v = Colors.parse(e.getAsString());
                // The typed form is the parsed int, so two spellings of one color compare as
                // equal.
                return new P(v, new JsonPrimitive(Colors.hex(v)));
            }
            if (st instanceof BlockListSetting || st instanceof EntityListSetting) {
                if (!e.isJsonArray() || e.getAsJsonArray().size() > 2000) return null;
                List<String> l = new ArrayList<>();
                JsonArray a = new JsonArray();
                for (JsonElement x : e.getAsJsonArray()) {
                    if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isString()
                            || !ID.matcher(x.getAsString()).matches()) return null;
                    l.add(x.getAsString());
                    a.add(x.getAsString());
                }
                // A list is compared element by element in order, so the same ids in another order
                // count as differing from the default.
                return new P(List.copyOf(l), a);
            }
            if (st instanceof BlockColorSetting) {
                if (!e.isJsonObject()) return null;
                JsonObject o = e.getAsJsonObject();
                JsonObject out = new JsonObject();
                JsonObject cols = new JsonObject();
                JsonArray off = new JsonArray();
                // A missing or non-object "colors" is taken as empty rather than refused. The same
                // holds for "off" below.
                if (o.get("colors") instanceof JsonObject c) {
                    if (c.size() > 2000) return null;
                    for (var en : c.entrySet()) {
                        if (!ID.matcher(en.getKey()).matches()
                                || !en.getValue().isJsonPrimitive()
                                || !HEX.matcher(en.getValue().getAsString()).matches())
                            return null;
                        cols.addProperty(en.getKey(),
                            Colors.hex(Colors.parse(en.getValue().getAsString())));
                    }
                }
                if (o.get("off") instanceof JsonArray a) {
                    if (a.size() > 2000) return null;
                    for (JsonElement x : a) {
                        if (!x.isJsonPrimitive() || !ID.matcher(x.getAsString()).matches())
                            return null;
                        off.add(x.getAsString());
                    }
                }
                out.add("colors", cols);
                out.add("off", off);
                // The typed form is the JSON text. An empty colors map with an empty off list
                // gives the same text as defaultOf, so it counts as the default.
                return new P(out.toString(), out);
            }
            return null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** The setting's default in share form. A code only carries values that differ from it,
     *  and a setting the code does not mention turns into it. */
    private static P defaultOf(Setting<?> st) {
        Object d = st.defaultValue();
        // These casts expect the default to have the setting's own type. A mismatch throws
        // ClassCastException.
        if (st instanceof NumberSetting) return new P(d, new JsonPrimitive((Double) d));
        if (st instanceof IntSetting) return new P(d, new JsonPrimitive((Integer) d));
        if (st instanceof BoolSetting) return new P(d, new JsonPrimitive((Boolean) d));
        if (st instanceof ModeSetting) return new P(d, new JsonPrimitive((String) d));
        if (st instanceof ColorSetting) return new P(d, new JsonPrimitive(Colors.hex((Integer) d)));
        if (st instanceof BlockListSetting || st instanceof EntityListSetting) {
            JsonArray a = new JsonArray();
            for (Object s : (List<?>) d) a.add(String.valueOf(s));
            return new P(d, a);
        }
        // Every kind not handled above ends here with the BlockColorSetting shape. Only the
        // shareable kinds are ever passed in.
        JsonObject o = new JsonObject();
        o.add("colors", new JsonObject());
        o.add("off", new JsonArray());
        return new P(o.toString(), o);
    }

    private static boolean isDefault(Setting<?> st, P p) {
        // Compares the typed forms, not the JSON forms.
        return Objects.equals(p.typed, defaultOf(st).typed);
    }

    /** Modules a code may switch on. */
    private static boolean switchable(Module m) {
        // A module with an owner, and RtpLoop, Macro, Freecam and Relog, are never switched on by
        // a code. encode leaves them out of "on", and build counts them as skipped and writes no
        // "enabled" for them.
        return m.owner == null && !(m instanceof RtpLoop) && !(m instanceof Macro)
            && !(m instanceof Freecam) && !(m instanceof Relog);
    }

    /** The click GUI module never travels in a code. */
    private static boolean skipModule(Module m) {
        return m instanceof ClickGuiModule;
    }

    private static Setting<?> find(Module m, String name) {
        for (Setting<?> s : m.settings) if (s.name.equals(name)) return s;
        return null;
    }

    // Live values: binds/HUD/theme of now

    /** Bound keys only. */
    public static JsonObject liveKeys() {
        JsonObject o = new JsonObject();
        for (Module m : Modules.all()) {
            // A bind of -1 means no key is bound, so it is not exported.
            if (skipModule(m) || m.bind == -1) continue;
            o.addProperty(m.name, m.bind);
        }
        return o;
    }

    /** The HUD layout now: panel positions, the global settings, and the screen size they
     *  were made on. */
    public static JsonObject liveHud() {
        JsonObject o = new JsonObject();
        JsonObject panels = new JsonObject();
        JsonObject set = new JsonObject();
        // Positions the HUD exports come first; stored panel positions fill in the rest.
        JsonObject abs = HudElements.exportAbsolute(Ui.W(), Ui.H());
        for (var e : abs.entrySet()) {
            if (PIECE.matcher(e.getKey()).matches()) panels.add(e.getKey(), e.getValue());
        }
        for (var e : Config.PANELS.entrySet()) {
            if (e.getValue().length == 2 && PIECE.matcher(e.getKey()).matches()
                    && !panels.has(e.getKey())) {
                JsonArray a = new JsonArray();
                a.add(e.getValue()[0]);
                a.add(e.getValue()[1]);
                panels.add(e.getKey(), a);
            }
        }
        for (Module m : Modules.all()) {
            JsonObject s = new JsonObject();
            for (Setting<?> st : m.settings) {
                // Only global settings, the exact ones shareable() leaves out, so the two parts
                // never carry the same setting.
                if (!Profiles.globalSetting(m, st) || !st.stored()) continue;
                var v = st.save();
                if (v == null || v.isJsonNull()) continue;
                s.add(st.name, v);
            }
            if (s.size() > 0) set.add(m.name, s);
        }
        o.add("panels", panels);
        o.add("settings", set);
        o.add("screen", screen(Ui.W(), Ui.H()));
        return o;
    }

    /** The click GUI's theme, accent and size now. */
    public static JsonObject liveTheme() {
        JsonObject o = new JsonObject();
        ClickGuiModule g = Modules.get(ClickGuiModule.class);
        if (g != null) for (Setting<?> st : new Setting[]{g.theme, g.accent, g.size}) {
            o.add(st.name, st.save());
        }
        return o;
    }

    // Config to a code

    /** Packs the given modules into a code. Only settings that differ from their defaults go
     *  in; each extra part comes from the file's extras when present, else from what is live. */
    public static String encode(String name, JsonObject modules, JsonObject fileExtras,
                                boolean keys, boolean hud, boolean theme) {
        JsonObject root = new JsonObject();
        root.addProperty("n", Profiles.clean(name));
        JsonArray on = new JsonArray();
        JsonObject s = new JsonObject();
        for (Module m : Modules.all()) {
            // Modules this version does not have, and entries that are not objects, are dropped
            // without a word.
            if (skipModule(m) || !(modules.get(m.name) instanceof JsonObject mo)) continue;
            // Only a JSON boolean true counts as on.
            if (switchable(m) && mo.get("enabled") instanceof JsonPrimitive en
                    && en.isBoolean() && en.getAsBoolean()) on.add(m.name);
            JsonObject ms = new JsonObject();
            if (mo.get("settings") instanceof JsonObject so) {
                for (Setting<?> st : m.settings) {
                    // A setting the file leaves out is not written. On import it becomes its
                    // default.
                    if (!shareable(m, st) || !so.has(st.name)) continue;
                    P p = parse(st, so.get(st.name));
                    if (p != null && !isDefault(st, p)) ms.add(st.name, p.json);
                }
            }
            if (ms.size() > 0) s.add(m.name, ms);
        }
        root.add("on", on);
        root.add("s", s);
        // The keybinds are not filtered here; build checks every entry when the code is read.
        if (keys) root.add("k", part(fileExtras, "keys", liveKeys()));
        if (hud) {
            JsonObject h = part(fileExtras, "hud", liveHud());
            JsonObject small = new JsonObject();
            // In the code, panels become "p", screen becomes "z" and settings become "s".
            small.add("p", h.has("panels") ? h.get("panels") : new JsonObject());
            // The screen size goes in only when it passes validScreen, so refit never gets a size
            // outside 200..20000.
            if (validScreen(h.get("screen")) != null) small.add("z", h.get("screen"));
            JsonObject hs = new JsonObject();
            if (h.get("settings") instanceof JsonObject so) {
                for (var me : so.entrySet()) {
                    Module m = Modules.byName(me.getKey());
                    if (m == null || !(me.getValue() instanceof JsonObject vals)) continue;
                    JsonObject keep = new JsonObject();
                    for (var se : vals.entrySet()) {
                        Setting<?> st = find(m, se.getKey());
                        P p = st != null && Profiles.globalSetting(m, st)
                            ? parse(st, se.getValue()) : null;
                        if (p != null && !isDefault(st, p)) keep.add(st.name, p.json);
                    }
                    if (keep.size() > 0) hs.add(m.name, keep);
                }
            }
            small.add("s", hs);
            root.add("h", small);
        }
        if (theme) {
            JsonObject t = part(fileExtras, "theme", liveTheme());
            JsonObject keep = new JsonObject();
            ClickGuiModule g = Modules.get(ClickGuiModule.class);
            if (g != null) for (Setting<?> st : new Setting[]{g.theme, g.accent, g.size}) {
                P p = parse(st, t.get(st.name));
                if (p != null && !isDefault(st, p)) keep.add(st.name, p.json);
            }
            root.add("t", keep);
        }
        return wrap(root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray screen(float w, float h) {
        JsonArray a = new JsonArray();
        a.add(Math.round(w));
        a.add(Math.round(h));
        return a;
    }

    /** A code's screen size, or null when absent or outside 200..20000 on either side. */
    static int[] validScreen(JsonElement e) {
        if (!(e instanceof JsonArray a) || a.size() != 2
                || !isInt(a.get(0)) || !isInt(a.get(1))) return null;
        int w = a.get(0).getAsInt(), h = a.get(1).getAsInt();
        // Each side must lie in 200..20000, with both ends allowed.
        return w < 200 || h < 200 || w > 20000 || h > 20000 ? null : new int[]{w, h};
    }

    /** One panel coordinate, carried from the code's screen to this one. The first third
     *  keeps its value, the last third keeps its distance from the far edge, and the middle
     *  keeps its offset from the centre. */
    public static int refit(int v, int from, int to) {
        // Worked example, from 1920 to 2560: v = 100 stays 100 (300 < 1920); v = 1800 becomes
        // 2440, keeping its 120 from the far edge (5400 >= 3840); v = 960 becomes 1280, keeping
        // its zero offset from the centre. When the screens are equal the value is returned as it
        // is.
        if (from == to) return v;
        if (v * 3 < from) return v;                      // near the start: unchanged
        if (v * 3 >= from * 2) return to - (from - v);   // near the end: same margin
        return Math.round(to / 2f + (v - from / 2f));    // in between: same offset from the centre
    }

    private static JsonObject part(JsonObject fileExtras, String key, JsonObject live) {
        // A JSON object under this key in the file wins. A missing entry or one of another shape
        // falls back to the live value.
        return fileExtras != null && fileExtras.get(key) instanceof JsonObject o ? o : live;
    }

    // Codec for the code

    /** Format byte, big-endian CRC-32 of the JSON, then the JSON gzipped at level 9; all of it
     *  base64url without padding behind the prefix. */
    public static String wrap(byte[] json) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            CRC32 crc = new CRC32();
            crc.update(json);
            long c = crc.getValue();
            bo.write(VERSION);
            // The CRC goes in big-endian over four bytes, so 0x12345678 is written as 12 34 56 78.
            // decodeBody reads it back in the same order.
            for (int i = 3; i >= 0; i--) bo.write((int) (c >> (8 * i)) & 0xFF);
            // The anonymous subclass sets the level on the protected deflater of the gzip stream.
            // Leaving the try block closes the stream and writes the gzip trailer, which must
            // happen before toByteArray below.
            try (GZIPOutputStream gz = new GZIPOutputStream(bo) {{ def.setLevel(9); }}) {
                gz.write(json);
            }
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bo.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Decoded bad(String why) {
        return new Decoded(why, "", null, null, null, null, 0, 0, 0);
    }

    /** Characters a paste can carry between parts of a code: whitespace, controls, format
     *  characters, combining marks and line or paragraph separators. */
    private static boolean invisible(int c) {
        if (Character.isWhitespace(c) || Character.isSpaceChar(c)) return true;
        int t = Character.getType(c);
        return t == Character.FORMAT || t == Character.CONTROL
            || t == Character.NON_SPACING_MARK || t == Character.LINE_SEPARATOR
            || t == Character.PARAGRAPH_SEPARATOR;
    }

    private static boolean alphabet(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
            || c == '-' || c == '_';
    }

    /** Splits the text after the first prefix (any case) into runs of the code's alphabet.
     *  Invisible characters and quote or markdown marks only separate runs; any other
     *  character ends the code, and the run in progress is still kept. Null without a prefix. */
    private static List<String> pieces(String text) {
        int at = -1;
        // Only the first match of the prefix counts, in any letter case.
        for (int i = 0; i + PREFIX.length() <= text.length() && at < 0; i++) {
            if (text.regionMatches(true, i, PREFIX, 0, PREFIX.length())) at = i;
        }
        if (at < 0) return null;
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        String rest = text.substring(at + PREFIX.length());
        boolean stop = false;
        // Walks by code point, so a surrogate pair counts as one character and ends the code as
        // one.
        for (int i = 0; i < rest.length() && !stop; ) {
            int c = rest.codePointAt(i);
            i += Character.charCount(c);
            // Only ASCII letters, digits, - and _ are joined into a run.
            if (c < 128 && alphabet((char) c)) {
                cur.append((char) c);
            } else {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                // Quote, markdown and bracket marks are passed over like spaces. Any other
                // character ends the scan.
                if (!invisible(c) && "`'\"<>*|~()[]{}‘’“”".indexOf(c) < 0) stop = true;
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** Reads a code from pasted text, or says why it cannot. */
    public static Decoded decode(String text) {
        // Runtime errors and stack overflows become a message; OutOfMemoryError is not caught.
        try {
            if (text == null || text.isBlank()) return bad("The clipboard is empty");
            // The length cap is checked before any scanning, which bounds the work that follows.
            if (text.length() > MAX_CODE) return bad("That text is too long to be a config code");
            List<String> p = pieces(text);
            if (p == null) {
                // No prefix: a text starting with another VNT marker gets the version hint.
                String flat = text.replaceAll("[\\s\\p{C}]", "");
                return bad(flat.regionMatches(true, 0, "VNT", 0, 3)
                    ? "This code is from a different Vantage version (it starts with "
                        + flat.substring(0, Math.min(5, flat.length())) + ")"
                    : "That is not a Vantage config code (a code starts with " + PREFIX + ")");
            }
            if (p.isEmpty()) return bad("The code is empty after " + PREFIX + ", copy it again");
            // Caps the number of runs joined on each try.
            if (p.size() > 5000) return bad("That text is too long to be a config code");
            // Noise can follow the ending, so the longest valid prefix of up to 40 dropped
            // pieces wins; otherwise the error of the full text is reported.
            Decoded first = null;
            // Tries the full text first, then drops up to 40 trailing pieces, never going below
            // one piece. With 50 pieces, it tries 50 down to 10. Joining the pieces removes the
            // separators a paste put between them.
            for (int n = p.size(); n >= 1 && n >= p.size() - 40; n--) {
                Decoded d = decodeBody(String.join("", p.subList(0, n)));
                if (d.ok()) return d;
                // The first failure kept is that of the longest try, meaning the whole text.
                if (first == null) first = d;
            }
            return first;
        } catch (RuntimeException | StackOverflowError e) {
            Vantage.LOG.warn("Config code check failed: {}", e.toString());
            return bad("The code could not be read");
        }
    }

    /** True when the text holds VNT followed by a digit, in any case. Only a hint:
     *  {@link #decode} gives the real verdict. */
    public static boolean looksLikeCode(String text) {
        if (text == null) return false;
        // Needs a character after "VNT", so i + 4 must not pass the end.
        for (int i = 0; i + 4 <= text.length(); i++) {
            if (text.regionMatches(true, i, "VNT", 0, 3)
                    && Character.isDigit(text.charAt(i + 3))) return true;
        }
        return false;
    }

    private static Decoded decodeBody(String body) {
        try {
            // No complete base64 text has a length that leaves remainder 1.
            if (body.length() % 4 == 1) return bad("The code looks cut off (the end is missing), copy the whole code again");
            byte[] bin;
            try {
                bin = Base64.getUrlDecoder().decode(body);
            } catch (IllegalArgumentException e) {
                return bad("The code is damaged (bad characters), copy it again");
            }
            // Needs at least 6 bytes: 1 format byte, 4 CRC bytes and at least one byte of gzip
            // data.
            if (bin.length < 6) return bad("The code looks cut off (it is too short), copy the whole code again");
            if ((bin[0] & 0xFF) != VERSION)
                return bad("This code is from a newer Vantage (format " + (bin[0] & 0xFF) + "), update to read it");
            long want = 0;
            // Rebuilds the CRC from bytes 1 to 4, high byte first, matching wrap.
            for (int i = 1; i <= 4; i++) want = (want << 8) | (bin[i] & 0xFF);
            byte[] json;
            // The gzip data starts after the 5 header bytes.
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bin, 5, bin.length - 5))) {
                // One byte past the limit, so an oversized body can be told apart
                json = gz.readNBytes(MAX_RAW + 1);
            } catch (EOFException e) {
                // The gzip stream ended early
                return bad("The code looks cut off (the end is missing), copy the whole code again");
            } catch (IOException e) {
                return bad("The code is damaged (can't unpack it)");
            }
            if (json.length > MAX_RAW) return bad("The code unpacks to more than 64 KB, so it is refused");
            CRC32 crc = new CRC32();
            crc.update(json);
            // The CRC covers the unpacked JSON, so it also catches damage that still unpacks.
            if (crc.getValue() != want) return bad("The code is damaged (checksum does not match), copy it again");
            JsonElement el;
            try {
                el = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
            } catch (RuntimeException | StackOverflowError e) {
                return bad("The code is damaged (not readable)");
            }
            if (!el.isJsonObject()) return bad("The code is damaged (wrong shape)");
            return build(el.getAsJsonObject());
        } catch (RuntimeException | StackOverflowError e) {
            Vantage.LOG.warn("Config code check failed: {}", e.toString());
            return bad("The code could not be read");
        }
    }

    // Code to a config

    private static Decoded build(JsonObject root) {
        int[] skipped = {0};
        // The name is cleaned; if nothing is left, it falls back to "Imported".
        String name = root.get("n") instanceof JsonPrimitive p && p.isString()
            ? Profiles.clean(p.getAsString()) : "";
        if (name.isEmpty()) name = "Imported";

        // Modules the code turns on, under their current names.
        Set<String> on = new HashSet<>();
        int mods = 0;
        int settings = 0;
        if (root.get("on") instanceof JsonArray a) {
            if (a.size() > 1000) return bad("The code lists too many modules");
            for (JsonElement x : a) {
                // A non-primitive entry turns into the empty name.
                String nm = x.isJsonPrimitive() ? Migrations.currentName(x.getAsString()) : "";
                Module m = Modules.byName(nm);
                // A module locked in this build is passed over without counting as a skip.
                if (m == null && Modules.lockedName(nm)) continue;
                if (m == null || skipModule(m) || !switchable(m)) { skipped[0]++; continue; }
                // A module listed twice is counted once.
                if (on.add(m.name)) mods++;
            }
        }

        // Settings per module, renamed. An entry that is not an object counts as a skip.
        JsonObject given = new JsonObject();
        if (root.get("s") instanceof JsonObject o) {
            // Old names are mapped to current ones. When two keys map to the same name, the later
            // one replaces the earlier.
            for (var e : o.entrySet()) given.add(Migrations.currentName(e.getKey()), e.getValue());
        }
        JsonObject modules = new JsonObject();
        for (var e : given.entrySet()) {
            Module known = Modules.byName(e.getKey());
            if (known == null && Modules.lockedName(e.getKey())) continue;
            if (known == null || skipModule(known) || !(e.getValue() instanceof JsonObject)) {
                skipped[0]++;
            }
        }
        // Every module of this version gets an entry that fills in all its shareable settings, so
        // loading the result resets whatever the code leaves out.
        for (Module m : Modules.all()) {
            if (skipModule(m)) continue;
            JsonObject mo = new JsonObject();
            if (switchable(m)) mo.addProperty("enabled", on.contains(m.name));
            JsonObject have = given.get(m.name) instanceof JsonObject h ? h : new JsonObject();
            for (String k : have.keySet()) {
                Setting<?> st = find(m, k);
                // Counts keys that name no setting, name a setting that is not shareable, or hold
                // an unusable value.
                if (st == null || !shareable(m, st) || parse(st, have.get(k)) == null) {
                    skipped[0]++;
                }
            }
            JsonObject so = new JsonObject();
            for (Setting<?> st : m.settings) {
                if (!shareable(m, st)) continue;
                P p = have.has(st.name) ? parse(st, have.get(st.name)) : null;
                if (p == null) p = defaultOf(st);      // left out or unusable: the default
                else if (!isDefault(st, p)) settings++; // differs from the default: counted
                so.add(st.name, p.json);
            }
            mo.add("settings", so);
            modules.add(m.name, mo);
        }

        // Extras, each checked on its own.
        JsonObject keys = null, hud = null, theme = null;
        if (root.get("k") instanceof JsonObject k) {
            keys = new JsonObject();
            for (var e : k.entrySet()) {
                Module m = Modules.byName(e.getKey());
                if (m == null || skipModule(m)
                    || !e.getValue().isJsonPrimitive()
                        || !e.getValue().getAsJsonPrimitive().isNumber()) { skipped[0]++; continue; }
                double d = e.getValue().getAsDouble();
                // A bind must be whole and lie in -120..400, so the cast below is exact.
                if (d != Math.rint(d) || d < -120 || d > 400) { skipped[0]++; continue; }
                keys.addProperty(m.name, (int) d);
            }
        }
        if (root.get("h") instanceof JsonObject h) {
            hud = new JsonObject();
            JsonObject panels = new JsonObject();
            JsonObject set = new JsonObject();
            if (h.get("p") instanceof JsonObject pn) {
                // At most 200 panels are kept. Entries past that are counted as skipped.
                if (pn.size() > 200) skipped[0] += pn.size() - 200;
                int n = 0;
                for (var e : pn.entrySet()) {
                    if (n >= 200) break;
                    if (!PIECE.matcher(e.getKey()).matches()
                            || !(e.getValue() instanceof JsonArray a) || a.size() != 2
                            || !isInt(a.get(0)) || !isInt(a.get(1))) { skipped[0]++; continue; }
                    // Positions are clamped to +/-10000.
                    JsonArray c = new JsonArray();
                    // isInt has already limited the values to under 1e9, so getAsInt is exact
                    // before the clamp.
                    c.add(Math.max(-10000, Math.min(10000, a.get(0).getAsInt())));
                    c.add(Math.max(-10000, Math.min(10000, a.get(1).getAsInt())));
                    panels.add(e.getKey(), c);
                    n++;
                }
            }
            JsonObject hs = h.get("s") instanceof JsonObject x ? x : new JsonObject();
            for (var e : hs.entrySet()) {
                Module m = Modules.byName(e.getKey());
                if (m == null || !(e.getValue() instanceof JsonObject vals)) { skipped[0]++; continue; }
                JsonObject out = new JsonObject();
                for (var se : vals.entrySet()) {
                    Setting<?> st = find(m, se.getKey());
                    P p = st != null && Profiles.globalSetting(m, st)
                        ? parse(st, se.getValue()) : null;
                    // Unlike encode, values equal to the default are kept here.
                    if (p == null) skipped[0]++; else out.add(st.name, p.json);
                }
                if (out.size() > 0) set.add(m.name, out);
            }
            // What the code leaves out is reset, not inherited.
            for (Module m : Modules.all()) for (Setting<?> st : m.settings) {
                // Uses isScalarShareable, so list and block-color settings are not filled in with
                // defaults here.
                if (!Profiles.globalSetting(m, st) || !isScalarShareable(st)) continue;
                JsonObject out = set.get(m.name) instanceof JsonObject o ? o : new JsonObject();
                if (!out.has(st.name)) out.add(st.name, defaultOf(st).json);
                set.add(m.name, out);
            }
            hud.add("panels", panels);
            hud.add("settings", set);
            // The raw screen element is kept only when it passes validScreen.
            if (validScreen(h.get("z")) != null) hud.add("screen", h.get("z"));
        }
        if (root.get("t") instanceof JsonObject t) {
            theme = new JsonObject();
            ClickGuiModule g = Modules.get(ClickGuiModule.class);
            for (var e : t.entrySet()) {
                Setting<?> st = g == null ? null : find(g, e.getKey());
                // Compares by identity, so only these three settings of the click GUI are taken.
                P p = g != null && (st == g.theme || st == g.accent || st == g.size)
                    ? parse(st, e.getValue()) : null;
                if (p == null) skipped[0]++; else theme.add(st.name, p.json);
            }
            // Theme settings the code leaves out are reset to their defaults.
            if (g != null) for (Setting<?> st : new Setting[]{g.theme, g.accent, g.size}) {
                if (!theme.has(st.name)) theme.add(st.name, defaultOf(st).json);
            }
        }
        for (String k : root.keySet()) {
            // Any top-level key outside this set counts as one skip.
            if (!Set.of("n", "on", "s", "k", "h", "t", "v").contains(k)) skipped[0]++;
        }

        return new Decoded(null, name, modules, keys, hud, theme, mods, settings, skipped[0]);
    }

    private static boolean isScalarShareable(Setting<?> st) {
        return st instanceof NumberSetting || st instanceof IntSetting || st instanceof BoolSetting
            || st instanceof ModeSetting || st instanceof ColorSetting;
    }

    private static boolean isInt(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
            && e.getAsDouble() == Math.rint(e.getAsDouble()) && Math.abs(e.getAsDouble()) < 1e9;
    }

    /** Applies a loaded config's keybinds, HUD layout and theme, and returns the names of
     *  the parts applied. An error stops the rest and is logged. */
    public static List<String> applyExtras(JsonObject root) {
        List<String> done = new ArrayList<>();
        try {
            if (root.get("keys") instanceof JsonObject k) {
                for (var e : k.entrySet()) {
                    Module m = Modules.byName(e.getKey());
                    // Uses the same -120..400 range for binds as build.
                    if (m == null || skipModule(m) || !isInt(e.getValue())) continue;
                    int v = e.getValue().getAsInt();
                    if (v < -120 || v > 400) continue;
                    m.bind = v;
                }
                // The part is reported as applied even when no bind in it was usable.
                done.add("keybinds");
                Config.markDirty();
            }
            if (root.get("hud") instanceof JsonObject h) {
                // Stored two-number panel positions and pins are cleared before the code's
                // layout goes in.
                Config.PANELS.entrySet().removeIf(e -> e.getValue().length == 2);
                HudElements.unpinAll();
                if (h.get("panels") instanceof JsonObject pn) {
                    JsonObject valid = new JsonObject();
                    for (var e : pn.entrySet()) {
                        if (PIECE.matcher(e.getKey()).matches()
                                && e.getValue() instanceof JsonArray a && a.size() == 2
                                && isInt(a.get(0)) && isInt(a.get(1))) valid.add(e.getKey(), e.getValue());
                    }
                    // Positions made on another screen size are carried over to this one.
                    int[] from = validScreen(h.get("screen"));
                    if (from != null) {
                        JsonObject moved = new JsonObject();
                        for (var e : valid.entrySet()) {
                            JsonArray a = e.getValue().getAsJsonArray();
                            JsonArray b = new JsonArray();
                            b.add(refit(a.get(0).getAsInt(), from[0], Math.round(Ui.W())));
                            b.add(refit(a.get(1).getAsInt(), from[1], Math.round(Ui.H())));
                            moved.add(e.getKey(), b);
                        }
                        valid = moved;
                    }
                    // Only the positions that acceptAbsolute returns are stored.
                    for (var e : HudElements.acceptAbsolute(valid).entrySet()) {
                        JsonArray a = e.getValue().getAsJsonArray();
                        Config.PANELS.put(e.getKey(), new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()});
                    }
                }
                if (h.get("settings") instanceof JsonObject hs) {
                    for (var e : hs.entrySet()) {
                        Module m = Modules.byName(e.getKey());
                        if (m == null || !(e.getValue() instanceof JsonObject vals)) continue;
                        for (var se : vals.entrySet()) {
                            // Panel size is left as it is.
                            if (se.getKey().equals("Panel size")) continue;
                            putChecked(m, se.getKey(), se.getValue(), true);
                        }
                    }
                }
                done.add("HUD layout");
                Config.markDirty();
            }
            if (root.get("theme") instanceof JsonObject t) {
                ClickGuiModule g = Modules.get(ClickGuiModule.class);
                if (g != null) for (var e : t.entrySet()) {
                    // Only theme and accent are applied. A size carried in the code is passed
                    // over.
                    if (!e.getKey().equals(g.theme.name) && !e.getKey().equals(g.accent.name)) continue;
                    putChecked(g, e.getKey(), e.getValue(), false);
                }
                done.add("theme");
                Config.markDirty();
            }
        } catch (RuntimeException e) {
            Vantage.LOG.warn("Config extras only partly applied: {}", e.toString());
        }
        return done;
    }

    private static void putChecked(Module m, String name, JsonElement v, boolean hudPart) {
        // Raw type, so set() can take the plain Object read back from get().
        Setting st = find(m, name);
        if (st == null || (hudPart && !Profiles.globalSetting(m, st))) return;
        // Loads to see the resulting value, then restores and goes through set() only when
        // the value actually changes.
        P p = parse(st, v);
        if (p == null) return;
        var old = st.save();
        Object before = st.get();
        // The parsed value is loaded only to read what the setting makes of it. If that equals the
        // value before, nothing more happens.
        st.load(p.json);
        Object after = st.get();
        if (Objects.equals(before, after)) return;
        // The old state is restored before set() runs, so set() always starts from the value
        // before the import and only sees a real change.
        st.load(old);
        st.set(after);
    }

    /** Names of the extra parts a config file carries, without applying anything. */
    public static String extrasOf(JsonObject root) {
        List<String> l = new ArrayList<>();
        if (root.get("keys") instanceof JsonObject) l.add("keybinds");
        if (root.get("hud") instanceof JsonObject) l.add("HUD layout");
        if (root.get("theme") instanceof JsonObject) l.add("theme");
        return String.join(", ", l);
    }

    // Clipboard and actions

    /** When set, these replace the game clipboard. */
    public static Supplier<String> clipGet;
    public static Consumer<String> clipSet;

    private static class_310 mc() { return class_310.method_1551(); }

    public static String clipboard() {
        // A failing clipboard read gives "", which decode reports as an empty clipboard.
        try { return clipGet != null ? clipGet.get() : mc().field_1774.method_1460(); }
        catch (RuntimeException e) { return ""; }
    }

    private static void setClipboard(String s) {
        if (clipSet != null) clipSet.accept(s); else mc().field_1774.method_1455(s);
    }

    private static Profiles.Result copy(String name, String code) {
        setClipboard(code);
        if (code.length() > DISCORD) {
            // Too long for one Discord message: say how many it takes.
            int parts = (code.length() + DISCORD - 101) / (DISCORD - 100);
            String how = "over Discord's " + DISCORD + " limit: send it as " + parts
                + " messages in order (Import joins them), or as a file";
            Toasts.warn("Copied " + name, "Code is " + code.length() + " characters, " + how);
            return new Profiles.Result(true, "Copied " + name + ": " + code.length()
                + " characters, " + how);
        }
        Toasts.ok("Copied " + name, code.length() + " characters on the clipboard");
        return new Profiles.Result(true, "Copied " + name + " (" + code.length() + " characters)");
    }

    /** The code of a saved config, by name. Null when it is missing or can't be read. */
    public static String codeOf(String raw) {
        Profiles.Info i = Profiles.find(raw);
        if (i == null || i.broken()) return null;
        try {
            JsonObject root = JsonParser.parseString(
                Files.readString(Profiles.dir().resolve(i.key() + ".json"))).getAsJsonObject();
            if (!(root.get("modules") instanceof JsonObject mods)) return null;
            // The whole file root serves as fileExtras, so its keys, hud and theme win over the
            // live values.
            return encode(i.name(), mods, root, optKeys, optHud, optTheme);
        } catch (Exception e) {
            return null;
        }
    }

    /** The code for whatever is on now. */
    public static String codeOfCurrent() {
        String n = Profiles.active().isEmpty() ? "My config" : Profiles.active();
        return encode(n, Profiles.snapshot(), null, optKeys, optHud, optTheme);
    }

    public static Profiles.Result exportConfig(String raw) {
        String code = codeOf(raw);
        // Looked up again so the message can tell a missing config from one that cannot be read.
        Profiles.Info i = Profiles.find(raw);
        if (code == null) return new Profiles.Result(false,
            i == null ? "No config called " + Profiles.clean(raw)
                       : i.name() + " can't be read, nothing copied");
        return copy(i.name(), code);
    }

    public static Profiles.Result exportCurrent() {
        return copy(Profiles.active().isEmpty() ? "current setup" : Profiles.active(), codeOfCurrent());
    }

    /** Opens the clipboard's code as the pending config, or says why it is not valid.
     *  Applies nothing. */
    public static Profiles.Result importClipboard() {
        Decoded d = decode(clipboard());
        // A failed import drops any earlier pending code.
        if (!d.ok()) { pending = null; return new Profiles.Result(false, d.error()); }
        pending = d;
        return new Profiles.Result(true, d.preview());
    }

    /** Saves the pending config under the given name, or the code's own name when none is
     *  given. An existing config is only replaced when overwrite is set. */
    public static Profiles.Result savePending(String raw, boolean overwrite) {
        Decoded d = pending;
        if (d == null) return new Profiles.Result(false, "Nothing to save: import a code first");
        // A blank name falls back to the code's own name. Either name is cleaned.
        String name = Profiles.clean(raw == null || raw.isBlank() ? d.name() : raw);
        if (name.isEmpty()) return new Profiles.Result(false,
            "Give the config a name: letters, digits, space, - and _");
        if (!overwrite && Profiles.find(name) != null)
            return new Profiles.Result(false, Profiles.find(name).name() + " already exists");
        Profiles.Result r = Profiles.saveFile(name, d.modules(), d.extras());
        if (r.ok()) {
            // Pending is cleared only after a successful save.
            pending = null;
            Toasts.ok("Saved " + name, "Imported config. Click it to load");
            return new Profiles.Result(true, "Saved " + name + " from the code. Click it to load it");
        }
        return r;
    }

    /** Handles the import and export words of the config command and returns the reply. */
    public static String command(String verb, String rest) {
        if (verb.equals("import")) {
            String[] p = rest.split("\\s+", 2);
            if (p[0].equalsIgnoreCase("save")) {
                String nm = p.length > 1 ? p[1].trim() : "";
                // Force is given either as the word "force" alone or as a trailing " force".
                boolean force = nm.equalsIgnoreCase("force") || nm.toLowerCase().endsWith(" force");
                // Removes the 6 characters of " force", so "pvp force" becomes "pvp" and "force"
                // alone becomes "".
                if (force) nm = nm.equalsIgnoreCase("force") ? "" : nm.substring(0, nm.length() - 6).trim();
                Profiles.Result sr = savePending(nm, force);
                // Relies on the message ending "already exists" from savePending.
                return !sr.ok() && sr.msg().endsWith("already exists")
                    ? sr.msg() + ". Add the word force to replace it: " + dev.vantage.core.command.CommandLine.prefix() + "config import save <name> force"
                    : sr.msg();
            }
            if (p[0].equalsIgnoreCase("cancel")) { pending = null; return "Import dropped"; }
            Profiles.Result r = importClipboard();
            return r.ok() ? r.msg() + ". Save it with " + dev.vantage.core.command.CommandLine.prefix() + "config import save <name>" : r.msg();
        }
        // The words keys/keybinds, hud and theme add those parts for this export only;
        // the other words make up the config name.
        boolean wantKeys = optKeys, wantHud = optHud, wantTheme = optTheme;
        StringBuilder name = new StringBuilder();
        for (String w : rest.split("\\s+")) {
            switch (w.toLowerCase(Locale.ROOT)) {
                case "keys", "keybinds" -> wantKeys = true;
                case "hud" -> wantHud = true;
                case "theme" -> wantTheme = true;
                // Leading whitespace in rest produces an empty first word, which is ignored here.
                case "" -> {}
                default -> name.append(name.length() > 0 ? " " : "").append(w);
            }
        }
        boolean savedKeys = optKeys, savedHud = optHud, savedTheme = optTheme;
        // The export words set the options only for this call. The finally below restores the
        // saved options even when the export throws.
        optKeys = wantKeys; optHud = wantHud; optTheme = wantTheme;
        try {
            return name.length() == 0 ? exportCurrent().msg() : exportConfig(name.toString()).msg();
        } finally {
            optKeys = savedKeys; optHud = savedHud; optTheme = savedTheme;
        }
    }
}
