// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** The client's side of the play connection: the tab list, and what it sends. */
public class class_634 implements class_2602 {
    private final Map<UUID, class_640> players = new LinkedHashMap<>();
    private final Set<class_640> listed = new LinkedHashSet<>();
    private final class_2535 connection = new class_2535();
    private final List<String> commands = new ArrayList<>();
    private final Consumer<String> server;
    private String brand;

    /** server: where sent commands go (the host's server). */
    public class_634(Consumer<String> server) { this.server = server; }

    public class_2535 connection() { return connection; }

    public List<String> commands() { return commands; }

    public void brand(String b) { brand = b; }

    public class_640 method_2871(UUID id) { return players.get(id); }

    public class_640 method_2874(String name) {
        for (class_640 e : players.values()) if (e.method_2966().name().equals(name)) return e;
        return null;
    }

    public Collection<class_640> method_2880() { return players.values(); }

    public Collection<class_640> method_45732() { return listed; }

    public void method_45730(String command) {
        commands.add(command);
        server.accept("/" + command);
    }

    public void method_52787(class_2596<?> packet) { connection.method_52906(packet, null, true); }

    public String method_52790() { return brand; }

    @Override
    public void method_11113(class_2703 p) {
        for (class_2703.class_2705 e : p.method_46329()) {
            class_640 entry = players.get(e.comp_1106());
            if (p.method_46327().contains(class_2703.class_5893.field_29136) && entry == null) {
                entry = new class_640(e.comp_1107() != null ? e.comp_1107() : new GameProfile(e.comp_1106(), "?"));
                players.put(e.comp_1106(), entry);
            }
            if (entry == null) continue;
            if (p.method_46327().contains(class_2703.class_5893.field_29138)) {
                if (e.comp_1108()) listed.add(entry);
                else listed.remove(entry);
            }
        }
    }

    /** Host side: a player left the tab list. */
    public void remove(UUID id) { listed.remove(players.remove(id)); }

    /**
     * Returns null in this stub; the game's connection returns its registry manager.
     */
    public class_5455.class_6890 method_29091() { return null; }

    public class_9782 method_72016() { return null; }

    public class_632 method_2869() { return null; }

    public void method_72154(class_6880<?> dialog, class_437 parent) {}
}
