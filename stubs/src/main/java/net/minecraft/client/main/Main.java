// Stand-in for the host (Fabric Loader and the game's main loop), not the real thing: the start.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.event.PacketInEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_11905;
import net.minecraft.class_1132;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_2626;
import net.minecraft.class_2672;
import net.minecraft.class_2703;
import net.minecraft.class_2708;
import net.minecraft.class_2818;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_6606;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

/**
 * Plays Fabric Loader and the game for the mod: runs the entrypoints that fabric.mod.json names, shows the
 * title screen, joins a small flat world (each chunk sent as a chunk data packet), then reads standard
 * input: chat lines and commands, and ':key NAME', ':click X Y', ':type TEXT', ':tick N', ':player NAME UUID', ':screen',
 * ':title'.
 */
public final class Main {
    /**
     * Whether a harness runs (it goes on after input ends, until it stops the client), and whether the start joins its
     * own world: not under a harness that makes its world, as in the game; the live-server test plays on it.
     */
    private static final boolean HARNESS = java.util.stream.Stream.of("shot", "kittyshot", "menu", "video", "perf", "prodtest",
        "seedtest", "soundtest", "anti", "promo", "ui").anyMatch(p -> System.getProperty("vantage." + p) != null),
        OWN_WORLD = !HARNESS || System.getProperty("vantage.anti") != null;
    private static class_310 mc;
    /** The server the client is in, and the start's own (made when first joined). */
    private static class_1132 server, own;
    private static List<class_332.Drawn> lastScreen = List.of();
    private static int chatSeen;

    public static void main(String[] args) throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !mc.stopping() && (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            input(line.strip());
            step();
        }
        // A harness goes on as the game's loop does, a tick and a frame at a time, until it asks the client to stop;
        // while a screen is open (it animates on the real clock) at the game's pace, a tick each 50 ms.
        while (HARNESS && !mc.stopping()) {
            long start = System.nanoTime();
            step(1);
            if (mc.field_1755 != null) Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        stop();
        System.exit(0);
    }

    /** Runs the entrypoints, shows the title screen and runs the first ticks. */
    public static class_310 boot() throws Exception {
        JsonObject entrypoints = FabricLoader.getInstance().modJson().getAsJsonObject("entrypoints");
        for (String c : names(entrypoints, "preLaunch")) ((PreLaunchEntrypoint) make(c)).onPreLaunch();
        mc = new class_310("Player");
        class_310.screenHook = dev.vantage.gui.Screens::swap; // ScreenSwapMixin's handler, at the head of method_1507
        for (String c : names(entrypoints, "client")) ((ClientModInitializer) make(c)).onInitializeClient();
        mc.method_1507(new class_442());
        step();
        return mc;
    }

    /** The end of input: the client stops. */
    public static void stop() {
        for (var l : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) l.onClientStopping(mc);
        System.out.println("[host] stopped");
    }

    /** The start's own stand-in server (at localhost), null until it is first joined. */
    public static class_1132 own() { return own; }

    /** The text drawn on the open screen (or the HUD) in the last frame. */
    public static List<class_332.Drawn> lastScreen() { return lastScreen; }

    private static List<String> names(JsonObject entrypoints, String kind) {
        List<String> out = new ArrayList<>();
        JsonArray a = entrypoints.getAsJsonArray(kind);
        if (a != null) a.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /**
     * Only a class name with a public no-argument constructor works here; Fabric's language
     * adapter also takes Class::member references.
     */
    private static Object make(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** 20 ticks, one frame, the new chat lines; joins its own world once the title screen is up on its own. */
    public static void step() { step(20); }

    private static void step(int ticks) {
        ticks(ticks);
        if (own == null && OWN_WORLD && mc.field_1755 instanceof class_442) joinOwn();
        frame();
        var lines = mc.field_1705.method_1743().lines();
        for (; chatSeen < lines.size(); chatSeen++) System.out.println("[chat] " + lines.get(chatSeen).getString());
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            mc.runTasks();
            // The server ticks on this thread, once per client tick, where the game runs its
            // integrated server on a thread of its own.
            if (server != null) server.tick();
            if (mc.field_1687 != null) mc.field_1687.tick();
            if (mc.field_1755 != null) mc.field_1755.method_25393();
            // Only END_CLIENT_TICK fires here; Fabric also fires START_CLIENT_TICK before each
            // tick.
            for (var l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(mc);
        }
    }

    public static void frame() {
        class_332 g = new class_332(mc);
        if (mc.field_1687 != null && mc.field_1724 != null) {
            mc.field_1773.method_3188(class_9779.WHOLE);
            var ctx = new WorldRenderContext(new class_4587(), new class_4597.class_4598());
            // END_MAIN is the one world render event fired here, where Fabric fires several
            // through the frame.
            for (var l : WorldRenderEvents.END_MAIN.listeners()) l.endMain(ctx);
            for (var h : HudElementRegistry.ELEMENTS.values()) h.render(g, class_9779.WHOLE);
        }
        class_437 s = mc.field_1755;
        if (s != null) {
            class_332 sg = new class_332(mc);
            // The pointer sits at -1, -1 with a delta of 1 here; the game passes the mouse
            // position and the frame's partial tick.
            s.method_25394(sg, -1, -1, 1f);
            for (var l : ScreenEvents.afterRender(s).listeners()) l.afterRender(s, sg, -1, -1, 1f);
            lastScreen = sg.drawn();
        } else {
            lastScreen = g.drawn();
        }
    }

    /** Joins the start's own server, listed as localhost. */
    public static void joinOwn() {
        if (own == null) own = new class_1132("Stand-in", null);
        join(own, new class_642("Stand-in", "localhost", null));
    }

    /**
     * Joins the server's flat world with the player at 8, -60, 8: the start's own server, listed as {@code entry}, or
     * with no entry the integrated server of a singleplayer world.
     */
    public static void join(class_1132 s, class_642 entry) {
        UUID id = mc.method_1548().method_44717();
        GameProfile profile = new GameProfile(id, mc.method_1548().method_1676());
        class_634 handler = new class_634(Main::command);
        class_638 world = new class_638(0L);
        class_746 player = new class_746(world, profile, handler);
        player.method_5814(8.5, -60, 8.5);
        player.method_22862();
        mc.join(world, player, handler, entry);
        mc.integrated(entry == null ? s : null);
        server = s;
        world.method_53875(player);
        handler.method_11113(listed(profile));
        mc.method_1507(null);
        s.connect(profile.name(), world, Main::send, 8.5, 8.5);
        System.out.println("[host] joined " + (entry == null ? "the singleplayer world " + s.method_27728().method_150() : "the stand-in world")
            + " as " + profile.name() + " at 8, -60, 8");
    }

    /** The tab-list packet that adds a player who joined the server. */
    private static class_2703 listed(GameProfile profile) {
        return new class_2703(java.util.EnumSet.of(class_2703.class_5893.field_29136, class_2703.class_5893.field_29138),
            List.of(new class_2703.class_2705(profile.id(), profile, true, net.minecraft.class_1934.field_9215)));
    }

    /** Applies a packet as the client would, with the packet events around it as PacketInMixin fires them. */
    public static void send(class_2596<?> packet) {
        // Only the packet kinds below change the world here; any other still fires both events and
        // is then dropped, where the game's handler applies every packet.
        PacketInEvent.fire(packet);
        class_638 world = mc.field_1687;
        if (packet instanceof class_2672 p) {
            world.method_2935().put(p.chunk());
            light(p.method_11523(), p.method_11524(), p.method_38599());
            for (var l : ClientChunkEvents.CHUNK_LOAD.listeners()) l.onChunkLoad(world, p.chunk());
        } else if (packet instanceof class_2703 p) {
            mc.method_1562().method_11113(p);
        } else if (packet instanceof net.minecraft.class_2676 p) {
            light(p.method_11558(), p.method_11554(), p.method_38600());
        } else if (packet instanceof class_2626 p) {
            class_2818 c = world.method_2935().method_21730(p.method_11309().method_10263() >> 4, p.method_11309().method_10260() >> 4);
            if (c != null) c.set(p.method_11309(), p.method_11308());
        } else if (packet instanceof net.minecraft.class_2637 p) {
            p.method_30621((at, s) -> {
                class_2818 c = world.method_2935().method_21730(at.method_10263() >> 4, at.method_10260() >> 4);
                if (c != null) c.set(at, s);
            });
        } else if (packet instanceof class_2708 p) {
            mc.field_1724.method_5814(p.x(), p.y(), p.z());
            if (!Float.isNaN(p.yaw())) mc.field_1724.method_36456(p.yaw());
            if (!Float.isNaN(p.pitch())) mc.field_1724.method_36457(p.pitch());
        } else if (packet instanceof class_2604 p) {
            class_1297 e = p.method_11169().method_5883(world, null);
            if (e != null) {
                e.method_5814(p.method_11175(), p.method_11174(), p.method_11176());
                world.method_53875(e);
            }
        }
        PacketHandledEvent.fire(packet);
    }

    /** The light data of a chunk or light packet goes into the world's light, section by section. */
    private static void light(int cx, int cz, class_6606 d) {
        class_638 world = mc.field_1687;
        int bottom = world.method_32891() - 1;
        light(net.minecraft.class_1944.field_9284, cx, cz, bottom, d.method_38601(), d.method_38604(), d.method_38606());
        light(net.minecraft.class_1944.field_9282, cx, cz, bottom, d.method_38608(), d.method_38609(), d.method_38610());
    }

    private static void light(net.minecraft.class_1944 type, int cx, int cz, int bottom, java.util.BitSet mask, java.util.BitSet empty, List<byte[]> arrays) {
        class_638 world = mc.field_1687;
        int n = 0;
        for (int i = mask.nextSetBit(0); i >= 0 && n < arrays.size(); i = mask.nextSetBit(i + 1))
            world.method_22336().put(type, cx, bottom + i, cz, arrays.get(n++));
        for (int i = empty.nextSetBit(0); i >= 0; i = empty.nextSetBit(i + 1))
            world.method_22336().put(type, cx, bottom + i, cz, new byte[2048]);
    }

    public static void input(String line) {
        if (line.startsWith(":")) {
            String[] a = line.substring(1).split(" ", 2);
            String arg = a.length > 1 ? a[1] : "";
            switch (a[0]) {
                case "key" -> key(arg);
                case "click" -> {
                    String[] xy = arg.split(" ");
                    if (mc.field_1755 == null) return;
                    var click = new class_11909(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0);
                    mc.field_1755.method_25402(click, false);
                    // Press and release come together here, with no ticks or movement between; in
                    // the game they follow the real mouse.
                    if (mc.field_1755 != null) mc.field_1755.method_25406(click);
                }
                case "type" -> {
                    for (char c : arg.toCharArray()) if (mc.field_1755 != null) mc.field_1755.method_25400(new class_11905(c, 0));
                }
                case "tick" -> ticks(Integer.parseInt(arg.trim()));
                // Another player joins the server the client is in: the server adds it to the tab list.
                case "player" -> {
                    String[] p = arg.trim().split(" ");
                    var profile = new GameProfile(UUID.fromString(p[1]), p[0]);
                    if (mc.field_1687 == null) System.out.println("[host] not connected");
                    else send(listed(profile));
                }
                // Leaves the world for the title screen, as Disconnect does; the start does not join again.
                case "title" -> mc.method_73360(class_2561.method_43470("Disconnected"));
                case "screen" -> {
                    frame();
                    System.out.println("[screen] " + (mc.field_1755 == null ? "none" : mc.field_1755.getClass().getName()));
                    for (var d : lastScreen) System.out.println("[screen]   " + d.x() + "," + d.y() + "  " + d.text());
                }
                default -> System.out.println("[host] unknown: " + line);
            }
            return;
        }
        // ALLOW_CHAT also gates commands here and sees the leading slash; Fabric asks
        // ALLOW_COMMAND for commands and passes them without the slash.
        for (var l : ClientSendMessageEvents.ALLOW_CHAT.listeners()) if (!l.allowSendChatMessage(line)) return;
        if (line.startsWith("/")) {
            for (var l : ClientSendMessageEvents.COMMAND.listeners()) l.onSendCommand(line.substring(1));
            command(line);
        } else {
            // Chat is only printed here; the game sends it to the server.
            System.out.println("[sent] <" + mc.method_1548().method_1676() + "> " + line);
        }
    }

    /** ':key NAME': the GLFW key goes down for a tick and comes up again. */
    private static void key(String name) {
        int code;
        try {
            code = org.lwjgl.glfw.GLFW.class.getField("GLFW_KEY_" + name.trim().toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            System.out.println("[host] no such key: " + name);
            return;
        }
        class_3675.set(code, true);
        class_304.set(code, true);
        class_304.method_1420(new class_3675.class_306(code));
        if (mc.field_1755 != null) mc.field_1755.method_25404(new class_11908(code, 0, 0));
        else if (code == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && mc.field_1687 != null) mc.method_1507(new net.minecraft.class_433(true)); // Esc in the world: the game menu
        ticks(1);
        // The key comes up with no release sent to the open screen, which the game's keyboard
        // handler would deliver.
        class_3675.set(code, false);
        class_304.set(code, false);
    }

    /** A command the client sends goes to the server it is in, which prints what it did or why it failed. */
    private static void command(String line) {
        if (server == null || mc.field_1687 == null) System.out.println("[server] not connected: " + line);
        else try {
            server.run(line.substring(1));
        } catch (IllegalArgumentException failed) {
            // printed by the server
        }
    }
}
