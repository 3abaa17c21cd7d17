package dev.vantage.core;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One-time first-run notice, gated by a marker file in the config dir so it is offered only
 * once.
 */
public final class Welcome {

    private Welcome() {}

    /**
     * The marker lives under the config dir, so removing that dir shows the notice again.
     */
    private static Path marker() { return Config.dir().resolve("welcome-shown"); }

    /** Should the notice be offered? Unlocked build only, and only before it has been seen. */
    public static boolean due() {
        // Offered only when both hold: the beta is unlocked and no marker exists.
        return Modules.betaUnlocked() && !Files.exists(marker());
    }

    /** Records that the notice was shown. */
    public static void markShown() {
        try {
            Files.createDirectories(marker().getParent());
            // A failed write is ignored, so the notice may be offered again on the next run.
            Files.writeString(marker(), "shown\n");
        } catch (Exception ignored) {
        }
    }

    /** Test and reset helper: forget the notice was shown, so it comes around again. */
    public static void forget() {
        try { Files.deleteIfExists(marker()); } catch (Exception ignored) {}
    }

    /** Has the notice been shown? */
    public static boolean shown() {
        return Files.exists(marker());
    }
}
