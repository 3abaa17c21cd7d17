package dev.vantage.core.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.core.Notices;
import dev.vantage.core.io.SafeFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A JSON document kept in a file: read once into the owner through {@code read}, and written back from the
 * tree {@code write} supplies when something changed.
 */
public final class JsonStore extends Store {

    /** Accepts only text that parses as a JSON object or array. */
    private static final Predicate<String> DOCUMENT = s -> {
        // The same check guards both reading and writing. A bare scalar or null is rejected.
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() || e.isJsonArray();
        } catch (RuntimeException ex) {
            return false;
        }
    };

    private final int version;
    private final Supplier<? extends JsonElement> write;
    private final BiConsumer<JsonElement, Integer> read;
    private boolean versioned = true;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    // The file last loaded, written back to until the next load.
    private Path bound;

    public JsonStore(String name, Supplier<Path> path, int version, Supplier<? extends JsonElement> write,
                     BiConsumer<JsonElement, Integer> read) {
        this(name, path, version, write, read, System::currentTimeMillis);
    }

    public JsonStore(String name, Supplier<Path> path, int version, Supplier<? extends JsonElement> write,
                     BiConsumer<JsonElement, Integer> read, LongSupplier clock) {
        super(name, path, clock);
        this.version = version;
        this.write = write;
        this.read = read;
    }

    /** Indented output. */
    public JsonStore pretty() {
        this.gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        return this;
    }

    /** Neither writes nor reads a {@code v} version field. */
    public JsonStore unversioned() {
        this.versioned = false;
        return this;
    }

    public boolean load() {
        Path p = path.get();
        if (p == null) return false;
        // bound is about to change, so the handover runs while it still names the previous file.
        if (bound != null) handOver();
        // Set before the read, so a failed load still writes back to this path.
        bound = p;

        SafeFile.Read r = read(p, DOCUMENT);
        report(p, r);
        if (!r.ok()) return false;

        JsonElement root = JsonParser.parseString(r.text());
        // A file without a numeric v, and every unversioned file, is treated as version 1.
        int fileVersion = 1;
        if (versioned && root.isJsonObject()) {
            JsonObject o = root.getAsJsonObject();
            JsonElement v = o.get("v");
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                fileVersion = v.getAsInt();
            }
            // Removed even when it is not a number, so read never sees the field.
            o.remove("v");
        }
        try {
            read.accept(root, fileVersion);
            return true;
        } catch (RuntimeException e) {
            // bound is p, so the next save overwrites the file. The copy keeps what could not be
            // read.
            String kept = copyAside(p);
            Notices.add("Saved data", p.getFileName() + " could not be understood ("
                    + e.getMessage() + "), so it starts empty." + kept);
            return false;
        }
    }

    /**
     * Copies a file that could not be understood next to it as {@code .unread}, and returns a sentence naming
     * the copy, or nothing when the copy failed.
     */
    private static String copyAside(Path p) {
        try {
            Path copy = p.resolveSibling(p.getFileName() + ".unread");
            Files.copy(p, copy, StandardCopyOption.REPLACE_EXISTING);
            return " The file was kept as " + copy.getFileName() + ".";
        } catch (IOException e) { return ""; }
    }

    @Override
    void request() {
        Path p = bound != null ? bound : path.get();
        if (p == null) { stayDirty(); return; }
        JsonElement tree = write.get();
        // A null tree writes nothing and does not keep the store dirty.
        if (tree == null) return;
        if (versioned && tree.isJsonObject()) {
            // A new object puts v first without changing the owner's tree.
            JsonObject withV = new JsonObject();
            withV.addProperty("v", version);
            for (var e : tree.getAsJsonObject().entrySet()) withV.add(e.getKey(), e.getValue());
            tree = withV;
        }
        // The lambda needs an effectively final reference.
        final JsonElement snapshot = tree;
        submitFile(p, () -> gson.toJson(snapshot), DOCUMENT);
    }
}
