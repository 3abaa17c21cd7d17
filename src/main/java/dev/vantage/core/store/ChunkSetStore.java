/*
 * Holds a set of chunk coordinates in memory as one 16-long bitmap per 32x32 region, with a
 * one-entry cache of the last region looked up, and saves it as a text file. The file has a header
 * line of magic, format, region count and CRC32 in hex, followed by a Base64 payload. A scoped
 * store follows a place: most public calls first run followScope, which detects a change of active
 * state or place identity, hands over the bound file, clears memory and loads the new place's
 * file. When no new file exists yet, it takes the union of the registered old files instead.
 * request serializes the regions and submits text that is built later from that byte copy.
 */
package dev.vantage.core.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.vantage.core.Notices;
import dev.vantage.core.io.SafeFile;
import dev.vantage.core.log.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.CRC32;

/**
 * A set of chunk positions, kept as one 1024-bit bitmap per region of 32x32 chunks. A lookup is a shift, a
 * mask and a test of one bit.
 */
public final class ChunkSetStore extends Store {

    private static final String MAGIC = "VCHUNKS";
    private static final int FORMAT = 1;
    /**
     * 1024 bits per region / 64 = 16 words.
     */
    private static final int WORDS = 1024 / Long.SIZE;
    /**
     * Each region takes 136 bytes: an int region x, an int region z, then 16 longs; decode
     * requires the payload length to be exactly count * 136.
     */
    private static final int REGION_BYTES = 4 + 4 + WORDS * 8;
    static final String EXT = ".chunks";

    /** Reads an old file of this data as packed chunk keys. */
    @FunctionalInterface
    public interface OldReader {
        long[] read(Path file) throws IOException;
    }

    /**
     * A pattern and the reader for files matching it; adoptOld tries them in the order adopt added
     * them.
     */
    private record Old(String pattern, OldReader reader) {}

    /** Everything a scoped store carries, separate from it so an unscoped one holds no state. */
    private static final class Follow {
        final Scope scope;
        final Supplier<Path> root;
        final Supplier<Scope.Place> places;
        final String name;
        final List<Old> adoptions = new ArrayList<>();
        BooleanSupplier active = () -> true;
        Consumer<Boolean> onLoad = fromFile -> {};
        /**
         * lastPlace and lastOn let followNow skip the identity lookup when neither the place
         * object nor the active state changed.
         */
        Scope.Place lastPlace;
        boolean lastOn;
        /**
         * Identity of the place whose file is loaded, or null when none is.
         */
        String boundId;
        /**
         * Set while followNow is switching, so a call back into followScope from handOver or
         * onLoad returns at once.
         */
        boolean busy;
        /**
         * Result of the last loadFrom, which load returns in scoped mode.
         */
        boolean lastHad;

        Follow(String name, Scope scope, Supplier<Path> root, Supplier<Scope.Place> places) {
            this.name = name;
            this.scope = scope;
            this.root = root;
            this.places = places;
        }

        Path path(Scope.Place place) {
            return Scope.path(root.get(), scope, place, name, EXT);
        }
    }

    /** region key (region x in the low bits) mapped to 16 words of occupancy bits */
    private final Map<Long, long[]> regions = new HashMap<>();

    /**
     * Long.MIN_VALUE works as "no cached region" because a real key can never have high int
     * 0x80000000: cz >> 5 is never below -2^26.
     */
    private long lastKey = Long.MIN_VALUE;
    private long[] lastBits;
    /**
     * Number of set bits over all regions, kept in step by put, remove, clear and loadFrom.
     */
    private int size;

    // The file the loaded set came from, null before a load.
    private Path bound;
    private final Follow follow;

    public ChunkSetStore(String name, Supplier<Path> path) {
        this(name, path, System::currentTimeMillis);
    }

    public ChunkSetStore(String name, Supplier<Path> path, LongSupplier clock) {
        super(name, path, clock);
        this.follow = null;
    }

    private ChunkSetStore(String name, Follow follow, LongSupplier clock) {
        // The path supplier resolves the current place on every call, so the path moves with the
        // place.
        super(name, () -> follow.path(follow.places.get()), clock);
        this.follow = follow;
    }

    /** A set that belongs to a place. */
    static ChunkSetStore scoped(String name, Scope scope, Supplier<Path> root,
                                Supplier<Scope.Place> places, LongSupplier clock) {
        return new ChunkSetStore(name, new Follow(name, scope, root, places), clock);
    }

    private Follow scoped() {
        if (follow == null) throw new IllegalStateException(name + " is not bound to a scope");
        return follow;
    }

    public ChunkSetStore activeWhen(BooleanSupplier active) {
        scoped().active = active;
        return this;
    }

    public ChunkSetStore onLoad(Consumer<Boolean> onLoad) {
        scoped().onLoad = onLoad;
        return this;
    }

    public ChunkSetStore adopt(String pattern, OldReader reader) {
        scoped().adoptions.add(new Old(pattern, reader));
        return this;
    }

    @Override void followScope() {
        if (follow != null) followNow();
    }

    /**
     * An arithmetic shift floors, so cx = -1 falls in region -1; the region x is masked to the low
     * 32 bits so its sign does not spill into the z half. Example: cx = -1, cz = 40 gives a low
     * int of 0xFFFFFFFF and a high int of 1.
     */
    private static long regionKey(int cx, int cz) {
        return ((long) (cx >> 5) & 0xFFFFFFFFL) | ((long) (cz >> 5) << 32);
    }

    /**
     * Gives 0..1023, with x in the low 5 bits and z in the next 5. Example: cx = -1, cz = 40 gives
     * (8 << 5) | 31 = 287, which is word 4, bit 31.
     */
    private static int bitIndex(int cx, int cz) {
        return ((cz & 31) << 5) | (cx & 31);
    }

    /**
     * A miss with create false returns null and leaves the cache unchanged.
     */
    private long[] bitsOf(int cx, int cz, boolean create) {
        long key = regionKey(cx, cz);
        if (key == lastKey && lastBits != null) return lastBits;
        long[] bits = regions.get(key);
        if (bits == null) {
            if (!create) return null;
            bits = new long[WORDS];
            regions.put(key, bits);
        }
        lastKey = key;
        lastBits = bits;
        return bits;
    }

    /**
     * cx goes in the low 32 bits and cz in the high 32; the long methods recover them with (int)
     * packed and packed >> 32.
     */
    public static long pack(int cx, int cz) {
        return ((long) cx & 0xFFFFFFFFL) | ((long) cz << 32);
    }

    public boolean add(long packed) {
        return add((int) packed, (int) (packed >> 32));
    }

    public boolean remove(long packed) {
        return remove((int) packed, (int) (packed >> 32));
    }

    public boolean contains(long packed) {
        return contains((int) packed, (int) (packed >> 32));
    }

    public boolean add(int cx, int cz) {
        followScope();
        // A duplicate returns false before markDirty, so re-adding an existing chunk does not
        // cause a save.
        if (!put(cx, cz)) return false;
        markDirty();
        return true;
    }

    /**
     * Sets the bit and counts it, without following the scope or marking dirty; adoptOld uses this
     * directly.
     */
    private boolean put(int cx, int cz) {
        long[] bits = bitsOf(cx, cz, true);
        int i = bitIndex(cx, cz);
        long mask = 1L << (i & 63);
        if ((bits[i >> 6] & mask) != 0) return false;
        bits[i >> 6] |= mask;
        size++;
        return true;
    }

    public boolean remove(int cx, int cz) {
        followScope();
        long[] bits = bitsOf(cx, cz, false);
        if (bits == null) return false;
        int i = bitIndex(cx, cz);
        long mask = 1L << (i & 63);
        if ((bits[i >> 6] & mask) == 0) return false;
        bits[i >> 6] &= ~mask;
        size--;
        // Once its last bit is cleared, the region is dropped; the cache must be reset too, or a
        // later add would write into an array that is no longer in the map.
        boolean empty = true;
        for (long w : bits) if (w != 0) { empty = false; break; }
        if (empty) {
            regions.remove(regionKey(cx, cz));
            lastKey = Long.MIN_VALUE;
            lastBits = null;
        }
        markDirty();
        return true;
    }

    public boolean contains(int cx, int cz) {
        followScope();
        long[] bits = bitsOf(cx, cz, false);
        if (bits == null) return false;
        int i = bitIndex(cx, cz);
        return (bits[i >> 6] & (1L << (i & 63))) != 0;
    }

    public int size() { followScope(); return size; }

    public int regionCount() { followScope(); return regions.size(); }

    @FunctionalInterface
    public interface ChunkVisitor {
        void accept(int cx, int cz);
    }

    /**
     * Order follows HashMap iteration. Each set bit is found with numberOfTrailingZeros and then
     * cleared with word & (word - 1); the chunk is rebuilt as (rx << 5) | low 5 bits, so rx = -1
     * and x bits 31 give -1.
     */
    public void forEach(ChunkVisitor visitor) {
        followScope();
        for (var e : regions.entrySet()) {
            int rx = (int) (long) e.getKey();
            int rz = (int) (e.getKey() >> 32);
            long[] bits = e.getValue();
            for (int w = 0; w < WORDS; w++) {
                long word = bits[w];
                while (word != 0) {
                    int b = Long.numberOfTrailingZeros(word);
                    word &= word - 1;
                    int i = (w << 6) | b;
                    visitor.accept((rx << 5) | (i & 31), (rz << 5) | (i >> 5));
                }
            }
        }
    }

    /** Every chunk as a packed key. */
    public long[] keys() {
        followScope();
        // Sized from size, so it relies on size matching the bit count exactly; the one-element
        // array lets the lambda advance the index.
        long[] out = new long[size];
        int[] n = {0};
        forEach((cx, cz) -> out[n[0]++] = pack(cx, cz));
        return out;
    }

    public void clear() {
        followScope();
        // Clearing an empty set does not mark it dirty.
        if (size == 0 && regions.isEmpty()) return;
        regions.clear();
        lastKey = Long.MIN_VALUE;
        lastBits = null;
        size = 0;
        markDirty();
    }

    private static final Predicate<String> VALID = s -> decode(s) != null;

    /** The bitmap bytes in a file's text, or null when the text does not hold a whole good file. */
    private static byte[] decode(String text) {
        try {
            int nl = text.indexOf('\n');
            if (nl < 0) return null;
            String[] head = text.substring(0, nl).split(" ");
            if (head.length != 4 || !head[0].equals(MAGIC) || Integer.parseInt(head[1]) != FORMAT) return null;
            byte[] payload = Base64.getDecoder().decode(text.substring(nl + 1).trim());
            if (payload.length != Integer.parseInt(head[2]) * REGION_BYTES) return null;
            CRC32 crc = new CRC32();
            crc.update(payload);
            return crc.getValue() == Long.parseLong(head[3], 16) ? payload : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public boolean load() {
        if (follow != null) {
            // Reset what was followed so the current place is loaded again.
            follow.lastPlace = null;
            // With lastPlace null and lastOn set to the opposite of active, followNow cannot take
            // its first early return, so the current place is resolved and loaded again.
            follow.lastOn = !follow.active.getAsBoolean();
            follow.boundId = null;
            follow.lastHad = false;
            followNow();
            return follow.lastHad;
        }
        Path p = path.get();
        if (p == null) return false;
        if (bound != null) handOver();
        return loadFrom(p, null);
    }

    private void clearMemory() {
        regions.clear();
        lastKey = Long.MIN_VALUE;
        lastBits = null;
        size = 0;
    }

    /** Replaces the loaded set with the file's, or with the old files' data when no new file exists yet. */
    private boolean loadFrom(Path p, Scope.Place place) {
        // bound is set before reading, so even after a failed read the next save goes to this
        // path.
        bound = p;
        clearMemory();
        // Old files are consulted only when there is no pending write, file or backup at the new
        // path.
        if (follow != null && !follow.adoptions.isEmpty() && !existsNew(p)) return adoptOld(place);
        SafeFile.Read r = read(p, VALID);
        report(p, r);
        if (!r.ok()) return false;
        // The text is decoded again to get the bytes; regions are keyed with the same layout as
        // regionKey, and loading does not mark dirty.
        ByteBuffer buf = ByteBuffer.wrap(decode(r.text()));
        while (buf.hasRemaining()) {
            int rx = buf.getInt();
            int rz = buf.getInt();
            long[] bits = new long[WORDS];
            for (int w = 0; w < WORDS; w++) {
                bits[w] = buf.getLong();
                size += Long.bitCount(bits[w]);
            }
            regions.put((rx & 0xFFFFFFFFL) | ((long) rz << 32), bits);
        }
        return true;
    }

    /**
     * A write still queued in Stores counts as existing, as does a backup left by SafeFile.
     */
    private static boolean existsNew(Path p) {
        return Stores.pending(p) != null
                || Files.exists(p)
                || Files.exists(SafeFile.backupOf(p));
    }

    private void followNow() {
        Follow f = follow;
        if (f.busy) return;
        boolean on = f.active.getAsBoolean();
        Scope.Place p = on ? f.places.get() : null;
        if (p == f.lastPlace && on == f.lastOn) return;
        f.lastPlace = p;
        f.lastOn = on;
        String id = on ? f.scope.identity(p) : null;
        // Same identity means nothing to do; both null returns early only when no file is bound,
        // so an active-to-inactive switch still unbinds.
        if (Objects.equals(id, f.boundId) && (id != null || bound == null)) return;
        f.busy = true;
        try {
            // Order matters: the old file is handed over and the dirty flag dropped before memory
            // is cleared, so the next place never inherits the previous set. A null id leaves the
            // store empty and unbound.
            if (bound != null) handOver();
            clearDirty();
            clearMemory();
            bound = null;
            f.boundId = id;
            if (id == null) return;

            f.lastHad = loadFrom(f.path(p), p);
            f.onLoad.accept(f.lastHad);
        } finally {
            f.busy = false;
        }
    }

    /** The union of every old file the place has, in order. */
    private boolean adoptOld(Scope.Place place) {
        Path root = follow.root.get();
        // Every file is read before any is merged, so one unreadable file returns false with the
        // set still empty; the LinkedHashMap skips a path matched by more than one pattern.
        Map<Path, long[]> found = new LinkedHashMap<>();
        for (Old o : follow.adoptions) {
            for (Path old : OldFiles.find(root, o.pattern(), place)) {
                if (found.containsKey(old)) continue;
                try {
                    found.put(old, o.reader().read(old));
                } catch (IOException | RuntimeException e) {
                    warnUnreadable(old, e);
                    return false;
                }
            }
        }
        var names = new ArrayList<String>();
        for (var e : found.entrySet()) {
            // put ignores keys already present, so overlapping files add up to their union in
            // size.
            for (long k : e.getValue()) put((int) k, (int) (k >> 32));
            names.add(e.getKey().getFileName().toString());
            if (e.getValue().length > 0) {
                Log.core("store").info("{}: adopted {} entries from {}", name, e.getValue().length, e.getKey().getFileName());
            }
        }
        if (names.size() > 1) {
            Log.core("store").info("{}: adopted the union of {} old files ({}), {} chunks in all",
                    name, names.size(), String.join(", ", names), size);
        }
        // An empty union reports no data and stays clean; otherwise markDirty makes the union get
        // written at the new path.
        if (size == 0) return false;
        markDirty();
        return true;
    }

    private void warnUnreadable(Path old, Exception e) {
        // Paths are normalized before the check, so two spellings of one file give one notice; the
        // lock guards the shared static set.
        synchronized (WARNED) { if (!WARNED.add(old.toAbsolutePath().normalize())) return; }
        Notices.add("Saved data", old.getFileName() + " could not be read ("
                + e.getClass().getSimpleName() + "), so " + name + " was not taken over from it. "
                + "The file is left as it is and " + name + " starts empty.");
    }

    /** Files already warned about, so each is reported once. */
    private static final Set<Path> WARNED = new HashSet<>();

    /** Reads an old file holding a JSON array of packed chunk keys. */
    public static long[] readJsonArray(Path file) throws IOException {
        String text = Files.readString(file);
        // A blank file throws IOException, a non-array fails in getAsJsonArray, and a non-number
        // entry throws IllegalStateException; adoptOld catches both kinds.
        if (text.isBlank()) throw new IOException(file.getFileName() + " is empty");
        JsonArray a = JsonParser.parseString(text).getAsJsonArray();
        long[] out = new long[a.size()];
        for (int i = 0; i < out.length; i++) {
            JsonElement e = a.get(i);
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                throw new IllegalStateException("entry " + i + " is not a number");
            }
            out[i] = e.getAsLong();
        }
        return out;
    }

    /** Every position in a file, as {@link #pack}ed values. */
    public static long[] readFile(Path file) throws IOException {
        // Walks the same layout as loadFrom, but returns packed keys in file order instead of
        // filling a store.
        byte[] payload = decode(Files.readString(file));
        if (payload == null) throw new IOException(file.getFileName() + " is not a chunk set file");
        ByteBuffer buf = ByteBuffer.wrap(payload);
        List<Long> out = new ArrayList<>();
        while (buf.hasRemaining()) {
            int rx = buf.getInt();
            int rz = buf.getInt();
            for (int w = 0; w < WORDS; w++) {
                long word = buf.getLong();
                while (word != 0) {
                    int b = Long.numberOfTrailingZeros(word);
                    word &= word - 1;
                    int i = (w << 6) | b;
                    out.add(pack((rx << 5) | (i & 31), (rz << 5) | (i >> 5)));
                }
            }
        }
        return out.stream().mapToLong(Long::longValue).toArray();
    }

    @Override
    void request() {
        // A scoped store that has nothing bound cannot save, so it stays dirty; an unscoped one
        // falls back to its current path.
        Path p = bound != null ? bound : (follow != null ? null : path.get());
        if (p == null) { stayDirty(); return; }
        // The buffer is sized exactly to regions.size() * 136, so its array is the whole payload.
        ByteBuffer buf = ByteBuffer.allocate(regions.size() * REGION_BYTES);
        for (var e : regions.entrySet()) {
            buf.putInt((int) (long) e.getKey());
            buf.putInt((int) (e.getKey() >> 32));
            for (long w : e.getValue()) buf.putLong(w);
        }
        byte[] payload = buf.array();
        int count = regions.size();
        // The text is built in the supplier, from the copy of the bitmaps taken here.
        submitFile(p, () -> {
            CRC32 crc = new CRC32();
            crc.update(payload);
            return MAGIC + " " + FORMAT + " " + count + " " + Long.toHexString(crc.getValue()) + "\n"
                    + Base64.getEncoder().encodeToString(payload) + "\n";
        }, VALID);
    }

    public String summary() {
        followScope();
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(": ").append(size).append(" chunks in ").append(regions.size()).append(" regions\n");
        if (size == 0) return sb.toString();
        // Starting from the extreme ints, the first chunk visited sets all four bounds.
        int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE }; // minX minZ maxX maxZ
        forEach((cx, cz) -> {
            box[0] = Math.min(box[0], cx); box[1] = Math.min(box[1], cz);
            box[2] = Math.max(box[2], cx); box[3] = Math.max(box[3], cz);
        });
        sb.append("  spans chunks x ").append(box[0]).append("..").append(box[2])
          .append(", z ").append(box[1]).append("..").append(box[3]).append('\n');
        // The five fullest regions.
        List<Map.Entry<Long, long[]>> list = new ArrayList<>(regions.entrySet());
        // Sorts by set-bit count, highest first, so the loop prints up to five fullest regions.
        list.sort((a, b) -> Integer.compare(count(b.getValue()), count(a.getValue())));
        for (int i = 0; i < Math.min(5, list.size()); i++) {
            long k = list.get(i).getKey();
            sb.append("  region ").append((int) k).append(',').append((int) (k >> 32))
              .append(": ").append(count(list.get(i).getValue())).append(" of ").append(1024).append('\n');
        }
        return sb.toString();
    }

    private static int count(long[] bits) {
        int n = 0;
        for (long w : bits) n += Long.bitCount(w);
        return n;
    }

    public void dump(PrintStream out) { out.print(summary()); }
}
