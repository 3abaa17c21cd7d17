package dev.vantage.core.io;

import com.google.gson.JsonParser;

import dev.vantage.core.Terms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Never destroy the last good copy on disk to save the in-memory one.
 *
 * <p>Writes go to a sibling temp file that is then moved over the real name, so a failed write
 * can only damage the temp; the previous readable generation is kept as {@code .bak}. A file
 * that cannot be used is copied aside before anything replaces it.
 */
public final class SafeFile {

    private SafeFile() {
    }

    /** What {@link #read} gave: the text (or nothing), whether it came from the {@code .bak}, and where a damaged primary was set aside. */
    public record Read(String text, boolean fromBackup, Path badCopy) {
        public boolean ok() {
            return text != null;
        }

        /** The primary existed but could not be used. */
        public boolean damaged() {
            return badCopy != null;
        }
    }

    /** A JSON object (not array, not a bare value). */
    public static final Predicate<String> JSON_OBJECT = s -> {
        try {
            // Malformed text reads as not-an-object instead of throwing out of the predicate.
            return JsonParser.parseString(s).isJsonObject();
        } catch (RuntimeException bad) {
            return false;
        }
    };

    private static final int BAD_COPIES_KEPT = 5;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** The file that holds the previous generation. */
    public static Path backupOf(Path file) {
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    private static Path tempOf(Path file) {
        return file.resolveSibling(file.getFileName() + ".tmp");
    }

    /**
     * Write {@code text}: temp sibling → force → rotate the current file to {@code .bak} → move
     * over. Under {@link Terms#off} it writes nothing at all.
     */
    public static void write(Path file, String text, Predicate<String> readable) throws IOException {
        if (Terms.off()) {
            return;
        }
        // toAbsolutePath gives even a bare relative name a parent directory to create.
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        Path tmp = tempOf(file);
        // TRUNCATE_EXISTING stops a temp left by an earlier failed write from keeping stale
        // trailing bytes.
        try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer buf = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
            // A channel write may take fewer bytes than remain, so loop until the buffer is
            // drained.
            while (buf.hasRemaining()) {
                ch.write(buf);
            }
            // The bytes are forced to disk before the temp can replace the real name. Any failure
            // up to here leaves the file and its .bak untouched.
            ch.force(true);
        }
        if (Files.isRegularFile(file)) {
            // Only a readable current file may become the backup; a damaged one is set aside instead.
            var current = readOrNull(file);
            if (current != null && readable.test(current)) {
                // This is a copy, not a move, so the real name keeps a file until the final move
                // replaces it.
                Files.copy(file, backupOf(file), StandardCopyOption.REPLACE_EXISTING);
            } else {
                // A damaged current file never overwrites .bak, so the last good generation
                // survives.
                keepAside(file);
            }
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException localOnly) {
            // The fallback still replaces the file, but not atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Read the primary; if missing or not readable, set a damaged primary aside and fall back to the {@code .bak}. */
    public static Read read(Path file, Predicate<String> readable) {
        Path bad = null;
        if (Files.isRegularFile(file)) {
            var text = readOrNull(file);
            if (text != null && readable.test(text)) {
                return new Read(text, false, null);
            }
            // The damaged primary stays in place; only a copy is set aside. The next write
            // replaces it.
            bad = keepAside(file);
        }
        Path bak = backupOf(file);
        if (Files.isRegularFile(bak)) {
            var text = readOrNull(bak);
            if (text != null && readable.test(text)) {
                // bad is null here when the primary was simply missing.
                return new Read(text, true, bad);
            }
        }
        // Nothing usable was found, so ok() is false. damaged() still reports any primary that was
        // set aside.
        return new Read(null, false, bad);
    }

    /** The file's text, or null if it could not be read. */
    private static String readOrNull(Path p) {
        try {
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException bad) {
            return null;
        }
    }

    /** Copy a damaged file aside under a timestamped name; returns the copy, or null if that failed. */
    private static Path keepAside(Path file) {
        try {
            String base = file.getFileName() + ".bad-";
            Path copy = file.resolveSibling(base + LocalDateTime.now().format(STAMP));
            // Two damages inside the same clock second must not overwrite each other's evidence.
            int n = 2;
            while (Files.exists(copy)) {
                copy = file.resolveSibling(base + LocalDateTime.now().format(STAMP) + "-" + n);
                n++;
            }
            Files.copy(file, copy);
            // Keep only the newest set-asides; the oldest go.
            Path dir = file.toAbsolutePath().getParent();
            try (Stream<Path> all = Files.list(dir)) {
                // The stamp is fixed-width, so name order is age order and the oldest files sort
                // first. The prefix filter leaves other files in the directory alone.
                List<Path> old = all.filter(p -> p.getFileName().toString().startsWith(base)).sorted().toList();
                // With 5 kept and 7 present, the first 2 are deleted. With 5 or fewer, the loop
                // does not run.
                for (int i = 0; i < old.size() - BAD_COPIES_KEPT; i++) {
                    Files.deleteIfExists(old.get(i));
                }
            }
            return copy;
        } catch (IOException failed) {
            // No copy could be made; the caller sees null.
            return null;
        }
    }
}
