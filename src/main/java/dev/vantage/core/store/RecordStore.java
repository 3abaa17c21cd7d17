package dev.vantage.core.store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.vantage.core.Notices;
import dev.vantage.core.Vantage;
import dev.vantage.core.io.SafeFile;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A journaled JSON record file: a list of records keyed by id.
 *
 * <p>A request appends the changes made since the last one to a <b>journal</b> next to the file. The
 * whole list is rewritten only when the journal grows past {@code foldBytes} or on a flush; then the
 * list becomes the new base and the journal is set aside. On load, the base plus the journal lines
 * give back the list.
 *
 * <p>The base file is written through {@link SafeFile#write}. Unreadable journal lines are skipped and
 * reported, and a copy of the file is kept. At the rewrite, the journal is only retired once the base
 * is on disk, and the old journal is kept until the next rewrite replaces it.
 */
public final class RecordStore<T> extends Store {
    /**
     * Written as "v" at the head of the base; readBase skips every name other than "records", so
     * load does not read this number.
     */
    private static final int FORMAT = 1;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** The base is only accepted as one JSON object followed by the end of the text. */
    private static final Predicate<String> BASE_VALID = text -> {
        try (JsonReader r = new JsonReader(new StringReader(text))) {
            if (r.peek() != JsonToken.BEGIN_OBJECT) return false;
            r.skipValue();
            // Anything after the object makes this false, either through peek or through the
            // exception it throws.
            return r.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    };
    private final long foldBytes;
    private final Function<T, JsonObject> toJson;
    private final Function<JsonObject, T> fromJson;
    private final Function<T, String> id;
    /**
     * Insertion order is kept, and putting an existing id again keeps its place, so fold writes
     * records in first-added order.
     */
    private final LinkedHashMap<String, T> records = new LinkedHashMap<>();
    private final List<String> queued = new ArrayList<>();
    /**
     * Lines from an append that failed; only append and fold touch it, and append writes them
     * ahead of newer lines.
     */
    private final List<String> backlog = new ArrayList<>();
    /** The file whose journal the backlog lines belong to. */
    private Path backlogBase;
    /**
     * Counts bytes queued or already in the journal, including one newline per line; it is
     * compared against foldBytes.
     */
    private long journalBytes;
    /**
     * Volatile because fold sets it again after a failed rewrite without holding this store's
     * lock.
     */
    private volatile boolean foldWanted;
    /**
     * The file the records were loaded from; request keeps writing there even if path now gives
     * another file.
     */
    private Path bound;

    public RecordStore(String name, Supplier<Path> path, long foldBytes, Function<T, JsonObject> toJson,
                       Function<JsonObject, T> fromJson, Function<T, String> id) {
        this(name, path, foldBytes, toJson, fromJson, id, System::currentTimeMillis);
    }

    public RecordStore(String name, Supplier<Path> path, long foldBytes, Function<T, JsonObject> toJson,
                       Function<JsonObject, T> fromJson, Function<T, String> id, LongSupplier clock) {
        super(name, path, clock);
        this.foldBytes = foldBytes;
        this.toJson = toJson;
        this.fromJson = fromJson;
        this.id = id;
    }

    /** The journal next to the base file. */
    static Path journalOf(Path base) {
        return base.resolveSibling(base.getFileName() + ".journal");
    }

    /** The previous generation of the journal, kept until the next rewrite. */
    static Path oldJournalOf(Path base) {
        return base.resolveSibling(base.getFileName() + ".journal.old");
    }

    /** Adds a record (replacing one with the same id) and queues an append. */
    public synchronized void add(T record) {
        records.put(id.apply(record), record);
        change("a", record);
    }

    /** Replaces the record with the same id (adding it if absent) and queues an append. */
    public synchronized void update(T record) {
        records.put(id.apply(record), record);
        change("u", record);
    }

    /** Removes the record with this id and queues a delete; returns it, or {@code null}. */
    public synchronized T remove(String recordId) {
        T old = records.remove(recordId);
        // Removing an absent id queues nothing and leaves the store clean.
        if (old == null) return null;
        JsonObject obj = new JsonObject();
        obj.addProperty("op", "d");
        obj.addProperty("id", recordId);
        enqueue(obj.toString());
        return old;
    }

    public synchronized T get(String recordId) {
        return records.get(recordId);
    }

    public synchronized int size() {
        return records.size();
    }

    public synchronized void forEach(Consumer<T> visitor) {
        records.values().forEach(visitor);
    }

    /** Copy of every record in order, so iteration is safe against later changes. */
    public synchronized List<T> all() {
        return new ArrayList<>(records.values());
    }

    /** Removes every record, queueing a delete of each. */
    public synchronized void clear() {
        // The ids are copied first because remove changes the map and would break iteration over
        // keySet.
        List<String> ids = new ArrayList<>(records.keySet());
        for (String i : ids) remove(i);
    }

    /** An added or updated record, queued as the full record. */
    private void change(String op, T record) {
        JsonObject obj = new JsonObject();
        obj.addProperty("op", op);
        obj.add("r", toJson.apply(record));
        enqueue(obj.toString());
    }

    /** Queues one journal operation and flags a rewrite once the journal has grown large. */
    private void enqueue(String line) {
        queued.add(line);
        // Example: {"op":"d","id":"x"} is 19 bytes, so it adds 20.
        journalBytes += line.getBytes(StandardCharsets.UTF_8).length + 1; // the newline too
        // With foldBytes of zero or less, every change asks for a rewrite.
        if (journalBytes >= foldBytes) foldWanted = true;
        markDirty();
    }

    /**
     * Reads the base file, then replays the journals on top. The base is read record by record (see
     * {@link #readBase}). When the base was not read or came from its backup, the old journal is
     * replayed before the newest one. Returns whether anything came from a file at all.
     */
    public synchronized boolean load() {
        Path base = path.get();
        if (base == null) return false;
        // Changes made for the previous file are requested before the map is cleared, so they
        // still go to that file.
        if (bound != null) handOver();
        // The base is not read while a write to it is still in progress.
        waitFor(base);
        bound = base;
        records.clear();
        queued.clear();
        journalBytes = 0;
        foldWanted = false;

        SafeFile.Read r = SafeFile.read(base, BASE_VALID);
        report(base, r);
        int unreadable = 0;
        if (r.ok()) unreadable += readBase(r.text());
        boolean onDisk = r.ok();
        // The old journal is replayed only when the newest base was not read.
        if (!r.ok() || r.fromBackup()) onDisk |= replay(oldJournalOf(base), false);
        onDisk |= replay(journalOf(base), true);
        if (unreadable > 0) Notices.add("Saved data",
                unreadable + " record(s) in " + base.getFileName() + " could not be read and were skipped."
                        + keptCopy(base));
        return onDisk;
    }

    /** Streams the records out of the base, record by record, so one damaged record does not cost the rest. */
    private int readBase(String text) {
        int bad = 0;
        try (JsonReader jr = new JsonReader(new StringReader(text))) {
            jr.beginObject();
            while (jr.hasNext()) {
                if (jr.nextName().equals("records")) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        try {
                            // The whole element is read before fromJson runs, so a record it
                            // rejects is counted and the loop goes on to the next.
                            T rec = fromJson.apply(JsonParser.parseReader(jr).getAsJsonObject());
                            // A later record with the same id replaces the earlier one.
                            records.put(id.apply(rec), rec);
                        } catch (RuntimeException e) {
                            bad++;
                        }
                    }
                    jr.endArray();
                } else jr.skipValue();
            }
        } catch (IOException | RuntimeException e) {
            Notices.add("Saved data", name + ": the list of records could not be read to the end (" + e.getMessage()
                    + "); what was read before that is kept.");
        }
        return bad;
    }

    /**
     * Applies a journal. Returns whether it counts as something on disk. Only the live journal is
     * tidied (a cut-off last line dropped, or a missing final newline added); an old one is left as it was.
     */
    private boolean replay(Path file, boolean live) {
        // A missing journal does not count as data on disk.
        if (!Files.isRegularFile(file)) return false;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            Notices.add("Saved data", file.getFileName() + " could not be read (" + e.getMessage()
                    + "), so the changes in it are missing.");
            // A journal that exists but cannot be read still counts as on disk, so the load does
            // not look like a fresh start.
            return true;
        }
        int lineNo = 0, bad = 0, firstBad = 0;
        long cleanEnd = bytes.length;
        boolean needNewline = false;
        int pos = 0;
        while (pos < bytes.length) {
            int nl = pos;
            while (nl < bytes.length && bytes[nl] != '\n') nl++;
            boolean complete = nl < bytes.length;
            String line = new String(bytes, pos, nl - pos, StandardCharsets.UTF_8);
            lineNo++;
            boolean ok = line.isBlank() || apply(line);
            // Only an unreadable last line without a newline is taken as cut off; an unreadable
            // line elsewhere is counted and skipped. Example: "A\nB" with B unreadable keeps 2
            // bytes; with B readable, only "\n" is added.
            if (!ok && !complete) {
                cleanEnd = pos; // a write stopped mid-line: keep only what is before it
                Vantage.LOG.warn("{}: the last line of the journal was cut off and is dropped", name);
            } else if (!ok) {
                if (bad++ == 0) firstBad = lineNo;
            } else if (!complete) {
                needNewline = true; // the last entry is there but its newline is not
            }
            // After a last line with no newline, pos passes the end and the loop stops.
            pos = nl + 1;
        }
        if (live) {
            // The journal's byte count starts from what is kept on disk.
            journalBytes = cleanEnd;
            tidyEnd(file, cleanEnd, needNewline);
        }
        if (bad > 0) Notices.add("Saved data", bad + " unreadable line(s) in " + file.getFileName()
                + " were skipped (the first is line " + firstBad + ")." + keptCopy(file));
        return true;
    }

    /** Cuts the live journal back to its clean end or adds a missing final newline; a failure only logs. */
    private void tidyEnd(Path file, long cleanEnd, boolean needNewline) {
        try {
            if (cleanEnd < Files.size(file)) {
                try (FileChannel ch = FileChannel.open(file, StandardOpenOption.WRITE)) {
                    ch.truncate(cleanEnd);
                }
            } else if (needNewline) {
                Files.writeString(file, "\n", StandardOpenOption.APPEND);
                // The added newline is counted, matching what is on disk.
                journalBytes++;
            }
        } catch (IOException e) {
            // The next load reads the same end again.
            Vantage.LOG.warn("{}: the journal could not be cleaned up at its end", name, e);
        }
    }

    /** Applies one replayed operation; a line it cannot read counts as unreadable. */
    private boolean apply(String line) {
        try {
            JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
            // A line without "op" throws here and counts as unreadable.
            switch (obj.get("op").getAsString()) {
                case "a", "u" -> {
                    T rec = fromJson.apply(obj.getAsJsonObject("r"));
                    records.put(id.apply(rec), rec);
                }
                // Deleting an id that is absent changes nothing and still counts as readable.
                case "d" -> records.remove(obj.get("id").getAsString());
                default -> { return false; }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Keeps a copy of a file with unreadable parts next to it; returns the sentence naming it, or "". */
    private static String keptCopy(Path file) {
        try {
            // The stamp has one-second resolution; a second copy in the same second replaces the
            // first.
            Path copy = file.resolveSibling(file.getFileName() + ".unread-" + LocalDateTime.now().format(STAMP));
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            return " A copy was kept as " + copy.getFileName() + ".";
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    boolean needsRequest() {
        // A journal with content still needs folding, even when nothing changed.
        return dirty() || foldWanted || journalBytes > 0;
    }

    /** A flush also folds the journal into the base. */
    @Override
    void flushRequest() {
        synchronized (this) {
            // Set under the lock because request reads and resets these fields while holding it.
            if (journalBytes > 0) foldWanted = true;
        }
        super.flushRequest();
    }

    /**
     * Submits the queued operations as one append and, when a rewrite is wanted, a rewrite of the
     * whole list from a snapshot.
     */
    @Override
    synchronized void request() {
        // Prefers the loaded file, so changes do not follow path to a different file.
        Path base = bound != null ? bound : path.get();
        if (base == null) {
            // requestNow cleared the dirty mark; setting it again keeps queued lines for a later
            // request.
            stayDirty();
            return;
        }
        if (!queued.isEmpty()) {
            // Copied because queued is cleared now and the job runs later.
            List<String> batch = new ArrayList<>(queued);
            queued.clear();
            submitInOrder(base, () -> append(base, batch));
        }
        if (foldWanted) {
            foldWanted = false;
            // The journal is moved aside by the fold, so its count starts again from zero.
            journalBytes = 0;
            // Snapshot taken under the lock, so the writer never reads the map while it changes.
            List<T> snapshot = new ArrayList<>(records.values());
            // Submitted after the append, so the journal moved aside already holds those lines.
            submitInOrder(base, () -> fold(base, snapshot));
        }
    }

    /**
     * Appends the batch to the journal and forces it to disk before returning. A failure keeps the
     * lines, and a later append writes them out together with its own.
     */
    private void append(Path base, List<String> batch) throws IOException {
        // Lines left over for another file go to that file's journal, never into this one.
        if (!backlog.isEmpty() && !base.equals(backlogBase)) {
            try {
                append(backlogBase, List.of());
            } catch (IOException e) {
                Vantage.LOG.warn("{}: earlier changes for {} could not be written and are dropped", name,
                        backlogBase.getFileName(), e);
                backlog.clear();
            }
        }
        backlogBase = base;
        // Earlier failed lines go first, so the journal keeps the order of the changes.
        backlog.addAll(batch);
        StringBuilder sb = new StringBuilder();
        for (String l : backlog) sb.append(l).append('\n');
        Path journal = journalOf(base);
        Path dir = journal.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        try (FileChannel ch = FileChannel.open(journal, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
            ByteBuffer buf = ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.UTF_8));
            while (buf.hasRemaining()) ch.write(buf);
            // Forces the file content; metadata need not be forced.
            ch.force(false);
        }
        // Reached only after force, so any exception keeps every line for the next append.
        backlog.clear();
    }

    /**
     * Writes the list out as the new base (through {@link SafeFile#write}) and, once it is on disk,
     * retires the journal. A failure leaves the journal in place and asks for another rewrite.
     */
    private void fold(Path base, List<T> snapshot) throws IOException {
        // Only a capacity guess: about 160 characters per record plus the wrapper.
        StringBuilder sb = new StringBuilder(snapshot.size() * 160 + 32);
        sb.append("{\"v\":").append(FORMAT).append(",\"records\":[");
        boolean first = true;
        for (T rec : snapshot) {
            if (!first) sb.append(',');
            first = false;
            sb.append(toJson.apply(rec));
        }
        sb.append("]}");
        try {
            SafeFile.write(base, sb.toString(), BASE_VALID);
        } catch (IOException e) {
            foldWanted = true; // the rewrite did not land: ask for another, the journal still covers the list
            throw e;
        }
        // The snapshot already contains the changes from failed appends, so the base covers them.
        backlog.clear();
        Path journal = journalOf(base);
        // Replaces the previous old journal. If this move fails, the journal stays and is replayed
        // on top of the new base.
        if (Files.exists(journal)) Files.move(journal, oldJournalOf(base), StandardCopyOption.REPLACE_EXISTING);
    }
}
