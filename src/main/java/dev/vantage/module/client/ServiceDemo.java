package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Ui;
import dev.vantage.core.chunk.BlockEntityInfo;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.core.store.ChunkSetStore;
import dev.vantage.core.store.Scope;
import dev.vantage.core.store.Stores;
import dev.vantage.core.util.ChunkMath;
import dev.vantage.core.util.Colors;
import dev.vantage.core.util.Cooldown;
import dev.vantage.core.util.Dims;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.IntSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.Setting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_7923;

/**
 * Developer reference module: marks chunks that hold a chosen kind of block, remembers them
 * per dimension, and shows them as tiles in the world and on a HUD panel.
 */
public class ServiceDemo extends dev.vantage.core.Module {
    private static final String ID = "service-demo";

    /** The kind of block that marks a chunk. */
    public final ModeSetting mode = add(new ModeSetting("Look for",
            "The kind of block that marks a chunk", "Chest", ServiceDemoMath.MODES.toArray(new String[0])));
    public final IntSetting radius = add(new IntSetting("Radius",
            "Chunks around you that are looked at", 4, 1, 32));
    public final ColorSetting color = add(new ColorSetting("Colour",
            "Fill and border of a marked chunk", 0xFF3DA9FC));
    public final BoolSetting atFeet = add(new BoolSetting("At feet",
            "Draw at your feet; off draws at the height below", true));
    public final IntSetting height = (IntSetting) add(new IntSetting("Height",
            "Block height of the tiles", 64, -64, 320)).visibleIf(() -> !atFeet.on());
    /** The HUD line: the count of marked chunks and the nearest one. */
    public final BoolSetting hud = add(new BoolSetting("Show HUD",
            "The count and the nearest marked chunk", true));

    /** Developer: make scans throw in one chunk or in every chunk. Hidden and never stored. */
    public final ModeSetting failure = add(new ModeSetting("Failure test",
            "Developer: make scans throw", "Off", "Off", "One chunk", "Every chunk"));

    /** The working set: one file per dimension, follows the dimension for free. */
    private final ChunkSetStore store = Stores.chunkSet("service-demo", Scope.DIMENSION).activeWhen(this::activeInWorld)
            .adopt("service-demo/{server}/{dim}.chunks", ChunkSetStore::readFile)
            .onLoad(had -> {
                // A load replaces the set, so keys and tiles must be rebuilt.
                setChanged = true;
                // rebuild the tiles and rescan the radius against the loaded set
                lastCx = Integer.MIN_VALUE;
                log().info("loaded {} chunks for {} (file {})",
                        this.store.size(), Dims.id(mc.field_1687), had ? "read" : "new");
            });

    /** Last generation scanned per chunk, so a chunk is judged once per arrival of data. */
    private final Map<Long, Integer> scanned = new HashMap<>();
    private final Cooldown hudGate = Cooldown.wall(250L);
    private long[] keys = new long[0];
    private R3.TileSet tiles;
    private boolean setChanged;
    /**
     * Integer.MIN_VALUE means no pass has run since the last reset.
     */
    private int lastCx = Integer.MIN_VALUE, lastCz;
    private String nearestText = "";

    public ServiceDemo() {
        super("Service Demo",
                "Developer: marks chunks with a chosen block and remembers them (reference for module authors)",
                Category.CLIENT);
        developer();
        // the failure test is hidden from the list and never written to config
        failure.visibleIf(() -> false);
        failure.storedIf(() -> false);

        hudPanel(ID, "Service Demo", "Top Left")
                .when(() -> hud.on() && mc.field_1724 != null)
                .size(wh -> {
                    refreshSet();
                    // The nearest chunk is recomputed at most every 250 ms, or sooner after the
                    // gate is reset.
                    if (hudGate.tryUse()) {
                        List<ServiceDemoMath.Hit> hits = ServiceDemoMath.nearest(keys, keys.length,
                                mc.field_1724.method_23317(), mc.field_1724.method_23321(), 1);
                        nearestText = hits.isEmpty() ? "nothing found yet" : ServiceDemoMath.where(hits.get(0));
                    }
                    wh[0] = Math.max(Ui.width(ServiceDemoMath.countLine(store.size()), 1.0F, true),
                            Ui.width(nearestText, 0.9F, false)) + 20.0F;
                    // Fixed height for the two lines.
                    wh[1] = 34.0F;
                })
                .draw((g, x, y, w, h) -> {
                    Ui.panel(g, x, y, w, h);
                    Ui.text(g, ServiceDemoMath.countLine(store.size()), x + 10.0F, y + 7.0F,
                            -1512204, 1.0F, true);
                    Ui.text(g, nearestText, x + 10.0F, y + 20.0F, -6050626, 0.9F, false);
                });

        command(Command.named("demo", "Service Demo: count the marked chunks, list the nearest five, or forget them")
                .arg(Args.oneOf("action", "count, list or clear", List.of("count", "list", "clear")).optional())
                .runs((args, reply) -> {
                    // Without an argument the command reports the count.
                    String action = args.has(0) ? (String) args.get(0) : "count";
                    refreshSet();
                    switch (action) {
                        case "list" -> {
                            List<ServiceDemoMath.Hit> hits = ServiceDemoMath.nearest(keys, keys.length,
                                    mc.field_1724.method_23317(), mc.field_1724.method_23321(), 5);
                            if (hits.isEmpty()) reply.info("Demo: nothing found yet");
                            for (int i = 0; i < hits.size(); i++)
                                reply.info(ServiceDemoMath.listLine(i + 1, hits.get(i)));
                        }
                        case "clear" -> {
                            int n = store.size();
                            Chunks.cancel(this);     // in-flight verdicts would re-add what you erased
                            store.clear();
                            setChanged = true;
                            Notify.info(this, "clear", "Demo: forgot " + n + " chunks in this dimension");
                        }
                        default -> reply.info(ServiceDemoMath.countLine(store.size()));
                    }
                }));
    }

    @Override
    protected void onEnable() {
        // a fresh enable must re-ask for its 3D geometry; the persisted store often
        // comes back unchanged from load and would otherwise stay invisible until
        // you walked to a new chunk
        lastCx = Integer.MIN_VALUE;
        setChanged = true;
        warnRadius();
    }

    @Override
    protected void onDisable() {
        // forget the scan stamps so the next enable looks at every chunk again
        scanned.clear();
    }

    // scan stamps and tiles are keyed by coordinates alone and must not carry
    // over to another world or dimension
    @Override
    public void onJoinWorld() { dropWorld(); }
    @Override
    public void onLeaveWorld() { dropWorld(); }
    @Override
    public void onDimensionChange() { dropWorld(); }

    private void dropWorld() {
        scanned.clear();
        keys = new long[0];
        tiles = null;
        setChanged = true;
        lastCx = Integer.MIN_VALUE;
    }

    // A new mode forgets every mark and scans the radius again; a new radius
    // rescans and warns when it is larger than the loaded chunks.
    @Override
    protected void onSettingChanged(Setting<?> setting) {
        // Changes made outside an active world touch neither the store nor the stamps.
        if (!activeInWorld()) return;
        if (setting == mode) {
            store.clear();
            setChanged = true;
            scanned.clear();
            lastCx = Integer.MIN_VALUE;   // force the rescan pass even if the box has not moved
        }
        if (setting == radius) {
            lastCx = Integer.MIN_VALUE;   // force the rescan pass
            warnRadius();
        }
    }

    private void warnRadius() {
        int sent = mc.field_1690.method_38521();
        // Warns only when the radius exceeds the client's reported chunk count.
        if (radius.i() > sent)
            Notify.warning(this, "radius", "Demo: radius " + radius.i()
                    + " is more than the " + sent + " chunks that are loaded");
    }

    /** Chunk delivered: it is new to us, so it always gets a scan. */
    @Override
    public void onChunkData(class_2818 chunk) {
        scan(chunk.method_12004().field_9181, chunk.method_12004().field_9180,
                Chunks.generation(chunk.method_12004().field_9181, chunk.method_12004().field_9180));
    }

    /** A block changed: judge its chunk again from the loaded block entities. */
    @Override
    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        int cx = ChunkMath.chunk(pos.method_10263()), cz = ChunkMath.chunk(pos.method_10260());
        // Updates outside the radius never change the set.
        if (!inRadius(cx, cz)) return;
        // only a marked chunk or a block of the chosen kind can change the verdict
        if (store.contains(cx, cz) || ServiceDemoMath.matches(mode.get(),
                class_7923.field_41175.method_10221(state.method_26204()).method_12832()))
            judge(cx, cz, holds(Chunks.blockEntities(cx, cz), mode.get()));
    }

    /** Chunks in range: catches data that loaded while it was out of radius. */
    @Override
    public void onTick() {
        if (mc.field_1724 == null) return;
        int cx = ChunkMath.chunk(mc.field_1724.method_23317()), cz = ChunkMath.chunk(mc.field_1724.method_23321());
        // A full pass runs only when the player's chunk changes; Integer.MIN_VALUE matches no
        // chunk, so setting lastCx to it forces the next pass.
        if (cx == lastCx && cz == lastCz) return;
        lastCx = cx;
        lastCz = cz;
        // only a chunk whose current generation was not scanned yet gets a look
        Chunks.forEach((x, z, t, w, generation) -> scan(x, z, generation));
    }

    private boolean inRadius(int cx, int cz) {
        return mc.field_1724 != null && ChunkMath.chunkDistance(cx, cz,
                ChunkMath.chunk(mc.field_1724.method_23317()), ChunkMath.chunk(mc.field_1724.method_23321())) <= radius.i();
    }

    private void scan(int cx, int cz, int generation) {
        long key = ChunkMath.key(cx, cz);
        // A chunk with no stamp counts as -1, so it is scanned unless its generation is -1; a
        // repeated generation is skipped.
        if (!inRadius(cx, cz) || scanned.getOrDefault(key, -1) == generation) return;
        // Stamped before the job is queued, so later passes do not queue the same chunk twice; a
        // failed job stays stamped until its generation changes or the stamps are cleared.
        scanned.put(key, generation);
        // The mode is read once here, so the job never reads the setting itself.
        String kind = mode.get();
        // the failure test runs beside the real work: fail one chunk (the one the
        // player was standing in when the scan started) or every chunk
        boolean boom = failure.is("Every chunk") || failure.is("One chunk")
                && cx == ChunkMath.chunk(mc.field_1724.method_23317()) && cz == ChunkMath.chunk(mc.field_1724.method_23321());
        Chunks.scanBlockEntities(this, "scan", cx, cz, snap -> {
            if (boom) throw new IllegalStateException("deliberate failure");
            // This lambda runs off the client thread; only its result reaches judge.
            boolean has = holds(snap.blockEntities(), kind);
            // logs the thread name, showing the work happened off the client thread
            log().debug(() -> "job chunk " + cx + ", " + cz + (has ? " has " : " has no ")
                    + kind + " (worker " + Thread.currentThread().getName() + ")");
            return has;
        }, has -> judge(cx, cz, has),
           error -> Notify.error(this, "scan failed", "Demo: could not look at chunk " + cx + ", " + cz));
    }

    private static boolean holds(List<BlockEntityInfo> blockEntities, String kind) {
        for (var be : blockEntities)
            if (ServiceDemoMath.matches(kind, class_7923.field_41175.method_10221(be.state().method_26204()).method_12832()))
                return true;
        return false;
    }

    /** Both scan paths end here: notify once for a find and update the set. */
    private void judge(int cx, int cz, boolean has) {
        // One notice per chunk key; further finds are folded into the "n more" summary.
        if (has)
            Notify.once(this, Level.SUCCESS, "found " + cx + "," + cz,
                    "Demo: found a " + mode.get().toLowerCase() + " in chunk " + cx + ", " + cz,
                    n -> "Demo: " + n + " more new chunk" + (n == 1 ? "" : "s") + " found");
        // Marks a change only when add or remove reports one, and resets the gate so the nearest
        // line is recomputed on the next size pass.
        if (has ? store.add(cx, cz) : store.remove(cx, cz)) {
            setChanged = true;
            hudGate.reset();
        }
    }

    /**
     * Keys and tiles are rebuilt only after the set changed.
     */
    private void refreshSet() {
        if (!setChanged) return;
        setChanged = false;
        keys = store.keys();
        tiles = R3.tileSet(keys, keys.length);
    }

    /** Fill and border per marked chunk. */
    @Override
    public void onRender3D(R3 r) {
        refreshSet();
        // Tiles stay null until refreshSet rebuilds them after a world drop.
        if (tiles == null || mc.field_1724 == null) return;
        int c = color.argb();
        // 0.02 above the feet.
        r.tiles(tiles, atFeet.on() ? mc.field_1724.method_23318() + 0.02 : height.i(),
                Colors.withAlpha(c, 60), Colors.lighten(c, 0.35F), 2.0F, 0);
    }

    public String hudText() {
        // Two lines joined by a newline: the count, then the nearest chunk.
        return ServiceDemoMath.countLine(store.size()) + "\n" + nearestText;
    }
}
