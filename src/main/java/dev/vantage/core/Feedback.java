package dev.vantage.core;

import com.google.gson.JsonObject;

import dev.vantage.gui.AboutScreen;

import net.fabricmc.loader.api.FabricLoader;

public final class Feedback {
    public static final int MAX = 1000;
    private Feedback() {}

    /** Drops control, bidi and line-separator characters; tabs become spaces and lone CRs become newlines. */
    public static String clean(String t) {
        if (t == null) return "";
        StringBuilder s = new StringBuilder(t.length());

        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);

            if (ch == '\r') {
                if (i + 1 >= t.length() || t.charAt(i + 1) != '\n') s.append('\n');
                continue;
            }

            if (ch == '\t') { s.append(' '); continue; }

            if (ch == '\n' || ch >= 0x20) {
                if (ch < 0x7f || ch > 0x9f) {
                    if (ch == 0x2028 || ch == 0x2029) continue;
                    if (ch >= 0x202a && ch <= 0x202e) continue;
                    if (ch >= 0x2066 && ch <= 0x2069) continue;
                    if (ch == 0xfeff) continue;
                    s.append(ch);
                }
            }
        }

        return s.toString().strip();
    }

    public static String version(String v) {
        String s = v == null ? "" : v.replaceAll("[^0-9A-Za-z._+\\-]", "_");
        if (s.length() > 32) s = s.substring(0, 32);
        return s.isEmpty() ? "unknown" : s;
    }

    public static String body(String clean, String vantageVersion, String mcVersion) {
        JsonObject o = new JsonObject();
        o.addProperty("text", clean);
        o.addProperty("version", version(vantageVersion));
        o.addProperty("mc", version(mcVersion));
        return o.toString();
    }

    public static String vantageVersion() {
        return AboutScreen.version();
    }

    public static String minecraftVersion() {
        return FabricLoader.getInstance().getModContainer("minecraft")
            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    public static String sentLine() {
        return "Sent: your text, the Vantage version (" + version(vantageVersion())
            + ") and the Minecraft version (" + version(minecraftVersion())
            + "). No account name, UUID, server address or system info.";
    }
}
