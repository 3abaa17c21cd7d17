package dev.vantage.core;

import dev.vantage.gui.PresenceAskScreen;
import dev.vantage.module.client.ClickGuiModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * THE consent for the owner notification, on its own, separate from {@link Terms}.
 *
 * Three states: nobody was ever asked, somebody said yes, somebody said no. Only a
 * clear "yes" switches the notification on; an install that never answered sends
 * nothing until it answers or the switch is turned on by hand.
 */
public final class PresenceConsent {

    /** Bumping this invalidates every previous "yes", which is the point for a consent. */
    public static final int VERSION = 2;

    /** THE sentence the question shows. */
    public static final String OWNER_SENTENCE =
            "The owner of Vantage can see which accounts are online and on which server hash.";

    public enum Answer { NONE, YES, NO }

    /**
     * Null means not read yet; answer() loads it from disk once and caches it.
     */
    private static Answer answer;
    /** A test answer, instead of the file. Not the real one: that is never written. */
    private static Answer override;
    /** Set while the switch is changed from here, so onToggle does not take it as an answer. */
    private static boolean silent;
    /** Whether this process already raised the ask, so a second title screen does not. */
    private static boolean askedThisLaunch;

    private PresenceConsent() {}

    // NO is stored like YES on purpose, so that "never again" really sticks.
    private static Path file() { return Config.dir().resolve("presence-answer"); }

    /** The record of which version filed the answer. Missing means version 1. */
    private static Path versionFile() { return Config.dir().resolve("presence-answer-version"); }

    private static int storedVersion() {
        try {
            // A missing version file reads as version 1, so a "yes" filed without one counts as
            // old.
            if (!Files.isRegularFile(versionFile())) return 1;
            // Unreadable or non-numeric contents also read as 1, which turns a stored "yes" into
            // NONE.
            return Integer.parseInt(Files.readString(versionFile()).trim());
        } catch (Exception e) { return 1; }
    }

    public static Answer answer() {
        // A test override wins over both the cache and the file.
        if (override != null) return override;
        if (answer == null) {
            answer = Answer.NONE; // nothing recorded means nobody has been asked
            try {
                if (Files.isRegularFile(file())) {
                    String s = Files.readString(file()).trim();
                    // Anything but an exact "yes" or "no" after trimming is NONE. Only YES is
                    // checked against the version; a stored "no" always holds.
                    answer = s.equals("yes") ? Answer.YES : s.equals("no") ? Answer.NO : Answer.NONE;
                    // A "yes" from before the question changed was given for a question that no
                    // longer exists: it no longer counts until somebody reads the new sentence.
                    if (answer == Answer.YES && storedVersion() < VERSION) answer = Answer.NONE;
                }
            } catch (Exception e) {
                Vantage.LOG.warn("Could not read the presence answer, treating it as unanswered", e);
            }
        }
        return answer;
    }

    /** YES is the only answer that may start sending. */
    public static boolean yes() { return answer() == Answer.YES; }

    /** True until somebody has answered. Drives the on-load ask. */
    public static boolean needsAsk() { return answer() == Answer.NONE; }

    /** Records the answer; YES and NO stick until it is reset, NONE ASKS AGAIN. */
    public static void set(Answer a) {
        answer = a;
        if (override != null) override = a; // a test that answers, keeps answering
        try {
            Files.createDirectories(file().getParent());
            if (a == Answer.NONE) {
                // Deleting both files is what makes the next start ask again.
                Files.deleteIfExists(file());
                Files.deleteIfExists(versionFile());
            } else {
                // The answer goes down FIRST: a crash in between must leave the new answer
                // under the old version, never an old "yes" under the current version.
                Files.writeString(file(), a == Answer.YES ? "yes\n" : "no\n");
                Files.writeString(versionFile(), VERSION + "\n");
            }
        } catch (Exception e) {
            // The in-memory answer was already set, so this process acts on it even when the file
            // could not be written.
            Vantage.LOG.warn("Could not save the presence answer", e);
        }
        // The switch follows the answer; silent keeps onToggle from recording it again.
        var g = Modules.get(ClickGuiModule.class);
        // NONE leaves the switch as it is.
        if (g != null && a != Answer.NONE) {
            // The switch's own toggle calls back into onToggle; silent makes that call return
            // without recording the answer a second time.
            silent = true;
            g.presence.set(a == Answer.YES);
            silent = false;
        }
        Vantage.LOG.info("Presence answer: {}", a);
    }

    /** The switch was flipped BY HAND: that counts as the answer. */
    public static void onToggle(boolean on) {
        if (silent) return;
        set(on ? Answer.YES : Answer.NO);
    }

    /**
     * Start-up only. The answer file decides and the switch is brought in line with
     * it silently, so a stale or hand-edited config.json can never make an install
     * send without ever having answered.
     */
    public static void applyAtStart() {
        var g = Modules.get(ClickGuiModule.class);
        if (g == null) return;
        if (needsAsk()) { // nobody ever answered: silent until asked on the title screen
            silent = true;
            g.presence.set(false);
            silent = false;
        } else if (answer() == Answer.NO && g.presence.on()) {
            // The file and the switch disagree, and the file alone decides.
            silent = true;
            g.presence.set(false);
            silent = false;
        } else if (answer() == Answer.YES && !g.presence.on()) {
            silent = true;
            g.presence.set(true);
            silent = false;
        }
    }

    /**
     * Raises the ask the first time the title screen is shown in this process, while
     * the question is unanswered and Terms are not switched off.
     */
    public static boolean askOnTitle(class_437 current,
                                     Consumer<class_437> open) {
        if (!(current instanceof class_442)) return false;
        // The flag is set before the screen opens, so a title screen shown again during or after
        // the ask does not raise it twice.
        if (!needsAsk() || askedThisLaunch) return false;
        if (Terms.off()) return false;
        askedThisLaunch = true;
        open.accept(new PresenceAskScreen(current));
        return true;
    }

    /** Whether the ask was already raised in this launch. */
    public static boolean askedThisLaunch() { return askedThisLaunch; }

    /** Marks the ask as done for this launch without raising it on the title screen. */
    public static void markAsked() { askedThisLaunch = true; }

    /** Status caption, deliberately blunt about what is sent. */
    public static String statusLine() {
        return switch (answer()) {
            case NONE -> "not answered yet, nothing is sent";
            case YES -> "yes: UUID and a server hash (or menu) are sent once a minute; the owner of Vantage can see them";
            case NO -> "no: nothing is sent";
        };
    }

    // Test hooks only: these never touch the real answer file.
    public static void testAnswer(Answer a) { override = a; }

    /**
     * Clearing the cache makes the next answer() read the files again.
     */
    public static void testReload() { answer = null; override = null; askedThisLaunch = false; }
}
