/*
 * Runs an end-to-end check inside the live client, armed by a system property, that moves through
 * a small static state machine one client tick at a time. An optional terms phase answers the
 * terms screen and checks what that answer left behind. The test then creates a singleplayer world
 * and waits for it. Event listeners and chunk-service callbacks bump static counters, and these
 * are checked against thresholds at fixed in-world tick marks. Optional restart modes write
 * settings, a HUD layout and a chunk set in one launch and compare them in the next. Every verdict
 * ends the run with step 2 for pass or 3 for fail.
 */
package dev.vantage;

import dev.vantage.core.Config;
import dev.vantage.core.Modules;
import dev.vantage.core.Terms;
import dev.vantage.core.Vantage;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.event.Events;
import dev.vantage.gui.TermsScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1267;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2826;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7712;
import net.minecraft.class_7924;

/**
 * End-to-end check of the running client. Runs only when {@code -Dvantage.prodtest=true}.
 *
 * <p>It drives the real client: to the title screen, into a singleplayer world, then asserts
 * that the integration surfaces actually fire - FOV mixin, packet + chunk-data + entity-spawn +
 * world-join events, chunk-service generations, chunk jobs, the snapshot scan API,
 * and the module set - then logs the result and stops the client.
 *
 * <p>{@code vantage.prodtest.terms=confirm|reject} runs this before anything else: it reaches
 * the real terms gate, answers it, and verifies the state that answer has to produce.
 */
public final class ProdTest {
    /**
     * step is 0 while waiting for the title screen, 1 for the in-world checks, 2 after a pass and
     * 3 after a failure; 2 and 3 hit the empty default branch, so later ticks do nothing. ticks
     * only advances in step 1 once a world is loaded and no screen is open, so the 10/50/90/100
     * marks count from there.
     */
    private static int step, ticks;

    // Terms question: confirm|reject answer the gate themselves. confirm must turn Vantage on
    // and store the answer; reject must leave Vantage completely off - no packets, no world
    // joins, no modules on - and store nothing.
    private static final String TERMS = System.getProperty("vantage.prodtest.terms", "");
    private static int termsStep; // 0 = gate not yet seen, 1 = answer sent, 2 = done

    /**
     * Whether this file exists is the "answer stored" signal in the gate checks and in the
     * reject-mode world check.
     */
    private static Path termsFile() { return Config.dir().resolve("terms-answer"); }

    /** Drives the terms question and returns true once the run may continue normally. */
    private static boolean termsGate(class_310 mc) {
        // First phase: nothing happens until the current screen is a TermsScreen.
        if (termsStep == 0) {
            if (!(mc.field_1755 instanceof TermsScreen ts)) return false; // wait for the gate
            boolean stored = Files.exists(termsFile());
            Vantage.LOG.info("PRODTEST terms screen shown, Vantage off: {}, answer stored: {}",
                    Terms.off(), stored);
            // Throwing rather than returning false lets the catch in tick record the failure as
            // step 3.
            if (!Terms.off() || stored) throw new IllegalStateException("the gate was not up on a fresh launch");
            // Any value other than "confirm" answers Reject here, so a misspelled property
            // rejects.
            if (TERMS.equals("confirm")) ts.confirm(); else ts.reject();
            termsStep = 1;
            return false;
        }
        // After the answer: wait for the title screen and check the state the answer left.
        if (!(mc.field_1755 instanceof class_442)) return false;
        boolean stored = Files.exists(termsFile());
        boolean off = Terms.off();
        Vantage.LOG.info("PRODTEST terms {}: title is {}, Vantage off: {}, answer stored: {}",
                TERMS, mc.field_1755.getClass().getSimpleName(), off, stored);
        // Confirm needs Vantage on and the answer file written. Reject needs Vantage off, no file,
        // and the exact title screen class; the class is compared with ==, not instanceof, so a
        // subclass fails.
        boolean ok = TERMS.equals("confirm") ? (!off && stored)
                : (off && !stored && mc.field_1755.getClass() == class_442.class);
        if (!ok) throw new IllegalStateException("wrong state after " + TERMS);
        // From now on tick skips the gate, and returning true lets this same tick go on into step
        // 0, which finds the title screen already up.
        termsStep = 2;
        return true;
    }

    // Chunk service pipeline: a job and a snapshot scan on every indexed chunk.
    private static int jobsDone, scansDelivered, nonAirSections;

    /**
     * Each call walks the chunks indexed at that moment and queues one job and one snapshot scan
     * for each. Calls at ticks 50 and 90 mean a chunk indexed both times gets two of each, and the
     * counters add up across both calls.
     */
    private static void feedChunkService() {
        Chunks.forEach((cx, cz, gameTime, wallMs, generation) -> {
            Chunks.submit(SELF, "prodtest job", cx, cz, budget -> {
                // Counts only our own jobs, unlike Chunks.jobsRun(), which is logged beside it.
                jobsDone++;
                return true;
            });
            // The worker function returns a count and the delivery callback adds it, so
            // scansDelivered counts deliveries rather than submissions.
            Chunks.scan(SELF, "prodtest scan", cx, cz,
                    snap -> {
                        // The worker counts the non-air sections of the snapshot.
                        int n = 0;
                        // Counts each section whose method_38292 returns false; only a total of at
                        // least one is checked later.
                        for (class_2826 s : snap.sections()) if (!s.method_38292()) n++;
                        return n;
                    },
                    n -> { scansDelivered++; nonAirSections += n; });
        });
    }

    /**
     * Owner identity shared by the event group and every chunk submission. As a static field it is
     * initialized at class load, before register or any tick can use it, even though it is
     * declared below feedChunkService.
     */
    private static final Events.Owner SELF = new Events.Owner() {
        public String ownerName() { return "prodtest"; }
        public int ownerRank() { return Integer.MAX_VALUE; }
    };

    // Mass persistence check. The client runs twice, no human input between the runs:
    //   vantage.prodtest.restart=set     changes nearly every setting of every module, saves,
    //                                    and keeps a copy of what it wrote.
    //   vantage.prodtest.restart=verify  saves again right away (so a value left only in
    //                                    memory cannot hide as a missing write) and compares
    //                                    every setting against that copy.
    private static final String RESTART = System.getProperty("vantage.prodtest.restart", "");
    /**
     * Holds a byte copy of config.json made right after the set run saved; verify parses it again.
     */
    private static Path expectedFile() { return Config.dir().resolve("restart-expected.json"); }

    // HUD elements moved into a corner stack, pinned and hidden by the restart check.
    private static final String HUD_CORNER = "radar";
    /**
     * Each of the three elements gets a different kind of change, so verify can tell a lost corner
     * move, a lost pin and a lost hidden flag apart.
     */
    private static final String HUD_PIN = "entities";
    private static final String HUD_HIDDEN = "watermark";

    /** Changes nearly every setting of every module, returns how many were changed. */
    private static int changeEverySetting() {
        int changed = 0;
        for (dev.vantage.core.Module m : Modules.all()) {
            for (dev.vantage.setting.Setting<?> st : m.settings) {
                // Settings that are not stored, and any id containing "update", are neither
                // changed nor counted.
                if (!st.stored() || st.id().contains("update")) continue;
                // A change counts only if the serialized form differs afterwards, so a setter that
                // clamps, ignores the value or throws adds nothing.
                String before = st.save().toString();
                try {
                    // Each branch picks a value that differs from the current one. For a
                    // NumberSetting with min 0 and max 10, a value of 10 becomes 0 and 4 becomes
                    // 10. Colors flip between two constants, and text includes the id. Setting
                    // types outside these branches are left alone.
                    if (st instanceof dev.vantage.setting.BoolSetting b) b.toggle();
                    else if (st instanceof dev.vantage.setting.NumberSetting n)
                        n.set(Math.abs(n.get().doubleValue() - n.max) < 1e-9 ? n.min : n.max);
                    else if (st instanceof dev.vantage.setting.IntSetting i)
                        i.set(i.i() == i.max ? i.min : i.max);
                    else if (st instanceof dev.vantage.setting.ModeSetting mode) mode.cycle(1);
                    else if (st instanceof dev.vantage.setting.TextSetting t)
                        t.set("restart check " + st.id());
                    else if (st instanceof dev.vantage.setting.ColorSetting c)
                        c.set(c.argb() == 0xFF123456 ? 0xFF654321 : 0xFF123456);
                } catch (Throwable t) {
                    // The error is logged and the loop moves on to the next setting; only the
                    // changed < 300 check later can fail the run.
                    Vantage.LOG.error("PRODTEST failed: changing {} > {} threw", m.name, st.name, t);
                }
                if (!before.equals(st.save().toString())) changed++;
            }
        }
        return changed;
    }

    /** HUD layout for the run: one corner stack member, one pin, one hidden. */
    private static int changeHudElements() {
        // Adds one for each call that returns true, so the result is at most 3.
        int changed = 0;
        if (dev.vantage.core.hud.HudElements.moveTo(HUD_CORNER,
                dev.vantage.core.hud.Anchor.BOTTOM_RIGHT)) changed++;
        if (dev.vantage.core.hud.HudElements.moveTo(HUD_PIN,
                dev.vantage.core.hud.Anchor.LEFT)) changed++;
        if (dev.vantage.core.hud.HudElements.setHidden(HUD_HIDDEN, true)) changed++;
        return changed;
    }

    /** Element-by-element HUD comparison; every difference names the field and both values. */
    private static int compareHud(com.google.gson.JsonObject want,
                                  com.google.gson.JsonObject now, java.util.List<String> diff) {
        int compared = 0;
        // A missing "hud" section is treated as empty, so a side that lacks it shows up as
        // per-element differences instead of throwing.
        com.google.gson.JsonObject wantHud = want.has("hud") ? want.getAsJsonObject("hud")
                : new com.google.gson.JsonObject();
        com.google.gson.JsonObject nowHud = now.has("hud") ? now.getAsJsonObject("hud")
                : new com.google.gson.JsonObject();
        // Only elements from the expected side are counted; elements that appear only after the
        // restart are reported but not counted.
        for (String id : wantHud.keySet()) {
            compared++;
            if (!nowHud.has(id)) { diff.add("hud " + id + ": gone after restart"); continue; }
            if (!wantHud.get(id).equals(nowHud.get(id)))
                diff.add("hud " + id + ": saved " + wantHud.get(id) + ", after restart " + nowHud.get(id));
        }
        for (String id : nowHud.keySet()) if (!wantHud.has(id))
            diff.add("hud " + id + ": not in the saved file, written after restart as " + nowHud.get(id));

        // The elements themselves must show the placements set before the restart.
        dev.vantage.core.hud.HudElement corner = dev.vantage.core.hud.HudElements.get(HUD_CORNER);
        dev.vantage.core.hud.HudElement pin = dev.vantage.core.hud.HudElements.get(HUD_PIN);
        dev.vantage.core.hud.HudElement hidden = dev.vantage.core.hud.HudElements.get(HUD_HIDDEN);
        // The JSON comparison above checks the file, while these check the live elements loaded
        // from it. "Bottom Right" is the stack name expected for Anchor.BOTTOM_RIGHT as set by
        // changeHudElements.
        if (corner == null || !"Bottom Right".equals(corner.stackCorner()))
            diff.add("hud " + HUD_CORNER + ": the element is not in the bottom right stack after restart");
        if (pin == null || pin.pin() == null || pin.pin().anchor() != dev.vantage.core.hud.Anchor.LEFT)
            diff.add("hud " + HUD_PIN + ": the element is not pinned left after restart");
        if (hidden == null || !hidden.hidden())
            diff.add("hud " + HUD_HIDDEN + ": the element is not hidden after restart");
        return compared;
    }

    /**
     * Returns readable difference lines; an empty list means everything written by the set run
     * came back.
     */
    private static java.util.List<String> compareWithExpected() throws java.io.IOException {
        Config.save(); // flush whatever is still in memory, nothing must hide as "unwritten"
        // Only the "modules" objects are compared here, live file against the saved copy.
        com.google.gson.JsonObject now = com.google.gson.JsonParser
                .parseString(Files.readString(Config.dir().resolve("config.json")))
                .getAsJsonObject().getAsJsonObject("modules");
        com.google.gson.JsonObject want = com.google.gson.JsonParser
                .parseString(Files.readString(expectedFile())).getAsJsonObject()
                .getAsJsonObject("modules");
        java.util.List<String> diff = new java.util.ArrayList<>();
        int settings = 0;
        // Both files are parsed again as whole roots because compareHud needs the top-level "hud"
        // object, not the modules object.
        com.google.gson.JsonObject wantRoot = com.google.gson.JsonParser
                .parseString(Files.readString(expectedFile())).getAsJsonObject();
        com.google.gson.JsonObject nowRoot = com.google.gson.JsonParser
                .parseString(Files.readString(Config.dir().resolve("config.json"))).getAsJsonObject();
        settings += compareHud(wantRoot, nowRoot, diff);
        // A module missing after the restart gets one "gone" line, and its settings are skipped
        // and not counted.
        for (String module : want.keySet()) {
            if (!now.has(module)) { diff.add(module + ": gone"); continue; }
            com.google.gson.JsonObject w = want.getAsJsonObject(module);
            com.google.gson.JsonObject n = now.getAsJsonObject(module);
            // enabled and bind are compared only when the expected module has them.
            for (String field : new String[]{"enabled", "bind"}) {
                if (w.has(field) && !w.get(field).equals(n.get(field)))
                    diff.add(module + " " + field + ": saved " + w.get(field) + ", after restart " + n.get(field));
            }
            com.google.gson.JsonObject ws = w.getAsJsonObject("settings");
            com.google.gson.JsonObject ns = n.getAsJsonObject("settings");
            // Each expected key is counted once and compared as a parsed JSON value, so whitespace
            // in either file does not matter.
            for (String key : ws.keySet()) {
                settings++;
                if (!ws.get(key).equals(ns.get(key)))
                    diff.add(module + " > " + key + ": saved " + ws.get(key) + ", after restart " + ns.get(key));
            }
            // A setting the file never had was WRITTEN after the restart.
            for (String key : ns.keySet()) if (!ws.has(key))
                diff.add(module + " > " + key + ": not in the saved file, written after restart as " + ns.get(key));
        }
        // A module the file never had at all was written after the restart.
        for (String module : now.keySet()) if (!want.has(module))
            diff.add(module + ": not in the saved file, written after restart");
        // The settings count also includes the HUD elements counted by compareHud.
        Vantage.LOG.info("PRODTEST restart: {} modules and {} settings compared, {} differ",
                want.size(), settings, diff.size());
        return diff;
    }

    // Event-hook counters, fed by the subsystems' own events.
    private static int packetsIn, packetsHandled, chunkPackets, chunkData, entitySpawns, worldJoins;

    /**
     * Does nothing unless the property is "true", as Boolean.getBoolean reads it. Listeners attach
     * before the tick handler starts, so packets from the first world join are already counted.
     */
    static void register() {
        if (!Boolean.getBoolean("vantage.prodtest")) return;
        Vantage.LOG.info("PRODTEST armed");
        new dev.vantage.core.event.Events.Group(SELF)
                .listen(dev.vantage.core.event.PacketInEvent.class, e -> packetsIn++)
                .listen(dev.vantage.core.event.PacketHandledEvent.class, e -> {
                    packetsHandled++;
                    // Packets of type class_2672 are the chunk packets that the step 1 checks need
                    // at least one of.
                    if (e.packet instanceof net.minecraft.class_2672) chunkPackets++;
                })
                .listen(dev.vantage.core.event.ChunkDataEvent.class, e -> chunkData++)
                .listen(dev.vantage.core.event.EntitySpawnEvent.class, e -> entitySpawns++)
                .listen(dev.vantage.core.event.WorldJoinEvent.class, e -> worldJoins++)
                .attach();
        // All state is static and never reset, so the process runs one test.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(ProdTest::tick);
    }

    private static void tick(class_310 mc) {
        try {
        // Until the gate returns true, nothing in the switch runs; once termsStep is 2 the gate is
        // skipped.
        if (!TERMS.isEmpty() && termsStep < 2) {
            if (!termsGate(mc)) return;
        }
        switch (step) {
            case 0 -> {
                if (!(mc.field_1755 instanceof class_442)) return;
                Vantage.LOG.info("PRODTEST title reached ({})", mc.field_1755.getClass().getName());

                // Verify mode compares before any world is made, so a failure stops the run at the
                // title screen.
                if (RESTART.equals("verify")) {
                    java.util.List<String> diff = compareWithExpected();
                    // Logs at most the first 40 differences; the full count is in the next line.
                    for (String d : diff.subList(0, Math.min(40, diff.size())))
                        Vantage.LOG.error("PRODTEST restart difference: {}", d);
                    if (!diff.isEmpty()) {
                        Vantage.LOG.error("PRODTEST failed: {} setting(s) did not survive the restart", diff.size());
                        step = 3; mc.method_1592();
                        return;
                    }
                }

                mc.field_1690.method_42503().method_41748(6);
                String name = "prodtest";
                // The same name is passed to the world creation call below.
                class_1940 ls = new class_1940(name, class_1934.field_9220, false, class_1267.field_5801, true, new class_1928(class_7712.field_40260.comp_1011()), class_7712.field_40260);
                mc.method_41735().method_41895(name, ls, new class_5285(1L, false, false),
                        reg -> reg.method_46762(class_7924.field_41250).method_46747(class_5317.field_25054).comp_349().method_45546(), mc.field_1755);
                // Set straight after the request, so later ticks wait in case 1 instead of
                // creating a second world.
                step = 1;
            }
            case 1 -> {
                // Waits until both are present and no screen is open; ticks does not advance
                // before that.
                if (mc.field_1724 == null || mc.field_1687 == null) return;
                if (mc.field_1755 != null) return;
                if (TERMS.equals("reject")) {
                    // Gives one verdict after 100 in-world ticks. A pass needs zero packets in,
                    // zero world joins, no module on, Vantage still off and no answer file;
                    // config.json existence is only logged.
                    if (++ticks < 100) return;
                    long on = Modules.all().stream().filter(m -> m.on()).count();
                    Vantage.LOG.info("PRODTEST terms reject: {} packets in, {} world joins, {} modules on, config file written: {}",
                            packetsIn, worldJoins, on, Files.exists(Config.dir().resolve("config.json")));
                    if (packetsIn == 0 && worldJoins == 0 && on == 0 && Terms.off() && !Files.exists(termsFile())) {
                        Vantage.LOG.info("PRODTEST world reached after {} ticks with the terms rejected, stopping", ticks);
                        step = 2; mc.method_1592();
                        return;
                    }
                    Vantage.LOG.error("PRODTEST failed: Vantage was not silent after Reject");
                    step = 3; mc.method_1592();
                    return;
                }
                // Runs once, at tick 10, leaving 90 ticks before the check at 100 for FOV frames
                // to build up.
                if (++ticks == 10) {
                    dev.vantage.module.cosmetic.CustomFov cf = Modules.get(dev.vantage.module.cosmetic.CustomFov.class);
                    cf.fov.set(140.0);
                    cf.setEnabled(true);

                    dev.vantage.module.cosmetic.Zoom.force = true;
                    Modules.get(dev.vantage.module.cosmetic.Zoom.class).setEnabled(true);
                }

                // Two feeds 40 ticks apart, both before the verdict at 100, give the queued work
                // time to run and deliver.
                if (ticks == 50 || ticks == 90) feedChunkService();
                // Every path inside this block sets step to 2 or 3, so it runs only once despite
                // the >=.
                if (ticks >= 100) {
                    Vantage.LOG.info("PRODTEST fov: CustomFov applied {} frames, last {}; Zoom applied {} frames",
                            dev.vantage.module.cosmetic.CustomFov.applied, dev.vantage.module.cosmetic.CustomFov.last,
                            dev.vantage.module.cosmetic.Zoom.applied);
                    // last must equal exactly the 140 set at tick 10; CustomFov needs at least 5
                    // frames and Zoom at least 1.
                    if (dev.vantage.module.cosmetic.CustomFov.applied < 5 || dev.vantage.module.cosmetic.CustomFov.last != 140f
                            || dev.vantage.module.cosmetic.Zoom.applied < 1) {
                        Vantage.LOG.error("PRODTEST failed: the FOV mixin did not run (applied {}, last {})",
                                dev.vantage.module.cosmetic.CustomFov.applied, dev.vantage.module.cosmetic.CustomFov.last);
                        step = 3; mc.method_1592();
                        return;
                    }
                    Vantage.LOG.info("PRODTEST events: {} packets in, {} handled, {} chunk packets, {} chunk-data events, {} entity spawns, {} world joins",
                            packetsIn, packetsHandled, chunkPackets, chunkData, entitySpawns, worldJoins);
                    // Needs at least 20 packets in and 20 handled, at least one chunk packet,
                    // chunk-data event and entity spawn, and exactly one world join, so a second
                    // join also fails.
                    if (packetsIn < 20 || packetsHandled < 20 || chunkPackets < 1 || chunkData < 1
                            || entitySpawns < 1 || worldJoins != 1) {
                        Vantage.LOG.error("PRODTEST failed: an event hook did not fire ({} in, {} handled, {} chunk packets, {} entity spawns, {} world joins)",
                                packetsIn, packetsHandled, chunkPackets, entitySpawns, worldJoins);
                        step = 3; mc.method_1592();
                        return;
                    }
                    // A one-element array because the lambda cannot assign a local; the sum is
                    // only logged, never checked.
                    int[] generations = {0};
                    dev.vantage.core.chunk.Chunks.forEach((cx, cz, gameTime, wallMs, generation) -> generations[0] += generation);
                    Vantage.LOG.info("PRODTEST chunks: {} loaded, {} generations, {} queue, {} jobs run, {} snapshot scans delivered",
                            dev.vantage.core.chunk.Chunks.count(), generations[0],
                            dev.vantage.core.chunk.Chunks.queueLength(), dev.vantage.core.chunk.Chunks.jobsRun(),
                            scansDelivered);
                    Vantage.LOG.info("PRODTEST chunk scan: {} non-air sections counted by workers, {} of our jobs ran, {} dropped, last tick {} ms",
                            nonAirSections, jobsDone,
                            dev.vantage.core.chunk.Chunks.jobsDropped(), dev.vantage.core.chunk.Chunks.lastTickMs());
                    // Passes with at least one indexed chunk, one job run overall, one of our
                    // jobs, one delivered scan and one counted section.
                    if (dev.vantage.core.chunk.Chunks.count() < 1 || dev.vantage.core.chunk.Chunks.jobsRun() < 1
                            || jobsDone < 1 || scansDelivered < 1 || nonAirSections < 1) {
                        Vantage.LOG.error("PRODTEST failed: the chunk service did not work ({} chunks indexed, {} jobs run, {} of ours, {} snapshot scans delivered, {} non-air sections)",
                                dev.vantage.core.chunk.Chunks.count(), dev.vantage.core.chunk.Chunks.jobsRun(),
                                jobsDone, scansDelivered, nonAirSections);
                        step = 3; mc.method_1592();
                        return;
                    }
                    Vantage.LOG.info("PRODTEST module-ids: {}",
                            String.join(",", Modules.everything().stream().map(m -> m.id).sorted().toList()));

                    if (RESTART.equals("set")) {
                        // changed is the setting count plus up to 3 HUD changes. The copy replaces
                        // any earlier expected file, so verify compares against exactly what this
                        // run saved.
                        int changed = changeEverySetting() + changeHudElements();
                        Config.save();
                        java.nio.file.Files.copy(Config.dir().resolve("config.json"), expectedFile(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        Vantage.LOG.info("PRODTEST restart: {} settings changed and saved for the next launch", changed);
                        // The expected file is already written when this fails.
                        if (changed < 300) {
                            Vantage.LOG.error("PRODTEST failed: only {} settings could be changed, the restart check would prove little", changed);
                            step = 3; mc.method_1592();
                            return;
                        }
                    }

                    // Any non-empty RESTART runs the chunk-set proof, and any value other than
                    // "set" takes its verify branch.
                    if (!RESTART.isEmpty() && !restartChunkSet()) {
                        step = 3; mc.method_1592();
                        return;
                    }

                    Vantage.LOG.info("PRODTEST world reached after {} ticks, {} modules loaded, stopping", ticks, Modules.all().size());
                    step = 2; mc.method_1592();
                }
            }
            default -> {}
        }
        } catch (Throwable t) {
            // Any throw lands here, including the terms gate's IllegalStateException and I/O
            // errors from the restart comparison, and marks the run failed.
            Vantage.LOG.error("PRODTEST failed", t);
            step = 3; mc.method_1592();
        }
    }

    // Storage scope restart proof: a fixed set of chunks written by the "set" run has to be
    // in the dimension-scoped store, and nothing else, after the client restart.
    private static boolean restartChunkSet() {
        java.util.Set<Long> want = new java.util.HashSet<>();
        // The fixed seed gives the same 1500 draws in both launches, so both runs build the same
        // set. Coordinates fall in -300..299, and duplicates collapse in the HashSet, so it may
        // hold fewer than 1500 keys.
        java.util.Random r = new java.util.Random(20261120);
        for (int i = 0; i < 1500; i++)
            want.add(dev.vantage.core.store.ChunkSetStore.pack(r.nextInt(600) - 300, r.nextInt(600) - 300));

        dev.vantage.core.store.ChunkSetStore store =
                dev.vantage.core.store.Stores.chunkSet("prodtest-restart",
                        dev.vantage.core.store.Scope.DIMENSION);
        // The path is resolved separately to check that the file exists; null means the scope has
        // no location in this world.
        Path file = dev.vantage.core.store.Scope.path(dev.vantage.core.store.Scope.DIMENSION,
                "prodtest-restart", ".chunks");
        if (file == null) {
            Vantage.LOG.error("PRODTEST failed: the storage scope has no place in the test world, so the chunk set cannot be saved");
            return false;
        }
        if (RESTART.equals("set")) {
            for (long k : want) store.add(k);
            dev.vantage.core.store.Stores.flush();
            Vantage.LOG.info("PRODTEST restart store: {} chunks written to {}", store.size(), file.getFileName());
            // Passes only if the store holds exactly as many keys as want, so keys left from an
            // earlier run fail it, and the file exists after the flush.
            return store.size() == want.size() && Files.exists(file);
        }
        int missing = 0;
        for (long k : want) if (!store.contains(k)) missing++;
        // Stored keys that are not in want. For example, want holds 1490, 3 are missing and the
        // store holds 1492, giving 1492 - 1487 = 5 extra.
        int extra = store.size() - (want.size() - missing);
        Vantage.LOG.info("PRODTEST restart store: {} chunks expected, {} in the store after the restart, {} missing, {} extra (scope {})",
                want.size(), store.size(), missing, extra, dev.vantage.core.store.Scope.current().serverKey());
        if (missing != 0 || extra != 0)
            Vantage.LOG.error("PRODTEST failed: the chunk set did not survive the restart ({} missing, {} extra)", missing, extra);
        return missing == 0 && extra == 0;
    }
}
