package dev.vantage.core;

import com.google.gson.JsonObject;

import dev.vantage.core.command.Arg;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.store.JsonStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_1657;

public final class Friends {
    private static final Map<String, String> NAMES = new TreeMap<>();
    private static final Map<String, UUID> IDS = new TreeMap<>();
    private static final Map<String, String> CASE = new TreeMap<>();
    private static boolean loaded;
    private static final JsonStore NAME_FILE = new JsonStore("friends",
        () -> Config.dir().resolve("friends.json"), 1,
        () -> { synchronized (Friends.class) { com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            for (String n : NAMES.values()) a.add(n); return a; } },
        (root, v) -> { if (!root.isJsonArray()) throw new IllegalStateException("not a list of names");
            for (com.google.gson.JsonElement e : root.getAsJsonArray())
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
                    NAMES.put(e.getAsString().toLowerCase(Locale.ROOT), e.getAsString()); }).unversioned();
    private static final JsonStore ID_FILE = new JsonStore("friend-ids",
        () -> Config.dir().resolve("friend-ids.json"), 1,
        () -> { synchronized (Friends.class) { JsonObject o = new JsonObject();
            for (Map.Entry<String, UUID> e : IDS.entrySet())
                o.addProperty(CASE.getOrDefault(e.getKey(), e.getKey()), e.getValue().toString());
            return o; } },
        (root, v) -> { if (!root.isJsonObject()) throw new IllegalStateException("not a list of ids");
            for (Map.Entry<String, com.google.gson.JsonElement> e : root.getAsJsonObject().entrySet()) {
                try {
                    IDS.put(e.getKey().toLowerCase(Locale.ROOT), java.util.UUID.fromString(e.getValue().getAsString()));
                    CASE.put(e.getKey().toLowerCase(Locale.ROOT), e.getKey());
                } catch (RuntimeException bad) {
                    Vantage.LOG.warn("friend-ids.json: the entry {} is not a name and a UUID, skipped", e.getKey());
                }
            } });

    private static void ensure() {
        if (loaded) return;
        loaded = true;
        NAME_FILE.load();
        ID_FILE.load();
    }

    private static void save() {
        NAME_FILE.markDirty();
        ID_FILE.markDirty();
    }

    public static synchronized boolean is(String name) {
        ensure();
        return name != null && NAMES.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public static boolean is(class_1657 p) {
        return is(p.method_7334().name());
    }

    /** Adds the name if it is not a friend, removes it otherwise; returns true when it was added. */
    public static boolean toggle(String name) {
        String clean = name.trim();
        boolean added;
        synchronized (Friends.class) {
            ensure();
            String k = clean.toLowerCase(Locale.ROOT);
            if (k.isEmpty()) return false;
            added = NAMES.remove(k) == null;
            if (added) NAMES.put(k, clean);
            save();
        }
        dev.vantage.core.Presence.friendChanged(clean, added);
        return added;
    }

    public static synchronized void adopt(String name) {
        ensure();
        NAMES.put(name.trim().toLowerCase(Locale.ROOT), name.trim());
        save();
    }

    public static synchronized void remember(String name, UUID id) {
        ensure();
        String k = name.trim().toLowerCase(Locale.ROOT);
        UUID old = IDS.put(k, id);
        CASE.put(k, name.trim());
        if (!id.equals(old)) save();
    }

    public static synchronized UUID idOf(String name) {
        ensure();
        return name == null ? null : IDS.get(name.toLowerCase(Locale.ROOT));
    }

    public static synchronized String nameOf(UUID id) {
        ensure();
        for (Map.Entry<String, UUID> e : IDS.entrySet())
            if (e.getValue().equals(id)) return CASE.getOrDefault(e.getKey(), NAMES.getOrDefault(e.getKey(), e.getKey()));
        return null;
    }

    public static synchronized List<String> list() {
        ensure();
        return new ArrayList<>(NAMES.values());
    }

    private Friends() {}

    public static final java.util.regex.Pattern NAME =
        java.util.regex.Pattern.compile("[A-Za-z0-9_.]{3,17}");

    public static List<Command> commands() {
        java.util.function.Supplier<Arg<String>> name = () ->
            Args.word("name", "a player name: 3 to 17 letters, digits, _ or .");
        return List.of(
            Command.named("friend", "Add a friend, or remove one who is already a friend; no name lists your friends").alias("f")
                .arg(name.get().optional())
                .runs((a, r) -> {
                    if (!a.has(0)) { r.info(describeList()); return; }
                    String n = a.get(0);
                    if (!NAME.matcher(n).matches()) { r.error("That's not a player name"); return; }
                    boolean now = toggle(n);
                    r.success(n + (now ? " added as a friend" : " removed from friends"));
                }),
            Command.named("unfriend", "Remove a friend")
                .arg(name.get())
                .runs((a, r) -> {
                    String n = a.get(0);
                    if (!NAME.matcher(n).matches()) { r.error("That's not a player name"); return; }
                    if (!is(n)) { r.error(n + " is not a friend"); return; }
                    toggle(n);
                    r.success(n + " removed from friends");
                }),
            Command.named("friends", "List your friends")
                .runs((a, r) -> r.info(describeList())));
    }

    private static String describeList() {
        var l = list();
        return l.isEmpty() ? "No friends yet. Type " + dev.vantage.core.command.CommandLine.prefix() + "friend Name"
            : l.size() + " friends: " + String.join(", ", l);
    }
}
