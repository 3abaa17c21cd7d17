package dev.vantage.core;

import dev.vantage.VantageClient;
import dev.vantage.core.event.Events;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.module.finder.BaseFinder;

import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_2623;
import net.minecraft.class_2626;
import net.minecraft.class_2637;
import net.minecraft.class_2672;
import net.minecraft.class_2673;
import net.minecraft.class_2767;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_3414;

/**
 * Packet listeners owned by the core that feed the hidden storage tracker, the leak probe and the
 * client's block and chunk updates.
 */
public final class CoreTaps implements Events.Owner {
    private static final CoreTaps OWNER = new CoreTaps();
    private static final Events.Group GROUP = new Events.Group(OWNER);

    private CoreTaps() {
    }

    @Override
    public String ownerName() {
        return "core services";
    }

    @Override
    public int ownerRank() {
        return 0;
    }

    public static void init() {
        // The listeners are set up only once.
        if (GROUP.declared() > 0) return;

        // Chunk data, block entity data and block events feed the hidden storage tracker.
        GROUP.listen(PacketHandledEvent.class, 10, e -> {
            class_2596<?> packet = e.packet;
            if (packet instanceof class_2672 p) {
                HiddenStorage.onChunk(p.method_11523(), p.method_11524(), p.method_38598());
                // The loaded chunk is only looked up for the leak probe while the base finder is on.
                class_310 mc = class_310.method_1551();
                if (Modules.get(BaseFinder.class).on() && mc.field_1687 != null) {
                    class_2818 loaded = mc.field_1687.method_2935().method_2857(p.method_11523(), p.method_11524(),
                            class_2806.field_12803, false);
                    if (loaded != null) LeakProbe.onChunk(p, loaded);
                }
            } else if (packet instanceof class_2622 p) {
                HiddenStorage.onBlockEntity(p.method_11293(), p.method_11291());
            } else if (packet instanceof class_2623 p) {
                HiddenStorage.heard(p.method_11298(), HiddenStorage.typeOfBlockEvent(p.method_11295()));
            }
        });

        // Block changes and loaded chunks are handed to the client.
        GROUP.listen(PacketHandledEvent.class, 5, e -> {
            class_2596<?> packet = e.packet;
            if (packet instanceof class_2626 p) {
                VantageClient.blockUpdate(p.method_11309(), p.method_11308());
            } else if (packet instanceof class_2637 p) {
                VantageClient.sectionUpdate(p);
            } else if (packet instanceof class_2672 p) {
                class_310 mc = class_310.method_1551();
                if (mc.field_1687 != null) {
                    class_2818 loaded = mc.field_1687.method_2935().method_2857(p.method_11523(), p.method_11524(),
                            class_2806.field_12803, false);
                    if (loaded != null) VantageClient.chunkData(loaded);
                }
            }
        });

        // Sounds and level events feed the hidden storage tracker.
        GROUP.listen(PacketHandledEvent.class, -10, e -> {
            class_2596<?> packet = e.packet;
            if (packet instanceof class_2767 p) {
                HiddenStorage.onSound(p.method_11890(), p.method_11889(), p.method_11893(),
                        ((class_3414) p.method_11894().comp_349()).comp_3319().method_12832());
            } else if (packet instanceof class_2673 p && !p.method_11533()) {
                HiddenStorage.heard(p.method_11531(), HiddenStorage.typeOfLevelEvent(p.method_11532()));
            }
        });

        GROUP.attach();
    }
}
