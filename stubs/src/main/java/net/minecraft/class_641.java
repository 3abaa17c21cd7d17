// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;

/** The saved server list, kept in servers.dat in the game folder (one "name<TAB>address" a line here). */
public class class_641 {
    private final List<class_642> servers = new ArrayList<>(), hidden = new ArrayList<>();

    public class_641(class_310 client) {}

    private static Path file() { return FabricLoader.getInstance().getGameDir().resolve("servers.dat"); }

    /** Loads the list from disk. */
    public void method_2981() {
        servers.clear();
        hidden.clear();
        try {
            if (!Files.exists(file())) return;
            for (String line : Files.readAllLines(file())) {
                String[] p = line.split("\t", 2);
                if (p.length == 2) servers.add(new class_642(p[0], p[1], class_642.class_8678.field_45611));
            }
        } catch (IOException e) {
            // Thrown here; the game logs a failed load and keeps going.
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the shown servers; hidden ones (direct connects) are not kept. */
    public void method_2987() {
        List<String> lines = new ArrayList<>();
        for (class_642 s : servers) lines.add(s.field_3752 + "\t" + s.field_3761);
        try {
            Files.createDirectories(file().getParent());
            Files.write(file(), lines);
        } catch (IOException e) {
            // Thrown here; the game logs a failed save instead.
            throw new UncheckedIOException(e);
        }
    }

    public class_642 method_2982(int i) { return servers.get(i); }

    public void method_2983(class_642 s) {
        if (!servers.remove(s)) hidden.remove(s);
    }

    public int method_2984() { return servers.size(); }

    public void method_2988(class_642 s, boolean hide) {
        (hide ? hidden : servers).add(s);
    }

    /** The entry with that address, shown or hidden, or null. */
    public class_642 method_44295(String address) {
        for (class_642 s : servers) if (s.field_3761.equals(address)) return s;
        for (class_642 s : hidden) if (s.field_3761.equals(address)) return s;
        return null;
    }
}
