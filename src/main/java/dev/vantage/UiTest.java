/*
 * Drives a scripted client-side check run as a state machine stepped at the end of each client
 * tick. step picks the case in steps, wait counts the ticks to skip before it runs, and next sets
 * both. The run waits for the title screen, walks the title-screen prompts, then creates a world
 * and checks modules, hooks and config inside it, with check logging and tallying each result.
 * Most steps force a test state, read the outcome, then restore what they changed, often across
 * two steps so frames or ticks pass in between. Any throw ends the run as one failure; finish logs
 * the totals, sets step 99 and quits.
 */
package dev.vantage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.vantage.core.Config;
import dev.vantage.core.FakeOres;
import dev.vantage.core.Keys;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.PresenceConsent;
import dev.vantage.core.ScanBudget;
import dev.vantage.core.Streamer;
import dev.vantage.core.Terms;
import dev.vantage.core.Updater;
import dev.vantage.core.Vantage;
import dev.vantage.core.util.Alone;
import dev.vantage.gui.ClickGui;
import dev.vantage.gui.PresenceAskScreen;
import dev.vantage.gui.TermsScreen;
import dev.vantage.gui.UpdateScreen;
import dev.vantage.gui.WheelEditScreen;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.ServiceDemo;
import dev.vantage.module.client.StreamerMode;
import dev.vantage.module.cosmetic.DigBurst;
import dev.vantage.module.cosmetic.MotionBlur;
import dev.vantage.module.donut.DonutWheel;
import dev.vantage.module.finder.DeepLeaks;
import dev.vantage.module.finder.SeedCrack;
import dev.vantage.module.finder.TrailFinder;
import dev.vantage.module.render.ModuleList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_11908;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;

/**
 * The UI rig: with {@code -Dvantage.ui} set it walks the test seams on the title screen and in a
 * world, one step per seam group, and checks what each seam exists to show. Each check logs a
 * {@code UI PASS|FAIL|INFO} line; at the end it logs the totals and quits. A check this host
 * cannot serve is skipped with an INFO line that says so.
 */
final class UiTest {
    private UiTest() {}

    /**
     * step runs from 0 to 28, with 99 meaning done; wait is in client ticks; pass and fail are the
     * totals finish reports.
     */
    private static int step, wait, pass, fail;
    /**
     * gateSaid keeps the terms-gate note to one line; worldAsked stops case 8 from starting a
     * second world while the first loads.
     */
    private static boolean gateSaid, worldAsked;
    /** The title screen the checks started on, returned to after each prompt. */
    private static class_437 title;
    // scratch carried between the ticks of one step
    private static int once, each, bind, key, oldBind;
    private static long frames0;
    private static boolean wasOn, wasAuto;
    private static Module target;

    static void register() {
        // Without the property no tick handler is registered, so nothing else in this class ever
        // runs.
        if (System.getProperty("vantage.ui") == null) return;
        ClientTickEvents.END_CLIENT_TICK.register(UiTest::tick);
        log("INFO", "rig registered, waiting for the title screen");
    }

    private static void log(String kind, String msg) {
        Vantage.LOG.info("UI {} {}", kind, msg);
    }

    private static void check(boolean ok, String msg) {
        if (ok) pass++;
        else fail++;
        log(ok ? "PASS" : "FAIL", msg);
    }

    private static void next(int s, int w) {
        // The given step runs once w ticks have been skipped; with w = 0 it runs on the next tick.
        step = s;
        wait = w;
    }

    /** A locked module cannot be switched on, so its checks are skipped with a note. */
    private static boolean usable(Module m) {
        // A missing module and a locked one both count as unusable, each logging its own reason.
        if (m != null && !m.locked()) return true;
        log("INFO", (m == null ? "module missing" : m.name + " is locked") + ", its check is skipped");
        return false;
    }

    /** Each frame the blur hook runs on ends as a blurred frame, a still, a cut or a failure. */
    private static int blurHookRuns() {
        // The four counters are summed, so a rise in any of them shows the hook was entered,
        // whatever its outcome.
        return MotionBlur.frames + MotionBlur.stills + MotionBlur.cuts + MotionBlur.failures;
    }

    private static void finish(class_310 mc) {
        log("INFO", "done: " + pass + " passed, " + fail + " failed");
        // From here on tick returns at once, even while the client shuts down.
        step = 99;
        mc.method_1592();
    }

    private static void tick(class_310 mc) {
        if (step >= 99) return;
        if (wait > 0) {
            // A tick that counts wait down never reaches steps.
            wait--;
            return;
        }
        try {
            steps(mc);
        } catch (Throwable t) {
            Vantage.LOG.error("UI FAIL crashed at step " + step, t);
            fail++;
            finish(mc);
        }
    }

    private static void steps(class_310 mc) throws Exception {
        switch (step) {
            case 0 -> { // the title screen with Vantage on; the rig never answers the terms itself
                // The step stays at 0 and returns on every tick until someone else answers the
                // terms.
                if (Terms.off()) {
                    if (!gateSaid) log("INFO", "the terms gate is up: waiting for it to be answered");
                    gateSaid = true;
                    return;
                }
                // Waits until the current screen is the title screen class and method_18506
                // returns null before taking it as title.
                if (!(mc.field_1755 instanceof class_442) || mc.method_18506() != null) return;
                title = mc.field_1755;
                Path f = Path.of(System.getProperty("vantage.shotdir", "."), "settings.json");
                // The dump is written and read back from disk; its array must hold one entry per
                // listed module.
                SettingsDump.write(f);
                int n = JsonParser.parseString(Files.readString(f)).getAsJsonArray().size();
                check(n == Modules.all().size(), "settings dump lists " + n + " of " + Modules.all().size() + " modules");
                next(1, 5);
            }
            case 1 -> { // presence: the ask opens while unanswered, and not once marked asked
                PresenceConsent.testAnswer(PresenceConsent.Answer.NONE);
                PresenceConsent.markAsked();
                // askOnTitle returns whether it raised the prompt, and is given mc::method_1507 to
                // show it with.
                boolean raised = PresenceConsent.askOnTitle(mc.field_1755, mc::method_1507);
                check(!raised && !(mc.field_1755 instanceof PresenceAskScreen), "no presence ask once marked asked");
                // testReload and a fresh NONE answer undo the marked-asked state, so the second
                // call must open the ask.
                PresenceConsent.testReload();
                PresenceConsent.testAnswer(PresenceConsent.Answer.NONE);
                raised = PresenceConsent.askOnTitle(mc.field_1755, mc::method_1507);
                check(raised && mc.field_1755 instanceof PresenceAskScreen, "the presence ask opens on the title while unanswered");
                next(2, 10);
            }
            case 2 -> { // close it unanswered; the file answer holds again and is not asked twice
                // The ask is closed unanswered; reloading and marking it asked again stops later
                // title screens from raising it.
                mc.method_1507(title);
                PresenceConsent.testReload();
                PresenceConsent.markAsked();
                next(3, 2);
            }
            case 3 -> { // beta and dev unlocks hide and show their modules
                target = null;
                // Takes the first module with no owner that is not already beta. If none
                // qualifies, target stays null and the step throws, which tick counts as a
                // failure.
                for (Module m : Modules.all()) if (m.owner == null && !m.isBeta() && target == null) target = m;
                // Flagged beta and still locked, it must leave the list and its name must read as
                // locked. The second call unlocks it and it must be listed. The third call, with
                // false and null, must leave it listed once more.
                Modules.betaForTest(target, true, false);
                boolean hidden = !Modules.all().contains(target) && Modules.lockedName(target.name);
                Modules.betaForTest(target, true, true);
                boolean shown = Modules.all().contains(target);
                Modules.betaForTest(target, false, null);
                check(hidden && shown && Modules.all().contains(target), target.name + " as beta: hidden while locked, listed once unlocked");
                ServiceDemo demo = Modules.get(ServiceDemo.class);
                // The same three-call pattern for the developer unlock: false must hide
                // ServiceDemo, true must list it, null ends the override.
                Modules.devForTest(false);
                hidden = !Modules.all().contains(demo);
                Modules.devForTest(true);
                shown = Modules.all().contains(demo);
                Modules.devForTest(null);
                check(hidden && shown, "the developer module follows the dev unlock");
                next(4, 2);
            }
            case 4 -> { // a pending release raises the update prompt on the title
                // The prompt is raised at most once per launch, so the step skips both update
                // steps, straight to 6.
                if (Updater.asked()) {
                    log("INFO", "the update prompt was already raised this launch, its check is skipped");
                    next(6, 0);
                    return;
                }
                // A far-higher version is set pending and nothing else is called; case 5 checks
                // three ticks later that the prompt opened by itself.
                Updater.testPending(new Updater.Release("v999.0.0", "", 0, Instant.now(), "vantage-999.0.0.jar", null, null));
                next(5, 3);
            }
            case 5 -> {
                check(mc.field_1755 instanceof UpdateScreen, "the update prompt opens on the title for a pending release");
                Updater.testPending(null);
                mc.method_1507(title);
                next(6, 3);
            }
            case 6 -> { // without the rig exemption an unanswered launch is gated and asked
                if (Terms.confirmedOnDisk(Config.dir())) {
                    log("INFO", "the terms are confirmed on disk, so the gate check is skipped");
                    next(8, 0);
                    return;
                }
                mc.method_1507(title);
                // false makes the gate act as on a launch without the rig's exemption; case 7
                // passes null to bring the exemption back.
                Terms.testRelaunch(false);
                check(Terms.off(), "an unanswered launch without the exemption is off");
                next(7, 3);
            }
            case 7 -> {
                check(mc.field_1755 instanceof TermsScreen, "the terms page opens on the title while the gate is up");
                Terms.testRelaunch(null);
                check(!Terms.off(), "the rig exemption lowers the gate again");
                mc.method_1507(title);
                next(8, 5);
            }
            case 8 -> { // into a world: a flat creative one, as the other rigs make it
                // In a world once the player and level exist and no screen is open; 40 ticks then
                // pass before the HUD step.
                if (mc.field_1724 != null && mc.field_1687 != null && mc.field_1755 == null) {
                    log("INFO", "in a world");
                    next(9, 40);
                    return;
                }
                // This step repeats every tick until the world is ready, so worldAsked keeps
                // creation to one call; the millisecond name makes each run's world new.
                if (!worldAsked && mc.field_1755 instanceof class_442) {
                    worldAsked = true;
                    String name = "vantage-ui-" + System.currentTimeMillis();
                    net.minecraft.class_1940 ls = new net.minecraft.class_1940(name, net.minecraft.class_1934.field_9220, false,
                            net.minecraft.class_1267.field_5801, true,
                            new net.minecraft.class_1928(net.minecraft.class_7712.field_40260.comp_1011()),
                            net.minecraft.class_7712.field_40260);
                    mc.method_41735().method_41895(name, ls, new net.minecraft.class_5285(1L, false, false),
                            reg -> reg.method_46762(net.minecraft.class_7924.field_41250)
                                    .method_46747(net.minecraft.class_5317.field_25054).comp_349().method_45546(),
                            mc.field_1755);
                }
            }
            case 9 -> { // the HUD test hooks: one on the next frame, one on every frame
                // frames counts rendered frames; the baseline lets case 10 wait for three more.
                frames0 = VantageClient.frames;
                once = each = 0;
                VantageClient.testOnce = g -> once++;
                VantageClient.testEach = g -> each++;
                next(10, 0);
            }
            case 10 -> {
                // Polled every tick with no wait until three frames have passed the baseline,
                // giving both hooks frames to run on.
                if (VantageClient.frames < frames0 + 3) return;
                // Only testEach is cleared here; once must still be exactly 1, showing that the
                // one-frame hook stopped after its first run.
                VantageClient.testEach = null;
                check(once == 1, "the one-frame HUD hook ran " + once + " time(s)");
                check(each >= 2, "the every-frame HUD hook ran on " + each + " frames");
                next(11, 0);
            }
            case 11 -> { // the ClickGUI key, held through the key seam, opens the menu
                bind = Modules.get(ClickGuiModule.class).bind;
                // -1 means the ClickGUI has no key, so the key and bind steps are skipped,
                // straight to 17.
                if (bind == -1) {
                    log("INFO", "the ClickGUI has no key, the key checks are skipped");
                    next(17, 0);
                    return;
                }
                // The key is forced up, then down two ticks later, giving the key seam a press;
                // the third call, with null, follows once the press has been read.
                Keys.testDown(bind, false);
                next(12, 2);
            }
            case 12 -> {
                Keys.testDown(bind, true);
                next(13, 2);
            }
            case 13 -> { // in the menu, a new bind is taken for a module
                Keys.testDown(bind, null);
                check(mc.field_1755 instanceof ClickGui, "the ClickGUI key opens the menu");
                target = Modules.get(ModuleList.class);
                // The module's old bind and state are kept so case 16 can put both back.
                oldBind = target.bind;
                wasOn = target.isEnabled();
                key = GLFW.GLFW_KEY_F7;
                if (mc.field_1755 instanceof ClickGui g) {
                    // testListen makes the menu wait for a bind for target, then a key event for
                    // F7 goes straight to the screen.
                    g.testListen(target);
                    g.method_25404(new class_11908(key, 0, 0));
                }
                check(target.bind == key, "the menu takes F7 as the bind of " + target.name);
                mc.method_1507(null);
                next(14, 3);
            }
            case 14 -> {
                Keys.testDown(key, false);
                next(15, 2);
            }
            case 15 -> {
                Keys.testDown(key, true);
                next(16, 2);
            }
            case 16 -> {
                Keys.testDown(key, null);
                // One press of the new bind must flip the module against its earlier state; the
                // bind and state are then put back and the config marked dirty.
                check(target.isEnabled() != wasOn, "the new bind toggles " + target.name);
                target.bind = oldBind;
                target.setEnabled(wasOn);
                Config.markDirty();
                next(17, 0);
            }
            case 17 -> { // a found seed shows as unverified, and the panel can be forced on
                SeedCrack sc = Modules.get(SeedCrack.class);
                if (!usable(sc)) {
                    next(19, 0);
                    return;
                }
                wasOn = sc.isEnabled();
                wasAuto = sc.auto.on();
                sc.auto.set(false); // the found path must not change Seed Ores' seed
                sc.setEnabled(true);
                sc.testShow = true;
                // panelW is reset to 0, so a positive value after the 10-tick wait shows the panel
                // was drawn in between.
                SeedCrack.panelW = 0;
                // false marks the seed as found without the login hash, which must read as
                // unverified in both trust and info.
                sc.testFound(12345L, false);
                check(sc.trust().equals("unverified") && sc.info().contains("unverified"),
                        "a seed found without the login hash reads " + sc.info());
                next(18, 10);
            }
            case 18 -> {
                SeedCrack sc = Modules.get(SeedCrack.class);
                check(SeedCrack.panelW > 0, "the Seed Cracker panel is drawn");
                sc.testShow = false;
                sc.auto.set(wasAuto);
                sc.setEnabled(wasOn);
                next(19, 0);
            }
            case 19 -> { // streamer mode scrubs other names and the server address
                StreamerMode sm = Modules.get(StreamerMode.class);
                if (usable(sm)) {
                    // The module's three switches are kept so every change below can be undone.
                    boolean on = sm.isEnabled(), others = sm.others.on(), server = sm.server.on();
                    sm.setEnabled(true);
                    sm.others.set(true);
                    sm.server.set(true);
                    Streamer.testNames(List.of("Griefer42"));
                    Streamer.testAddress("play.example.net:25565");
                    String out = Streamer.scrub("Griefer42 joined play.example.net:25565");
                    // The check needs only the name gone and HIDDEN_SERVER present in the scrubbed
                    // line.
                    check(!out.contains("Griefer42") && out.contains(Streamer.HIDDEN_SERVER), "streamer mode shows \"" + out + "\"");
                    Streamer.testNames(List.of());
                    Streamer.testAddress(null);
                    Streamer.reset();
                    sm.others.set(others);
                    sm.server.set(server);
                    sm.setEnabled(on);
                }
                next(20, 0);
            }
            case 20 -> { // the scan gates: fake ores, the frame budget and the diagnostic cap
                FakeOres.forceForTest(true);
                boolean faked = FakeOres.detected();
                FakeOres.forceForTest(false);
                check(faked && !FakeOres.detected(), "forced fake ores switch the exposed-only mode on and off");
                // A zero budget must give a zero limit, so spending 1 puts the scans over; after
                // the NaN assignment the limit must be positive again.
                ScanBudget.testBudgetMs = 0;
                ScanBudget.spend(1);
                boolean over = ScanBudget.limitNs() == 0 && ScanBudget.over();
                ScanBudget.testBudgetMs = Double.NaN;
                check(over && ScanBudget.limitNs() > 0, "a zero scan budget defers the scans");
                int cap = LeakLog.diagCapForTest(), n = LeakLog.diagCountForTest();
                // The cap is set one above the current count, so of three lines only one fits;
                // with its marker the expected count is 2, and 0 means no server to log under.
                LeakLog.setDiagCapForTest(n + 1);
                for (int i = 0; i < 3; i++) LeakLog.addDiag("BFDIAG-UI", 0, 0, 0, "line " + i);
                int wrote = LeakLog.diagCountForTest() - n;
                LeakLog.setDiagCapForTest(cap);
                if (wrote == 0) log("INFO", "no server to log leaks under, the diagnostic cap check is skipped");
                else check(wrote == 2, "the diagnostic cap writes one line and its marker, then drops (" + wrote + ")");
                next(21, 0);
            }
            case 21 -> { // pinned finds show in the finders' counts
                TrailFinder tf = Modules.get(TrailFinder.class);
                DeepLeaks dl = Modules.get(DeepLeaks.class);
                if (usable(tf)) {
                    class_1923 c = mc.field_1724.method_31476();
                    // Three chunks in a row along x from the player's. The trail runs from the
                    // centre of the player's chunk to a point 32 blocks east, with 90.0 as its
                    // other value.
                    List<Long> chunks = List.of(class_1923.method_8331(c.field_9181, c.field_9180),
                            class_1923.method_8331(c.field_9181 + 1, c.field_9180), class_1923.method_8331(c.field_9181 + 2, c.field_9180));
                    tf.pinForTest(List.of(new TrailFinder.Trail(chunks, 90.0, c.field_9181 * 16 + 8, c.field_9180 * 16 + 8,
                            c.field_9181 * 16 + 40, c.field_9180 * 16 + 8)));
                    // info must read "1", the pinned trail alone; pinForTest(null) then removes
                    // it.
                    check("1".equals(tf.info()), "a pinned trail counts in Trail Finder: " + tf.info());
                    tf.pinForTest(null);
                }
                if (usable(dl)) {
                    wasOn = dl.isEnabled();
                    dl.setEnabled(true);
                    // The find is put three blocks below the block the player stands on, and must
                    // be listed with that exact position.
                    class_2338 p = mc.field_1724.method_24515().method_10087(3);
                    dl.putForTest(new DeepLeaks.Find("ui test", p, "placed by the UI rig", System.currentTimeMillis(), 1));
                    check(dl.finds().stream().anyMatch(f -> f.pos().equals(p)), "an injected find is listed by Deep Leaks: " + dl.info());
                    // The module is switched off, then set back to its state from before the step.
                    dl.setEnabled(false);
                    dl.setEnabled(wasOn);
                }
                next(22, 0);
            }
            case 22 -> { // the wheel editor's Apply puts an added action in the live wheel
                DonutWheel dw = Modules.get(DonutWheel.class);
                // The copy is taken first so the live wheel can be put back after Apply changes
                // it.
                DonutWheel.Node keep = dw.copyRoot();
                // The editor is made the current screen, so Add and Apply run as they would from
                // the menu.
                WheelEditScreen ed = new WheelEditScreen(null, dw);
                mc.method_1507(ed);
                ed.testAdd("UI test", "/spawn");
                ed.testApply();
                DonutWheel.Node now = dw.copyRoot();
                check(now.kids != null && now.kids.stream().anyMatch(k -> "UI test".equals(k.name)),
                        "Apply puts the added action in the wheel");
                // setRoot(keep) puts the wheel back as it was before the step.
                dw.setRoot(keep);
                mc.method_1507(null);
                next(23, 2);
            }
            case 23 -> { // a value from a newer save survives a save
                Module m = Modules.all().get(0);
                // An unknown setting is added to the first module's raw data; after Config.save
                // every module's settings object in config.json is searched for it.
                Config.rawBetaPutForTest(m.name, "uiTestCarried", new JsonPrimitive(7));
                Config.save();
                boolean kept = false;
                var root = JsonParser.parseString(Files.readString(Config.dir().resolve("config.json"))).getAsJsonObject();
                for (var e : root.getAsJsonObject("modules").entrySet()) {
                    JsonElement s = e.getValue().getAsJsonObject().get("settings");
                    if (s != null && s.isJsonObject() && s.getAsJsonObject().has("uiTestCarried")) kept = true;
                }
                // The carried value is cleared and the config marked dirty.
                Config.rawBetaClearForTest();
                Config.markDirty();
                check(kept, "a setting carried from a newer save is written back");
                next(24, 0);
            }
            case 24 -> { // motion blur, run by the game's renderer through its world-render hook
                MotionBlur mb = Modules.get(MotionBlur.class);
                if (!usable(mb)) {
                    next(26, 0);
                    return;
                }
                wasOn = mb.isEnabled();
                mb.setEnabled(true);
                MotionBlur.testForce = true;
                // testForce and testSpin fake a turn so the blur has motion. frames0 and once
                // record the frame count and hook count as they were, and 40 ticks pass before
                // case 25 compares.
                MotionBlur.testSpin = 8;
                frames0 = MotionBlur.frames;
                once = blurHookRuns();
                next(25, 40);
            }
            case 25 -> {
                int blurred = (int) (MotionBlur.frames - frames0);
                MotionBlur.testForce = false;
                MotionBlur.testSpin = 0;
                // Unchanged hook counts mean the renderer never entered the hook, so the result is
                // INFO rather than a failure.
                if (blurHookRuns() == once)
                    log("INFO", "the motion blur hook never ran: it needs the game's renderer, which this host does not give, so its check is skipped");
                else check(blurred > 0, "motion blur draws with a faked turn (" + blurred + " frames, "
                        + MotionBlur.failures + " failures)");
                Modules.get(MotionBlur.class).setEnabled(wasOn);
                next(26, 0);
            }
            case 26 -> { // a broken ore throws sparks that are drawn
                DigBurst db = Modules.get(DigBurst.class);
                if (!usable(db)) {
                    next(28, 0);
                    return;
                }
                wasOn = db.isEnabled();
                db.setEnabled(true);
                db.resetForTest();
                DigBurst.testClock = System.currentTimeMillis(); // a still clock keeps the sparks alive
                // The burst count is taken before the break so the check can see it rise.
                once = DigBurst.bursts;
                // The block broken is the one below the player's feet.
                db.broke(mc.field_1724.method_24515().method_10087(1), class_2246.field_10418.method_9564());
                check(DigBurst.bursts > once && db.liveSparks() > 0, "a broken coal ore bursts with " + db.liveSparks() + " sparks");
                next(27, 5);
            }
            case 27 -> {
                DigBurst db = Modules.get(DigBurst.class);
                // Five ticks later the drawn-spark counter must be positive; the clock is then set
                // back to 0 and the sparks reset.
                check(DigBurst.sparksDrawn > 0, "the burst's sparks are drawn (" + DigBurst.sparksDrawn + ")");
                DigBurst.testClock = 0;
                db.resetForTest();
                db.setEnabled(wasOn);
                next(28, 0);
            }
            case 28 -> { // under the rig, being alone counts only when the rig says so
                Alone.rigAlone = true;
                // With rigAlone set, the first call must report alone.
                boolean alone = Alone.now();
                Alone.rigAlone = false;
                // Boolean.getBoolean is true only when vantage.ui equals "true", ignoring case.
                // With any other value rig is false and only the first half of the check counts.
                boolean rig = Boolean.getBoolean("vantage.ui");
                check(alone && (!rig || !Alone.now()), "singleplayer counts as alone only with rigAlone under the rig");
                finish(mc);
            }
            default -> {
            }
        }
    }
}
