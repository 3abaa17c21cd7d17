package dev.vantage;

import dev.vantage.core.FakeOres;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Vantage;
import dev.vantage.module.client.HudModule;
import dev.vantage.module.donut.BaseEsp;
import dev.vantage.module.donut.DonutRegions;
import dev.vantage.module.finder.ActivatedSpawners;
import dev.vantage.module.finder.AmethystFinder;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.finder.BaseFinder2;
import dev.vantage.module.finder.DebrisFinder;
import dev.vantage.module.finder.DeepLeaks;
import dev.vantage.module.finder.EntityScan;
import dev.vantage.module.finder.HiddenPlayers;
import dev.vantage.module.finder.LightScan;
import dev.vantage.module.finder.NewChunks;
import dev.vantage.module.finder.OwedGrowth;
import dev.vantage.module.finder.PaletteScan;
import dev.vantage.module.finder.PlayerNotifier;
import dev.vantage.module.finder.SimulationRing;
import dev.vantage.module.finder.SkyFingerprint;
import dev.vantage.module.finder.StashFinder;
import dev.vantage.module.finder.TrailFinder;
import dev.vantage.module.finder.VanishWatch;
import dev.vantage.module.finder.Waypoints;
import dev.vantage.module.render.BlockEsp;
import dev.vantage.module.render.EntityEsp;
import dev.vantage.module.render.Fullbright;
import dev.vantage.module.render.HoleEsp;
import dev.vantage.module.render.Search;
import dev.vantage.module.render.StorageEsp;
import dev.vantage.module.render.Xray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1429;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_318;

final class AntiTest {
    private static final List<Step> STEPS = new ArrayList<>();
    private static final String MODE = System.getProperty("vantage.anti", "");
    private static int index, wait;
    private static BooleanSupplier gate;
    private static class_310 mc;

    private static final List<Class<? extends Module>> TESTED = List.of(
        StashFinder.class, BaseFinder.class, BaseFinder2.class, BaseEsp.class, StorageEsp.class,
        Search.class, BlockEsp.class, AmethystFinder.class, DebrisFinder.class, ActivatedSpawners.class,
        EntityScan.class, EntityEsp.class, PlayerNotifier.class, HoleEsp.class, NewChunks.class,
        TrailFinder.class, Waypoints.class, PaletteScan.class, LightScan.class);

    private AntiTest() {}

    static void register() {
        if (MODE.isEmpty()) return;
        ClientTickEvents.END_CLIENT_TICK.register(AntiTest::tick);
        if (MODE.equals("donutfc")) freecamScript();
        else if (MODE.equals("donut")) donutScript();
        else script();
    }



    private static void after(int t, Runnable r) { STEPS.add(new Step(t, r)); }
    private static void until(java.util.function.BooleanSupplier b) { STEPS.add(new Step(0, () -> gate = b)); }
    private static void cmd(String c) { mc.field_1724.field_3944.method_45730(c); }
    private static void out(String site, String module, Object value) {
        Vantage.LOG.info("ANTI {} {} {} = {}", MODE, site, module.replace(' ', '_'), value);
    }

    private static void all(boolean v) {
        for (var c : TESTED) Modules.get(c).setEnabled(v);
    }

    private static int[] bes(int x, int z, int r) {
        int chests = 0, other = 0, ghost = 0;
        for (int cx = (x - r) >> 4; cx <= (x + r) >> 4; cx++)
            for (int cz = (z - r) >> 4; cz <= (z + r) >> 4; cz++)
                if (mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false) instanceof class_2818 c)
                    for (var be : c.method_12214().values()) {
                        boolean match = be.method_11017().method_20526(mc.field_1687.method_8320(be.method_11016()));
                        if (!match) { ghost++; continue; }
                        if (be instanceof class_2595) chests++; else other++;
                    }
        return new int[] { chests, other, ghost };
    }

    private static void log(String site, int x, int z) {
        for (var c : TESTED) {
            Module m = Modules.get(c);
            out(site, m.name, m.info());
        }
        var bf = Modules.get(BaseFinder.class);
        int real = 0;
        StringBuilder top = new StringBuilder();
        var views = bf.views();
        for (int i = 0; i < views.size(); i++) {
            var v = views.get(i);
            if (v.points() >= bf.threshold.i()) real++;
            if (i < 6) top.append(v.label()).append(' ').append(v.pct()).append("% ")
                .append(v.cx()).append(',').append(v.cz()).append(' ').append(v.reasons()).append(" | ");
        }
        out(site, "BaseFinder_views", views.size());
        out(site, "BaseFinder_real", real);
        out(site, "BaseFinder_top", top);
        for (String l : Modules.get(BaseFinder2.class).lines()) out(site, "BaseFinder2_line", l);
        var gs = Modules.get(BaseEsp.class).groups();
        out(site, "BaseESP_groups", gs.size());
        for (var g : gs) out(site, "BaseESP_group", g.containers() + "c " + g.hoppers() + "h "
            + g.machines() + "m score " + g.score() + " " + g.state() + " at " + g.box().method_1005());
        var d = Modules.get(DebrisFinder.class);
        out(site, "Debris_areas", d.areaCount());
        out(site, "Debris_blocks", d.blockCount());
        if (site.equals("nether")) out(site, "Debris_sections", d.knownSections());
        leaks(site);
        out(site, "fake_ores_detected", FakeOres.detected());
        out(site, "fake_max_families", FakeOres.maxFamilies);
        out(site, "fake_max_debris", FakeOres.maxDebris);
        int[] b = bes(x, z, 64);
        out(site, "client_block_entities", "chests " + b[0] + " other " + b[1] + " ghost(no matching block) " + b[2]);
        int players = 0;
        for (var p : mc.field_1687.method_18456()) if (p != mc.field_1724) players++;
        out(site, "client_players_tracked", players);
        out(site, "BaseFinder_live_chunks", bf.liveCount());
        out(site, "BaseFinder_scan_us", bf.scanMicros());
        out(site, "BaseFinder_live_list", bf.liveList());
        if (site.equals("base") || site.equals("near")) {
            out(site, "truth_chests_enclosed", seen(class_2246.field_10034, 200, -45, 200, 212, -45, 200) + "/13");
            out(site, "truth_chests_room", seen(class_2246.field_10034, 211, -38, 211, 220, -38, 211) + "/10");
            out(site, "truth_hoppers_enclosed", seen(class_2246.field_10312, 200, -45, 204, 205, -45, 204) + "/6");
            out(site, "truth_obsidian_enclosed", seen(class_2246.field_10540, 200, -44, 206, 204, -44, 206) + "/5");
            int dia = 0;
            for (int[] b2 : new int[][] {{200,-30,200},{202,-30,202},{204,-30,204},{206,-30,206},{208,-30,208}}) {
                var st = mc.field_1687.method_8320(new class_2338(b2[0], b2[1], b2[2]));
                if (st.method_27852(class_2246.field_10442) || st.method_27852(class_2246.field_29029)) dia++;
            }
            out(site, "truth_diamond_buried", dia + "/5");
            out(site, "what_is_at_chest_200_-45_200", mc.field_1687.method_8320(new class_2338(200, -45, 200)).method_26204());
        }
    }

    private static void leaks(String site) {
        var ps = Modules.get(PaletteScan.class);
        out(site, "Palette_count", ps.count());
        out(site, "Palette_12_-2_12", ps.known().contains("12 -2 12"));
        var lf = Modules.get(LightScan.class).finds();
        out(site, "Light_finds", lf.size());
        out(site, "Light_sample", lf.stream().limit(6)
            .map(f -> f.peak().method_23854() + " L" + f.level() + " n" + f.cells()).toList());
        out(site, "Storage_hidden", Modules.get(StorageEsp.class).hiddenCount());
        var hp = Modules.get(HiddenPlayers.class);
        out(site, "Hidden_signals", kinds().stream().filter(k -> !k.startsWith("sky")).toList());
        out(site, "Palette_sections", ps.known());
        out(site, "Real_sections", realSections());
        var sky = Modules.get(SkyFingerprint.class);
        out(site, "Sky_fingerprint", sky.hits().stream().map(h ->
            (h.base() ? "base " : "suspect ") + h.cx() + "," + h.cz()).toList());
        out(site, "Ring_hits", Modules.get(SimulationRing.class).hits().stream()
            .map(h -> h.cx() + "," + h.cz() + " " + (int) h.score()).toList());
        out(site, "Owed_flagged", Modules.get(OwedGrowth.class).flagged().size());
        out(site, "Vanish_rows", Modules.get(VanishWatch.class).rows());
        out(site, "Vanish_events", Modules.get(VanishWatch.class).events());
    }

    private static List<String> kinds() {
        return Modules.get(HiddenPlayers.class).signals().stream()
            .map(g -> g.kind() + "x" + g.count() + " " + g.text() + " @"
                + (int) g.pos().field_1352 + "," + (int) g.pos().field_1351 + "," + (int) g.pos().field_1350)
            .sorted().toList();
    }

    private static void leakEvents() {
        after(5, () -> { Modules.get(HiddenPlayers.class).setEnabled(false);
                         Modules.get(HiddenPlayers.class).setEnabled(true); });

        // clear a pocket around the player
        after(5, () -> cmd("execute at @s run fill ~-3 ~-2 ~-3 ~3 ~3 ~3 air"));

        // 1. summon a tagged pig next to the player and have the bot damage it
        after(5, () -> cmd("execute at @s run summon pig ~ ~ ~2 {NoAI:1b,Tags:[\"vt\"]}"));
        after(20, () -> { out("near", "pigs", mc.field_1687.method_18467(class_1429.class, mc.field_1724.method_5829().method_1014(6)).size());
                          cmd("damage @e[tag=vt,limit=1] 1 mob_attack by VBot"); });

        // 2. item drop and sound at the bot
        after(10, () -> cmd("execute at VBot run summon item ~ ~ ~ {Item:{id:\"stone\",count:1},PickupDelay:0s}"));
        after(10, () -> cmd("execute at VBot run playsound minecraft:block.chest.open block @a ~ ~ ~ 4 1"));
        after(30, () -> out("near", "signals_at_bot", kinds()));

        // 3. sound and particle away from the bot, then make the bot invisible
        after(5, () -> cmd("playsound minecraft:block.chest.open block @s 240 -15 240 4 1"));
        after(10, () -> cmd("particle minecraft:sweep_attack 240 -15 260 0 0 0 0 1 force @s"));
        after(10, () -> cmd("effect give VBot invisibility 20 0 true"));
        after(40, () -> out("near", "signals_all", kinds()));

        // 4. gamemode flip and team change for the vanish watcher
        after(5, () -> cmd("gamemode survival VBot"));
        after(10, () -> cmd("gamemode creative VBot"));
        after(10, () -> cmd("team add vt"));
        after(5, () -> cmd("team join vt VBot"));
        after(30, () -> out("near", "vanish_events", Modules.get(VanishWatch.class).events()));

        // 5. far signals: a stone platform with water, checked without and with the bot on it
        after(5, () -> cmd("fill 318 150 206 338 156 226 air"));
        after(60, () -> cmd("fill 325 150 213 331 150 219 stone"));
        after(40, () -> { Modules.get(HiddenPlayers.class).setEnabled(false);
                          Modules.get(HiddenPlayers.class).setEnabled(true); });
        after(10, () -> cmd("setblock 328 151 216 water"));
        after(100, () -> out("near", "far_with_nobody_there", kinds().stream().filter(k -> k.startsWith("far")).toList()));
        after(5, () -> cmd("tp VBot 328 155 216"));
        after(160, () -> out("near", "far_with_bot_there", kinds().stream().filter(k -> k.startsWith("far")).toList()));

        // friends: compare the live list and the ESP color before and after friending the bot
        after(5, () -> cmd("tp VBot 215 -37 216"));
        after(60, () -> out("near", "friend_before",
            Modules.get(BaseFinder.class).liveList() + " rows " + Modules.get(VanishWatch.class).rows()));
        after(5, () -> { dev.vantage.core.Friends.toggle("VBot");
                          Modules.get(BaseFinder.class).clearLive(); });
        after(60, () -> {
            out("near", "friend_after", Modules.get(BaseFinder.class).liveList()
                + " rows " + Modules.get(VanishWatch.class).rows());
            var bot = mc.field_1687.method_18456().stream().filter(p -> p != mc.field_1724).findFirst();
            out("near", "friend_esp_green", bot.map(p ->
                Modules.get(EntityEsp.class).colorFor(p) == 0xFFB1D069).orElse(null));
            dev.vantage.core.Friends.toggle("VBot"); // unfriend the bot again
        });

        // move underground and clear a pocket around the player
        after(5, () -> cmd("execute in minecraft:overworld run tp @s 206 -26 190 0 35"));
        after(60, () -> cmd("execute at @s run fill ~-2 ~-1 ~-2 ~2 ~3 ~2 air"));

        // keep only the light, palette and storage scans for the proof shot
        after(40, () -> {
            for (var c : TESTED) if (c != LightScan.class && c != PaletteScan.class && c != StorageEsp.class) Modules.get(c).setEnabled(false);
            Modules.get(DonutRegions.class).setEnabled(false);
            Modules.get(Fullbright.class).setEnabled(true);
            Modules.get(PaletteScan.class).range.set(48.0);
            mc.field_1705.method_1743().method_1808(false);
        });
        // a chest sound near the player and an item drop at the bot
        after(60, () -> cmd("playsound minecraft:block.chest.open block @s 212 -26 202 4 1"));
        after(20, () -> cmd("execute at VBot run summon item ~ ~ ~ {Item:{id:\"stone\",count:1},PickupDelay:0s}"));

        after(140, () -> { mc.field_1705.method_1743().method_1808(false);
                           out("near", "proof_storage_hidden", Modules.get(StorageEsp.class).hiddenCount());
                           shot("proof"); });
        after(20, () -> Modules.get(Fullbright.class).setEnabled(false));
    }

    private static Set<String> realSections() {
        var want = Modules.get(PaletteScan.class).blocks.blocks();
        java.util.Set<String> out = new java.util.TreeSet<>();
        int r = mc.field_1690.method_38521() + 1;
        var pc = mc.field_1724.method_31476();
        for (int x = pc.field_9181 - r; x <= pc.field_9181 + r; x++)
            for (int z = pc.field_9180 - r; z <= pc.field_9180 + r; z++)
                if (mc.field_1687.method_2935().method_2857(x, z, class_2806.field_12803, false) instanceof class_2818 c) {
                    var secs = c.method_12006();
                    for (int i = 0; i < secs.length; i++) {
                        int[] n = new int[1];
                        secs[i].method_12265().method_21732((state, count) -> {
                            if (want.contains(state.method_26204())) n[0] += count;
                        });
                        if (n[0] > 0) out.add(x + " " + mc.field_1687.method_31604(i) + " " + z);
                    }
                }
        return out;
    }

    private static int seen(net.minecraft.class_2248 b, int x0, int y0, int z0, int x1, int y1, int z1) {
        int n = 0;
        for (var p : class_2338.method_10094(x0, y0, z0, x1, y1, z1))
            if (mc.field_1687.method_8320(p).method_27852(b)) n++;
        return n;
    }

    private static void shot(String n) {
        class_318.method_22690(new File(System.getProperty("vantage.shotdir", ".")),
            MODE + "-" + n + ".png", mc.method_1522(), 1, m -> {});
    }

    private static void site(String name, String tp, int x, int z) {
        after(5, () -> { all(false); cmd(tp); });
        after(120, () -> all(true));
        until(() -> Modules.get(BaseFinder.class).pending() == 0);
        after(200, () -> { log(name, x, z); shot(name); });
    }

    private static void script() {
        after(40, () -> {
            for (var m : Modules.all()) if (m.category != dev.vantage.core.Category.CLIENT) m.setEnabled(false);
            Modules.get(HudModule.class).setEnabled(false);
            Modules.get(DonutRegions.class).setEnabled(true);
            Modules.get(Search.class).blocks.set(List.of("diamond_ore", "deepslate_diamond_ore"));
            Modules.get(BlockEsp.class).blocks.set(List.of("chest", "obsidian"));
            Modules.get(DebrisFinder.class).range.set(0.0);
            Modules.get(DebrisFinder.class).max.set(3000.0);
            Modules.get(HiddenPlayers.class).setEnabled(true);
            Modules.get(SkyFingerprint.class).setEnabled(true);
            Modules.get(SimulationRing.class).setEnabled(true);
            Modules.get(OwedGrowth.class).setEnabled(true);
            Modules.get(VanishWatch.class).setEnabled(true);
            cmd("gamemode creative");
            mc.field_1724.method_31549().field_7479 = true;
            mc.field_1724.method_7355();
            info("connected");
        });
        // modes ending in n visit the nether first
        if (MODE.endsWith("n")) site("nether", "execute in minecraft:the_nether run tp @s 40 118 40 0 60", 40, 40);
        site("base", "execute in minecraft:overworld run tp @s 215 120 170 0 60", 215, 215);
        // a deepslate column dug out block by block, live list logged before and after
        after(5, () -> { cmd("fill 226 -38 226 226 -36 226 deepslate");
                         out("base", "live_before_digging", Modules.get(BaseFinder.class).liveList()); });
        after(20, () -> cmd("setblock 226 -38 226 air"));
        after(10, () -> cmd("setblock 226 -37 226 air"));
        after(10, () -> cmd("setblock 226 -36 226 air"));
        after(40, () -> out("base", "live_after_digging", Modules.get(BaseFinder.class).liveList()));
        // screenshot the base with x-ray on
        after(5, () -> Modules.get(Xray.class).setEnabled(true));
        after(100, () -> { shot("xray"); Modules.get(Xray.class).setEnabled(false); });

        site("near", "execute in minecraft:overworld run tp @s 215 -15 216 0 60", 215, 216);
        after(5, () -> cmd("tp VBot 2000 100 2000"));
        after(80, () -> cmd("tp VBot 215 -37 216"));
        after(80, () -> out("near", "players_after_return", mc.field_1687.method_18456().size() - 1));
        leakEvents();
        site("control", "execute in minecraft:overworld run tp @s 900 120 900 0 60", 900, 900);
        site("nether", "execute in minecraft:the_nether run tp @s 40 118 40 0 60", 40, 40);
        after(2, () -> { info("done"); mc.method_1592(); });
    }

    // Logs the nearby suspect chunks and what each scanner found at one site.
    private static void report(String site) {
        var bf = Modules.get(BaseFinder.class);
        int shown = 0, pinged = 0;
        for (var v : bf.views()) {
            if (v.dist() > 200) continue;
            shown++;
            if (v.points() >= bf.threshold.i()) pinged++;
            var why = new StringBuilder();
            for (var r : v.reasons()) why.append('+').append(r.points()).append(' ')
                .append(r.text()).append(' ').append(r.count()).append("; ");
            out(site, "chunk", v.label() + " " + v.pct() + "% " + v.points() + "pts "
                + v.dist() + "m " + v.yRange() + " | " + why + " | " + v.foot());
        }
        out(site, "total", "sus " + shown + " ping " + pinged + " live " + bf.liveCount());
        for (var g : Modules.get(BaseEsp.class).groups())
            out(site, "esp", g.state() + " " + g.score() + " " + g.redstone() + "r "
                + g.containers() + "c " + g.hoppers() + "h " + g.machines() + "m " + g.evidence());
        for (String l : Modules.get(BaseFinder2.class).lines()) out(site, "bf2", l);
        out(site, "fake_ores", FakeOres.detected());
        var dl = Modules.get(DeepLeaks.class);
        for (var f : dl.finds())
            out(site, "deep", f.kind() + " " + f.pos().method_23854() + " " + f.text() + " x" + f.count());
        out(site, "deep_front", dl.frontChunks() + "c " + dl.frontSections()
            + "s from " + dl.reveals().size() + " reveals");
        for (var f : Modules.get(LightScan.class).finds())
            out(site, "light", f.peak().method_23854() + " level " + f.level()
                + " cells " + f.cells() + (f.lining() ? " amethyst" : ""));
        for (long c : dev.vantage.core.HiddenStorage.chunks())
            for (var h : dev.vantage.core.HiddenStorage.in((int) c, (int) (c >> 32)))
                if (h.heard()) out(site, "heard", h.pos().method_23854() + " " + h.type());
    }

    private static void visit(String name, double x, double y, double z) {
        visit("minecraft:overworld", name, x, y, z);
    }

    private static void visit(String dim, String name, double x, double y, double z) {
        after(5, () -> cmd("execute in " + dim + " run tp @s " + x + " " + y + " " + z + " 0 70"));
        after(160, () -> {});
        until(() -> Modules.get(BaseFinder.class).pending() == 0);
        after(80, () -> { report(name); shot(name); });
    }

    // Freecam screenshots at a few overworld spots, first the normal view
    // and then the see-through base view.
    private static void freecamScript() {
        after(60, () -> {
            for (var m : Modules.all()) if (m.category != dev.vantage.core.Category.CLIENT) m.setEnabled(false);
            Modules.get(BaseEsp.class).setEnabled(true);
            cmd("gamemode creative");
            mc.field_1724.method_31549().field_7479 = true;
            mc.field_1724.method_7355();
        });
        double[][] spots = {
            // x, y, z, yaw, pitch
            {3800, -39, -24, 0, 5},
            {-244, 20, 256, 40, 15},
            {-244, -20, 256, 200, 10},
        };
        for (int i = 0; i < spots.length; i++) {
            var s = spots[i];
            String n = "spot" + i;
            after(5, () -> cmd("execute in minecraft:overworld run tp @s " + s[0] + " 150 " + s[2]));
            after(200, () -> Modules.get(dev.vantage.module.render.Freecam.class).setEnabled(true));
            after(5, () -> Modules.get(dev.vantage.module.render.Freecam.class)
                .place(s[0], s[1], s[2], (float) s[3], (float) s[4]));
            after(160, () -> shot("freecam_" + n));
            after(5, () -> Modules.get(dev.vantage.module.render.Freecam.class).baseView.set(true));
            after(160, () -> shot("seethrough_" + n));
            after(5, () -> { Modules.get(dev.vantage.module.render.Freecam.class).baseView.set(false);
                             Modules.get(dev.vantage.module.render.Freecam.class).setEnabled(false); });
        }
        after(2, () -> { info("done"); mc.method_1592(); });
    }

    // Visits a list of test sites and logs a report and a screenshot at each.
    private static void donutScript() {
        after(60, () -> {
            for (var m : Modules.all()) if (m.category != dev.vantage.core.Category.CLIENT) m.setEnabled(false);
            for (var c : List.of(BaseFinder.class, BaseFinder2.class, BaseEsp.class, DonutRegions.class))
                Modules.get(c).setEnabled(true);
            for (var c : List.of(DeepLeaks.class, LightScan.class, StashFinder.class))
                Modules.get(c).setEnabled(true);
            cmd("gamemode creative");
            mc.field_1724.method_31549().field_7479 = true;
            mc.field_1724.method_7355();
            // fixtures at the deep base: torches, a dispenser, a redstone clock and mobs
            for (String c : List.of(
                "setblock 3800 -41 2 torch",
                "setblock 3796 -41 -3 torch",
                "setblock 3803 -41 4 dispenser[facing=up]",
                "setblock 3803 -41 6 repeating_command_block{auto:1b,Command:\"execute if block 3803 -41 5 air run setblock 3803 -41 5 redstone_block\"}",
                "setblock 3803 -41 7 repeating_command_block{auto:1b,Command:\"execute if block 3803 -41 5 redstone_block run setblock 3803 -41 5 air\"}",
                "kill @e[type=villager,x=3800,y=-41,z=0,distance=..10]",
                "kill @e[type=cow,x=3800,y=-41,z=0,distance=..10]",
                "summon villager 3798 -41 -1 {NoAI:1b}",
                "summon cow 3800 -41 -2 {NoAI:1b}"))
                cmd(c);
        });
        visit("nature_spawn", 0, 140, 0);
        visit("nature_dripstone", -244, 140, 256);
        visit("nature_ocean", -820, 140, 448);
        visit("nature_lush", 492, 140, 448);
        visit("nature_far1", 1000, 140, -1000);
        visit("nature_far2", -1000, 140, -1000);
        visit("fight_pile", 3000, 140, 0);
        visit("sign_field", 3400, 140, 0);
        visit("lava_obsidian", 5400, 140, 0);
        visit("deep_base", 3800, 140, 0);
        visit("deep_base_above", 3850, -10, 0);
        visit("deep_base_slab_out", 3950, -40, 0);
        visit("deep_base_fill_far", 3850, -40, 0);
        visit("deep_base_fill_near", 3818, -40, 0);
        after(2, () -> {
            for (var q : new int[][] {{3803, -41, 4}, {3803, -41, 5}, {3803, -41, 6}})
                out("deep_base_fill_near", "block_" + q[0] + "_" + q[1] + "_" + q[2],
                    mc.field_1687.method_8320(new class_2338(q[0], q[1], q[2])));
        });
        visit("kelp_farm", 4200, 140, 0);
        visit("vault", 4600, 140, 0);
        visit("griefed", 5000, 140, 0);
        visit("stash", 5800, 140, 0);
        visit("dig_before", 6060, 140, 0);
        after(5, () -> cmd("say vdig"));
        after(700, () -> { report("dig_unseen"); shot("dig_unseen"); });
        visit("dig_close", 6205, -5, 0);
        visit("freecam_before", 3800, -60, -30);
        after(5, () -> Modules.get(dev.vantage.module.render.Freecam.class).setEnabled(true));
        after(60, () -> shot("freecam_rock"));
        after(5, () -> Modules.get(dev.vantage.module.render.Freecam.class).setEnabled(false));
        // nether fixtures: a netherrack box with chests, a crafter, a redstone clock and a villager
        after(2, () -> {
            for (String c : List.of(
                "execute in minecraft:the_nether run fill 96 36 96 110 44 110 netherrack",
                "execute in minecraft:the_nether run fill 98 38 98 108 42 108 air",
                "execute in minecraft:the_nether run fill 98 38 98 108 38 98 chest",
                "execute in minecraft:the_nether run setblock 103 38 103 crafter",
                "execute in minecraft:the_nether run setblock 103 38 105 repeating_command_block{auto:1b,Command:\"execute if block 103 38 104 air run setblock 103 38 104 redstone_block\"}",
                "execute in minecraft:the_nether run setblock 103 38 106 repeating_command_block{auto:1b,Command:\"execute if block 103 38 104 redstone_block run setblock 103 38 104 air\"}",
                "execute in minecraft:the_nether run kill @e[type=villager,x=103,y=38,z=103,distance=..10]",
                "execute in minecraft:the_nether run summon villager 100 38 100 {NoAI:1b}"))
                cmd(c);
        });
        visit("minecraft:the_nether", "nether_nature", 40, 60, 40);
        visit("minecraft:the_nether", "nether_base_above", 150, 80, 100);
        visit("minecraft:the_nether", "nether_base_slab", 150, 40, 100);
        visit("region_38", 138551, 140, -141948);
        visit("region_offmap", 449215, 140, 220225);
        after(2, () -> { info("done"); mc.method_1592(); });
    }

    private static void info(String s) { Vantage.LOG.info("ANTI {} info {}", MODE, s); }

    private static void tick(class_310 client) {
        mc = client;
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (wait > 0) { wait--; return; }
        if (gate != null) { if (!gate.getAsBoolean()) return; gate = null; }
        if (index >= STEPS.size()) return;
        var s = STEPS.get(index++);
        try { s.run().run(); } catch (Throwable t) { Vantage.LOG.error("ANTI {} step {} threw", MODE, index, t); }
        wait = index < STEPS.size() ? STEPS.get(index).delay() : 0;
    }

    private record Step(int delay, Runnable run) {}
}
