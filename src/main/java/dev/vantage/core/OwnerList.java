package dev.vantage.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The shared Vantage-user list with per-server detail: where each Vantage player is, next to your own server.
 */
public final class OwnerList {

    /** Where one Vantage user is, relative to where you are: the same server, another, or the menu/login screens. */
    public enum Where { HERE, OTHER, MENU }

    /** A Vantage user's stable id and the server they last reported. The id is the identity; the server is their place. */
    public record Entry(UUID id, String server) {}

    /** One line of the panel: a resolved identity, where they are, and whether they are a friend. */
    public record Row(UUID id, String name, Where where, boolean friend) {}

    private OwnerList() {}

    /** Reads a {users:[…]} body. Tolerant of a malformed body: a bad element is dropped, never the list. */
    public static List<Entry> parse(String json) {
        List<Entry> out = new ArrayList<>();
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return out;
            return parse(root.getAsJsonObject());
        } catch (RuntimeException ignored) {
            return out;
        }
    }

    /** Reads an already-parsed {users:[…]}. Server names are lowercased; entries with an empty server are dropped. */
    public static List<Entry> parse(JsonObject o) {
        List<Entry> out = new ArrayList<>();
        if (o == null || !o.has("users") || !o.get("users").isJsonArray()) return out;
        for (JsonElement e : o.getAsJsonArray("users")) {
            try {
                if (!e.isJsonObject()) continue;
                JsonObject u = e.getAsJsonObject();
                UUID id = UUID.fromString(u.get("uuid").getAsString());
                String server = u.get("server").getAsString().toLowerCase();
                if (server.isEmpty()) continue;
                out.add(new Entry(id, server));
            } catch (RuntimeException ignored) {}
        }
        return out;
    }

    /** Where a server sits relative to yours; "menu" stands for the menu/login screens. */
    public static Where where(String server, String mine) {
        if ("menu".equals(server)) return Where.MENU;
        return mine != null && mine.equals(server) ? Where.HERE : Where.OTHER;
    }

    public static String whereText(Where w) {
        return switch (w) {
            case HERE -> "your server";
            case OTHER -> "other server";
            case MENU -> "menu";
        };
    }

    /** A stable short handle for a Vantage user whose name is not known: enough to tell players apart. */
    public static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    /**
     * Resolves every entry and orders it for reading: friends first, then by where they are, then a stable name
     * tiebreak inside each group so the panel never jumps a row between renders. {@code name} maps an id to a name
     * (null when unknown) and {@code isFriend} a name to friendship, so this stays free of any Minecraft or config
     * singleton.
     */
    public static List<Row> rows(List<Entry> entries, String mine, Function<UUID, String> name, Predicate<String> isFriend) {
        List<Row> out = new ArrayList<>(entries.size());
        for (Entry e : entries) {
            String n = name.apply(e.id());
            boolean known = n != null && !n.isBlank();
            out.add(new Row(e.id(), known ? n : shortId(e.id()), where(e.server(), mine), known && isFriend.test(n)));
        }
        out.sort(Comparator.comparing(Row::friend).reversed()
            .thenComparing(r -> r.where().ordinal())
            .thenComparing(Row::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(r -> r.id().toString()));
        return out;
    }

    /** The footer line: how many are online and how many of them are friends. */
    public static String summary(List<Row> rows) {
        int friends = 0;
        for (Row r : rows) if (r.friend()) friends++;
        return rows.size() + " online, " + friends + (friends == 1 ? " friend" : " friends");
    }
}
