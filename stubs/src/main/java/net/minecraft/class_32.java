// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/** The saves folder: each folder in it is a world. */
public class class_32 {
    private final Path saves;

    public class_32(Path saves) { this.saves = saves; }

    /** The world folders now in the saves folder. */
    public class_7410 method_235() {
        List<Path> found = new ArrayList<>();
        // A missing saves folder or a failed listing gives an empty list here, where the game's
        // throws a storage exception.
        if (Files.isDirectory(saves)) {
            try (Stream<Path> s = Files.list(saves)) {
                s.filter(Files::isDirectory).sorted().forEach(found::add);
            } catch (IOException ignored) {
            }
        }
        return new class_7410(found);
    }

    /** Reads each world's summary off the calling thread. */
    public CompletableFuture<List<class_34>> method_43417(class_7410 levels) {
        return CompletableFuture.supplyAsync(() -> {
            List<class_34> out = new ArrayList<>();
            for (Path p : levels.folders) out.add(new class_34(p));
            out.sort(Comparator.comparingLong(class_34::method_249).reversed());
            return out;
        });
    }

    public class_5143 method_27002(String name) throws IOException {
        Path dir = saves.resolve(name);
        // A missing folder throws here, while the game's creates the folder and takes a session
        // lock in it, which close releases.
        if (!Files.isDirectory(dir)) throw new IOException("no such save: " + name);
        return new class_5143(dir);
    }

    public class_5143 method_52236(String name) throws IOException { return method_27002(name); }

    /** An open world folder. */
    public static class class_5143 implements AutoCloseable {
        private final Path dir;

        class_5143(Path dir) { this.dir = dir; }

        /** Deletes the world folder. */
        public void method_27015() throws IOException {
            try (Stream<Path> all = Files.walk(dir)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }

        public void method_54532() {}

        @Override
        public void close() throws IOException {}
    }

    public static class class_7410 {
        private final List<Path> folders;

        class_7410(List<Path> folders) { this.folders = folders; }

        public boolean method_43421() { return folders.isEmpty(); }
    }
}
