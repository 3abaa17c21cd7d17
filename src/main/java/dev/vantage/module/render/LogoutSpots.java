package dev.vantage.module.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.ChunkTracker;
import dev.vantage.core.Config;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.event.PacketInEvent;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.Cooldown;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.NumberSetting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2716;
import net.minecraft.class_634;
import net.minecraft.class_742;
import net.minecraft.class_7828;

/**
 * Leaves a box behind where a player near us disappeared from both the world and the
 * tab list, and keeps it there until they are listed again or the keep time runs out.
 *
 * Spots are stored per server, so a different server never inherits them.
 */
public class LogoutSpots extends dev.vantage.core.Module {

    /**
     * Two things go missing when somebody disconnects: their entity and their tab
     * list entry, and which one comes first is not fixed. Hold whichever arrives long
     * enough to learn from the second.
     */
    private static final long WINDOW_MS = 5_000L;

    public record Spot(UUID uuid, String name, double x, double y, double z,
                       double w, double h, String dim, long time) {
        class_238 box() {
            return new class_238(x - w / 2, y, z - w / 2, x + w / 2, y + h, z + w / 2);
        }
    }

    public final ColorSetting color = add(new ColorSetting("Colour", "Box and label", 0xFFE06AE0));
    public final NumberSetting fillAlpha = add(new NumberSetting("Fill alpha", "Ghost fill", 40, 0, 200, 5));
    public final NumberSetting width = add(new NumberSetting("Line width", "", 2, 1, 5, 0.5));
    public final BoolSetting through = add(new BoolSetting("Through walls", "", true));
    public final NumberSetting keep = add(new NumberSetting("Keep",
        "Minutes a spot stays when they do not come back", 60, 5, 720, 5));
    public final BoolSetting chat = add(new BoolSetting("Chat", "Line when a spot appears", true));
    public final BoolSetting toast = add(new BoolSetting("Toast", "", true));
    public final BoolSetting leak = add(new BoolSetting("Leak log",
        "Also write LOGOUT lines to the leak log", true));

    private final List<Spot> spots = new ArrayList<>();

    /** Gone but not yet known to have left, waiting on the other half of the removal. */
    private final Map<UUID, Object[]> bodyGone = new HashMap<>();   // entity arrived first
    private final Map<UUID, Object[]> nameGone = new HashMap<>();   // name arrived first

    /** Which server the spots belong to, so a different one never inherits them. */
    private String loadedFor;

    /** Expiry runs at most once a second. */
    private final Cooldown tickGate = Cooldown.wall(1000);

    public LogoutSpots() {
        super("Logout Spots", "Ghost box where a player logged out near you, kept until they return", Category.RENDER);
        command(Command.named("logouts", "List the logout spots, or forget them with clear")
            .usableWhileOff()
            .arg(Args.oneOf("action", "clear forgets every spot", List.of("clear")).optional())
            .runs((a, r) -> r.info(command(a.has(0) ? (String) a.get(0) : ""))));
        listen(PacketInEvent.class, e -> {
            if (mc.field_1687 == null) return;
            if (e.packet instanceof class_2716 removed) {
                removed.method_36548().forEach(id -> {
                    class_1297 gone = mc.field_1687.method_8469(id);
                    if (gone != null) onEntityRemoved(gone);
                });
            } else if (e.packet instanceof class_7828 infoRemoved
                && mc.method_1562() != null) {
                // The packet carries only uuids, so read the name while the tab entry
                // still exists. If it is gone already the name falls back to the one the
                // body carried, or "?".
                for (UUID id : infoRemoved.comp_1105()) {
                    var info = mc.method_1562().method_2871(id);
                    onNameRemoved(id, info != null ? info.method_2966().name() : null);
                }
            }
        });
    }

    public List<Spot> spots() { return spots; }

    @Override public String info() { return spots.isEmpty() ? null : spots.size() + ""; }

    /* --------------------------------------------------------------- input */

    public void onEntityRemoved(class_1297 e) {
        if (!(e instanceof class_742 p) || p == mc.field_1724) return;
        long now = System.currentTimeMillis();
        Object[] gone = nameGone.remove(p.method_5667());
        if (gone != null && now - (long) gone[1] < WINDOW_MS) {
            // The name was already on its way out. This is a logout.
            mark(p.method_5667(), p.method_7334().name(), p.method_73189(),
                p.method_17681(), p.method_17682());
            return;
        }
        bodyGone.put(p.method_5667(), new Object[] {
            p.method_7334().name(), now, p.method_73189(), (double) p.method_17681(), (double) p.method_17682() });
    }

    public void onNameRemoved(UUID id, String name) {
        if (mc.field_1724 != null && id.equals(mc.field_1724.method_5667())) return;
        long now = System.currentTimeMillis();
        Object[] body = bodyGone.remove(id);
        if (body != null && now - (long) body[1] < WINDOW_MS) {
            mark(id, name != null ? name : (String) body[0],
                (class_243) body[2], (double) body[3], (double) body[4]);
            return;
        }
        // Removed from the tab list while the entity is still in the client world,
        // which knows where they were standing.
        if (mc.field_1687 != null) {
            class_1657 pl = mc.field_1687.method_18470(id);
            if (pl != null) {
                mark(id, pl.method_7334().name(), pl.method_73189(),
                    pl.method_17681(), pl.method_17682());
                return;
            }
        }
        nameGone.put(id, new Object[] { name, now });
    }

    /** Marks a spot with no entity to read a box off, so the default player size is used. */
    public void simulate(String name, UUID id, class_243 pos) {
        mark(id, name, pos, 0.6, 1.8);
    }

    private void mark(UUID id, String name, class_243 pos, double w, double h) {
        if (name == null) name = "?";
        spots.removeIf(s -> s.uuid().equals(id));   // they logged out again, newest wins
        Spot s = new Spot(id, name, pos.field_1352, pos.field_1351, pos.field_1350, w, h,
            ChunkTracker.dim(), System.currentTimeMillis());
        spots.add(s);
        String where = (int) Math.floor(pos.field_1352) + " " + (int) Math.floor(pos.field_1351)
            + " " + (int) Math.floor(pos.field_1350);
        if (chat.on()) Chat.info("Logout: " + name + " at " + where);
        if (toast.on()) Toasts.ok("Logout spot", name + " at " + where);
        if (leak.on()) LeakLog.add("LOGOUT", (int) Math.floor(pos.field_1352),
            (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350), name);
        save();
    }

    /* --------------------------------------------------------------- expire */

    @Override
    public void onTick() {
        if (mc.field_1687 == null) return;
        String key = Config.serverKey();
        if (!key.equals(loadedFor)) load();
        long now = System.currentTimeMillis();
        if (!tickGate.tryUse()) return;
        bodyGone.values().removeIf(v -> now - (long) v[1] > WINDOW_MS);
        nameGone.values().removeIf(v -> now - (long) v[1] > WINDOW_MS);

        boolean changed = false;
        class_634 conn = mc.method_1562();
        var it = spots.iterator();
        while (it.hasNext()) {
            var s = it.next();
            // Listed in the tab again: they came back. The three-second grace keeps a
            // spot from being dropped right after it is made.
            boolean back = conn != null
                && conn.method_2871(s.uuid()) != null
                && now - s.time() > 3_000;
            boolean stale = now - s.time() > keep.get().doubleValue() * 60_000;
            if (!back && !stale) continue;
            it.remove();
            changed = true;
            if (back && chat.on()) Chat.info(s.name() + " is back online, spot removed");
        }
        if (changed) save();
    }

    /* --------------------------------------------------------------- render */

    @Override
    public void onRender3D(R3 r) {
        if (spots.isEmpty()) return;
        String dim = ChunkTracker.dim();
        long now = System.currentTimeMillis();
        int c = color.argb();
        for (Spot s : spots) {
            if (!dim.equals(s.dim())) continue;
            class_238 b = s.box();
            double d = mc.field_1724.method_73189().method_1022(b.method_1005());
            EspStyle.box(r, b, c | 0xFF000000, true, fillAlpha.i() > 0,
                width.f(), fillAlpha.i() / 40f, through.on());
            r.label(new class_243(s.x(), s.y() + s.h() + 0.45, s.z()),
                s.name() + "  ·  " + ago(now - s.time()) + "  ·  " + Math.round(d) + "m",
                c | 0xFF000000);
        }
    }

    public static String ago(long ms) {
        long m = ms / 60_000;
        return m < 1 ? "just now" : m < 60 ? m + "m ago" : (m / 60) + "h " + (m % 60) + "m ago";
    }

    /* --------------------------------------------------------------- store */

    private static Path file(String key) {
        return Config.dir().resolve("logouts").resolve(key + ".json");
    }

    /** One file per server key. */
    private final JsonStore store = new JsonStore("logout spots",
        () -> file(loadedFor == null ? Config.serverKey() : loadedFor), 1,
        () -> {
            var arr = new JsonArray();
            for (Spot s : spots) {
                var o = new JsonObject();
                o.addProperty("uuid", s.uuid().toString());
                o.addProperty("name", s.name());
                o.addProperty("x", s.x());    o.addProperty("y", s.y());     o.addProperty("z", s.z());
                o.addProperty("w", s.w());    o.addProperty("h", s.h());
                o.addProperty("dim", s.dim());
                o.addProperty("time", s.time());
                arr.add(o);
            }
            return arr;
        },
        (root, v) -> {
            List<Spot> loaded = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                loaded.add(new Spot(UUID.fromString(o.get("uuid").getAsString()),
                    o.get("name").getAsString(),
                    o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                    o.has("w") ? o.get("w").getAsDouble() : 0.6,
                    o.has("h") ? o.get("h").getAsDouble() : 1.8,
                    o.get("dim").getAsString(), o.get("time").getAsLong()));
            }
            spots.clear();
            spots.addAll(loaded);
        }).unversioned();

    private void load() {
        loadedFor = Config.serverKey();
        if (!store.load()) spots.clear();
    }

    private void save() { store.markDirty(); }

    /** Works whether the module is on or off. */
    public static String command(String args) {
        LogoutSpots m = Modules.get(LogoutSpots.class);
        if (m == null) return "Logout Spots is not loaded";
        if (args.trim().equalsIgnoreCase("clear")) {
            int n = m.spots.size();
            m.spots.clear();
            m.save();
            return "Forgot " + n + " logout spots";
        }
        if (m.spots.isEmpty()) return "No logout spots" + (m.on() ? "" : " (module is off)");
        StringBuilder sb = new StringBuilder(m.spots.size() + " logout spots:");
        long now = System.currentTimeMillis();
        for (Spot s : m.spots) {
            sb.append("\n  ").append(s.name())
                .append("  ").append((int) s.x()).append(" ").append((int) s.y()).append(" ")
                .append((int) s.z()).append("  ").append(s.dim())
                .append("  ").append(ago(now - s.time()));
        }
        return sb.toString();
    }

    @Override public int labelClass() { return 0; }
}
