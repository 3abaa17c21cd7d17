/*
 * Exercises the storage layer: chunk sets from Stores that are written on flush and read back from
 * a per-name folder under the config directory, an on/off supplier that decides whether a set has
 * a file at all, and JsonStore's handling of a previous generation, a truncated file and a file
 * its reader rejects. The JSON cases check the notices raised under "Saved data" and clear them
 * again afterwards.
 */
package dev.vantage.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.Notices;
import dev.vantage.core.io.SafeFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storage engine: chunk sets per server and dimension, atomic writes with a last good copy. */
class StoresTest {
    @Test
    void aChunkSetIsFiledPerServerAndDimensionAndReadBack() throws Exception {
        Host.start();
        // The file is written only on Stores.flush(), not by add itself.
        ChunkSetStore set = Stores.chunkSet("zz-check", Scope.DIMENSION);
        set.add(3, -2);
        set.add(-40, 70);
        Stores.flush();
        Path file = Scope.path(Scope.DIMENSION, "zz-check", ".chunks");
        assertEquals(Config.dir().resolve("data/zz-check/localhost"), file.getParent());
        assertTrue(Files.size(file) > 0);

        // A second chunkSet call reads the flushed file, so the size and contents come from disk.
        ChunkSetStore again = Stores.chunkSet("zz-check", Scope.DIMENSION); // as the next start opens it
        assertEquals(2, again.size());
        assertTrue(again.contains(3, -2) && again.contains(-40, 70));
        assertFalse(again.contains(3, -1));
    }

    @Test
    void aSetSwitchedOffBeforeItsNextLoadLetsGoOfThePlace() throws Exception {
        Host.start();
        boolean[] on = {true};
        // The one-element array lets the test flip the condition the lambda reads.
        ChunkSetStore set = Stores.chunkSet("zz-off", Scope.DIMENSION).activeWhen(() -> on[0]);
        set.add(1, 1);
        Stores.flush();
        on[0] = false;
        // Loading while inactive empties the set in memory.
        set.load();
        assertEquals(0, set.size());
        set.add(2, 2); // kept in memory only: no place, so no file takes it
        Stores.flush();
        on[0] = true;
        // Only the point (1,1), flushed while active, is on disk; (2,2) was added while inactive
        // and never written.
        assertEquals(1, Stores.chunkSet("zz-off", Scope.DIMENSION).size());
    }

    @Test
    void aDamagedFileFallsBackToTheLastGoodCopyAndSaysSo(@TempDir Path dir) throws Exception {
        Host.start();
        Path f = dir.resolve("list.json");
        List<String> names = new ArrayList<>();
        // The supplier turns the names into a JSON array for saving, and the reader appends each
        // element back into names on load.
        JsonStore store = new JsonStore("list", () -> f, 1, () -> {
            JsonArray a = new JsonArray();
            names.forEach(a::add);
            return a;
        }, (root, v) -> root.getAsJsonArray().forEach(e -> names.add(e.getAsString())));
        names.add("one");
        store.markDirty();
        store.flush();
        names.add("two");
        store.markDirty();
        store.flush();
        // The second flush moved the file holding only "one" into the backup before writing both
        // names.
        assertEquals("[\"one\"]", Files.readString(SafeFile.backupOf(f))); // the previous generation
        assertFalse(Files.exists(f.resolveSibling("list.json.tmp")));

        Files.writeString(f, "[\"one\", \"tw"); // torn by a crash
        names.clear();
        try {
            // true means data was still loaded, here from the backup.
            assertTrue(store.load());
            assertEquals(List.of("one"), names);
            // The damaged file's suffix is not fixed, so its name is found by the prefix in the
            // folder listing.
            assertTrue(Notices.texts("Saved data").contains("list.json was damaged, so the last good copy was loaded."
                + " The damaged file was kept as " + Files.list(dir).filter(p -> p.getFileName().toString()
                    .startsWith("list.json.bad-")).findFirst().orElseThrow().getFileName() + "."));
        } finally {
            Notices.clear("Saved data"); // before a tick could show it in another test's chat
        }
    }

    @Test
    void aFileThatReadsButCannotBeUnderstoodIsKeptAsideAndStartsEmpty(@TempDir Path dir) throws Exception {
        Host.start();
        Path f = dir.resolve("odd.json");
        Files.writeString(f, "{\"v\":1,\"items\":5}");
        // "items" holds a number, so getAsJsonArray throws and the reader fails even though the
        // file is valid JSON.
        JsonStore store = new JsonStore("odd", () -> f, 1, () -> new JsonPrimitive(0),
            (root, v) -> root.getAsJsonObject().getAsJsonArray("items"));
        try {
            assertFalse(store.load());
            // The unread file keeps the original text unchanged.
            assertEquals("{\"v\":1,\"items\":5}", Files.readString(f.resolveSibling("odd.json.unread")));
            assertTrue(Notices.texts("Saved data").stream().anyMatch(t -> t.startsWith("odd.json could not be understood")));
        } finally {
            Notices.clear("Saved data");
        }
    }
}
