// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/** The client's world. */
public class class_638 extends class_1937 {
    public static final class_2561 field_61021 = class_2561.method_43471("disconnect.quitting");
    private final class_631 chunkManager;
    private final class_5271 properties = new class_5271(false, false, class_1267.field_5802);
    private final class_4543 biomeAccess;

    public class_638(long hashedSeed) {
        this(new class_631(), hashedSeed);
    }

    private class_638(class_631 chunks, long hashedSeed) {
        super(chunks);
        chunkManager = chunks;
        biomeAccess = new class_4543(hashedSeed);
    }

    public class_631 method_2935() { return chunkManager; }

    public class_4543 method_22385() { return biomeAccess; }

    public class_5271 method_28104() { return properties; }

    public class_1267 method_8407() { return properties.method_207(); }

    public int method_39024() { return 12; }

    public int method_8615() { return 63; }

    public void method_53875(class_1297 e) { entities.put(e.method_5628(), e); }

    /** Host side: an entity leaves. */
    public void remove(int id) {
        class_1297 e = entities.remove(id);
        if (e != null) e.method_31472();
    }

    public Iterable<class_1297> method_18112() { return List.copyOf(entities.values()); }

    public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e instanceof class_742 p) out.add(p);
        return out;
    }

    public class_1657 method_18470(UUID id) {
        for (class_742 p : method_18456()) if (p.method_5667().equals(id)) return p;
        return null;
    }

    /**
     * Spectators are included here; the game's version leaves them out.
     */
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e != except && e.method_5829().method_994(box)) out.add(e);
        return out;
    }

    /**
     * Spectators count here too, unlike the game's, which skips them.
     */
    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities.values()) if (type.isInstance(e) && e.method_5829().method_994(box)) out.add(type.cast(e));
        return out;
    }

    /**
     * Only block states are tested here; the game tests collision shapes and entity collisions.
     */
    public boolean method_18026(class_238 box) {
        for (int x = (int) Math.floor(box.field_1323); x < box.field_1320; x++)
            for (int y = (int) Math.floor(box.field_1322); y < box.field_1325; y++)
                for (int z = (int) Math.floor(box.field_1321); z < box.field_1324; z++)
                    if (method_8320(new class_2338(x, y, z)).method_51366()) return false;
        return true;
    }

    public static class class_5271 extends class_5219 {
        public class_5271(boolean hardcore, boolean locked, class_1267 difficulty) { super("world", hardcore, locked, difficulty); }
    }
}
