// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The stand-in server: a flat world (bedrock, two dirt, grass) and the commands /setblock, /fill, /tp and
 * /summon, each changing that world and sending the client the packet the game would. The start serves its own
 * world from one; singleplayer runs one as the integrated server.
 */
public class class_1132 extends net.minecraft.server.MinecraftServer {
    /** How many chunks around the player the client is sent. */
    private static final int RADIUS = 2;
    private final class_3218 world = new class_3218();
    private final class_2168 source = new class_2168();
    private final class_2170 commands = new class_2170(this);
    private final class_5219 properties;
    /** Its world's registries: the flat world places no features, so none is registered. */
    private final class_5455.class_6890 registries = class_5455.of(Map.of(class_7924.field_41245, new class_7922<class_6796>()));
    private final Path dir;
    private final Set<Long> sent = new HashSet<>();
    /** The commands it does not run that it has printed. */
    private final Set<String> unknown = new HashSet<>();
    private class_638 client;
    private String player;
    private Consumer<class_2596<?>> out;

    /** dir: the save folder (null for the start's own server). */
    public class_1132(String name, Path dir) {
        properties = new class_5219(name, false, false, class_1267.field_5802);
        this.dir = dir;
    }

    @Override public class_3218 method_30002() { return world; }

    @Override public class_2170 method_3734() { return commands; }

    @Override public class_2168 method_3739() { return source; }

    @Override public class_5219 method_27728() { return properties; }

    @Override public class_5455.class_6890 method_30611() { return registries; }

    @Override public Path method_27050(class_5218 path) { return dir.resolve(path.path()).normalize(); }

    /** The one player, while the client is in this server's world. */
    public int method_3788() { return client != null && client == class_310.method_1551().field_1687 ? 1 : 0; }

    public boolean method_3860() { return false; }

    /** Host side: the player joins; what the client is sent goes to {@code out}, first the chunks around (x, z). */
    public void connect(String player, class_638 clientWorld, Consumer<class_2596<?>> out, double x, double z) {
        this.player = player;
        client = clientWorld;
        this.out = out;
        sent.clear();
        sendAround(x, z);
    }

    /** Host side: the queued tasks run and the world's clock moves on. */
    public void tick() {
        runTasks();
        world.tick();
    }

    /** Sends the client each chunk within RADIUS of (x, z) that it does not have yet. */
    private void sendAround(double x, double z) {
        int px = (int) Math.floor(x) >> 4, pz = (int) Math.floor(z) >> 4;
        for (int cx = px - RADIUS; cx <= px + RADIUS; cx++)
            for (int cz = pz - RADIUS; cz <= pz + RADIUS; cz++)
                if (sent.add(class_1923.method_8331(cx, cz))) out.accept(chunkPacket(world.chunk(cx, cz)));
    }

    private class_2672 chunkPacket(class_2818 server) {
        class_2818 copy = new class_2818(client, server.method_12004());
        var from = server.method_12006();
        for (int i = 0; i < from.length; i++) copy.method_12006()[i] = from[i].method_61771();
        class_6603 data = new class_6603();
        for (var be : server.method_12214().values()) {
            copy.method_12214().put(be.method_11016(), be);
            data.add(be.method_11016(), be.method_11017());
        }
        return new class_2672(server.method_12004().field_9181, server.method_12004().field_9180, copy, data, class_6606.empty());
    }

    /**
     * Runs a command line (no slash) and prints what it did. One it does not know, or cannot read, is printed
     * and fails as the game fails it: with an exception.
     */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        String done;
        try {
            done = switch (a[0]) {
                // Only x y z and the block are read; a trailing mode word, which the game's
                // /setblock and /fill honour, is ignored.
                case "setblock" -> fill(pos(a, 1), pos(a, 1), a[4]);
                case "fill" -> fill(pos(a, 1), pos(a, 4), a[7]);
                case "tp", "teleport" -> tp(a);
                case "summon" -> summon(a);
                default -> null;
            };
        } catch (RuntimeException e) {
            System.out.println("[server] bad command (" + e.getMessage() + "): /" + line);
            throw new IllegalArgumentException("Incorrect argument for command: " + line, e);
        }
        if (done == null) {
            if (unknown.add(a[0])) System.out.println("[server] not run by the stand-in (nor, unprinted, any later /" + a[0] + "): /" + line);
            throw new IllegalArgumentException("Unknown or incomplete command: " + line);
        }
        System.out.println("[server] " + done);
    }

    /**
     * Whole numbers only: relative ~ or local ^ coordinates, which the game accepts, throw here
     * and fail the command.
     */
    private static class_2338 pos(String[] a, int i) {
        return new class_2338(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    /** Fills the box with one block (its state and data left out); the client is sent each changed section. */
    private String fill(class_2338 from, class_2338 to, String id) {
        int cut = id.length();
        for (char c : new char[] {'[', '{'}) if (id.indexOf(c) >= 0) cut = Math.min(cut, id.indexOf(c));
        class_2248 block = class_7923.field_41175.method_17966(class_2960.method_12829(id.substring(0, cut)))
            .orElseThrow(() -> new IllegalArgumentException("unknown block " + id));
        class_2680 s = block.method_9564();
        int x0 = Math.min(from.method_10263(), to.method_10263()), x1 = Math.max(from.method_10263(), to.method_10263());
        int y0 = Math.min(from.method_10264(), to.method_10264()), y1 = Math.max(from.method_10264(), to.method_10264());
        int z0 = Math.min(from.method_10260(), to.method_10260()), z1 = Math.max(from.method_10260(), to.method_10260());
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++)
                if (!world.method_8393(cx, cz)) throw new IllegalArgumentException("that position is not loaded");
        Map<Long, Map<class_2338, class_2680>> sections = new HashMap<>();
        Map<class_2338, class_2586> entities = new HashMap<>();
        // No size limit here, unlike the game's /fill, which refuses a box above its block-count
        // maximum.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    class_2338 p = new class_2338(x, y, z);
                    class_2818 c = world.method_8398().method_21730(x >> 4, z >> 4);
                    c.set(p, s);
                    if (!sent.contains(c.method_12004().method_8324())) continue;
                    sections.computeIfAbsent(class_2338.method_10064(x >> 4, y >> 4, z >> 4), k -> new HashMap<>()).put(p, s);
                    if (c.method_8321(p) != null) entities.put(p, c.method_8321(p));
                }
        for (var u : sections.values()) out.accept(u.size() == 1 ? new class_2626(u.keySet().iterator().next(), s) : new class_2637(u));
        entities.forEach((p, be) -> out.accept(new class_2622(p, be.method_11017())));
        return from.equals(to) ? "changed the block at " + from.method_23854()
            : "filled " + (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) + " blocks from " + from.method_23854();
    }

    /** tp [target] x y z [yaw pitch]: the target is the one player, by name or by a selector. */
    private String tp(String[] a) {
        int i = a.length == 4 || a.length == 6 ? 1 : 2;
        // Any @ selector counts as the one player, even one that in the game would match nobody or
        // several players.
        if (i == 2 && !a[1].startsWith("@") && !a[1].equals(player)) throw new IllegalArgumentException("no player was found");
        // Relative ~ coordinates, valid in the game, fail to parse here.
        double x = Double.parseDouble(a[i]), y = Double.parseDouble(a[i + 1]), z = Double.parseDouble(a[i + 2]);
        boolean turn = a.length > i + 3;
        out.accept(new class_2708(x, y, z, turn ? Float.parseFloat(a[i + 3]) : Float.NaN, turn ? Float.parseFloat(a[i + 4]) : Float.NaN));
        sendAround(x, z);
        return "teleported to " + a[i] + " " + a[i + 1] + " " + a[i + 2];
    }

    /** summon type x y z [data]: the data is left out. */
    private String summon(String[] a) {
        var type = class_7923.field_41177.method_17966(class_2960.method_12829(a[1]))
            .orElseThrow(() -> new IllegalArgumentException("unknown entity " + a[1]));
        // Sends id 0 for every summon and adds nothing to the server's world, where the game gives
        // each entity its own id.
        out.accept(new class_2604(0, type, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
        return "summoned " + a[1];
    }
}
