package dev.vantage.core;

import dev.vantage.gui.TermsScreen;
import dev.vantage.module.client.ClickGuiModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.class_437;
import net.minecraft.class_442;

/** One stored answer covers both the terms and the auto update default, confirmed as one. */
public final class Terms {
	// bumping this re asks everyone on the next launch
	public static final int VERSION = 3;
	static final String AUTO_MARKER = "auto-update-default";
	// the automation rigs, any one of them set exempts the launch from the gate
	static final String[] RIG_PROPERTIES = { "vantage.ui", "vantage.prodtest", "vantage.shot", "vantage.video", "vantage.perf", "vantage.menu", "vantage.promo", "vantage.seedtest", "vantage.soundtest", "vantage.kittyshot" };

	// read from other threads
	private static volatile boolean gate;
	private static Boolean exemptOverride; // a test seam, false/true force the exemption, null follows the properties
	private static boolean askedThisLaunch;

	public static final String OFF_LINE = "Vantage is off until you confirm the terms, restart to be asked again.";

	private Terms() {}

	/**
	 * The bare version number out of an answer line, the fallback for missing or broken text, never a throw.
	 */
	public static int parseVersion(String text, int fallback) {
		if (text == null) return fallback;
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Confirmed means the terms record is "confirmed N" with N at the current version, or the older
	 * presence answer is yes at the current presence version. Everything else falls to not confirmed.
	 */
	public static boolean confirmed(String termsFile, String presenceAnswer, String presenceVersion) {
		if (termsFile != null) {
			String t = termsFile.trim();
			// The prefix needs its trailing space, so a bare "confirmed" never counts. A broken
			// number falls back to 0, which is below any version. Any version at or above VERSION
			// passes, so a newer answer also counts.
			if (t.startsWith("confirmed ") && parseVersion(t.substring("confirmed ".length()), 0) >= VERSION)
				return true;
		}
		// A missing or broken presence version reads as 1. A "yes" with no version file is
		// therefore 1 < 2 and not confirmed.
		return presenceAnswer != null && presenceAnswer.trim().equals("yes") && parseVersion(presenceVersion, 1) >= PresenceConsent.VERSION;
	}

	/** The auto update default is given once per install, pending while no marker exists. */
	public static boolean autoSwitchPending(String marker) {
		return marker == null;
	}

	/** The answer as it stands on disk in the given directory. */
	public static boolean confirmedOnDisk(java.nio.file.Path dir) {
		return confirmed(read(dir.resolve("terms-answer")),
			read(dir.resolve("presence-answer")), read(dir.resolve("presence-answer-version")));
	}

	/** The gate rises only without the exemption and without the answer. */
	public static boolean gateUp(boolean exempt, boolean confirmed) {
		return !exempt && !confirmed;
	}

	/** Memory only, no disk. */
	public static boolean off() {
		return gate;
	}

	private static boolean exempt() {
		// When set, the override wins over every property check below.
		if (exemptOverride != null) return exemptOverride;
		// A non-empty terms test property beats every rig property, even one set alongside it.
		if (!System.getProperty("vantage.prodtest.terms", "").isEmpty()) return false; // a terms test keeps the gate up
		for (String p : RIG_PROPERTIES)
			if (Boolean.getBoolean(p)) return true;
		return false;
	}

	private static Path termsFile() {
		return Config.dir().resolve("terms-answer");
	}

	private static String read(Path p) {
		try {
			// Missing files, directories and read failures all come back as null, which every
			// caller treats as no answer.
			return Files.isRegularFile(p) ? Files.readString(p) : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	public static void init() {
		// an older presence answer counts too, carry it forward into a terms record
		Path dir = Config.dir();
		boolean ok = confirmed(read(termsFile()), read(dir.resolve("presence-answer")), read(dir.resolve("presence-answer-version")));
		gate = gateUp(exempt(), ok);
		// This is reset on every init, so testRelaunch can raise the title prompt again.
		askedThisLaunch = false;
		// An answer is carried forward only when no terms record exists yet. An exempt launch
		// never writes one, even when it is confirmed.
		if (ok && read(termsFile()) == null && !exempt()) store();
		Vantage.LOG.info("Terms: {}", gate ? "not confirmed, Vantage is off until you confirm" : "confirmed or exempt");
	}

	private static void store() {
		try {
			Files.createDirectories(termsFile().getParent());
			Files.writeString(termsFile(), "confirmed " + VERSION + "\n");
		} catch (Exception e) {
			Vantage.LOG.warn("Could not save the terms answer", e);
		}
	}

	/** Confirming also answers presence yes, plus the auto update default given once. */
	public static void confirm() {
		// If storing fails, it only logs and the gate still drops, so the launch runs but the next
		// one asks again.
		store();
		gate = false;
		PresenceConsent.set(PresenceConsent.Answer.YES);
		ClickGuiModule gui = Modules.get(ClickGuiModule.class);
		Path marker = Config.dir().resolve(AUTO_MARKER);
		// The marker is written after the default is set. If the write fails, a later confirm
		// applies the auto default again.
		if (autoSwitchPending(read(marker))) {
			if (gui != null) gui.auto.set(true);
			try {
				Files.createDirectories(marker.getParent());
				Files.writeString(marker, "done\n");
			} catch (Exception e) {
				Vantage.LOG.warn("Could not save the auto update marker", e);
			}
		}
		// This runs after the gate drops, so an update check never runs for an unconfirmed launch.
		if (gui != null && gui.updates.on()) Updater.check();
		Config.markDirty();
		Vantage.LOG.info("Terms confirmed (version {})", VERSION);
	}

	/** Rejecting keeps Vantage off for this launch, nothing is stored. */
	public static void reject() {
		// The gate is left as it stands, so it stays up for the rest of the launch.
		Vantage.LOG.info("Terms rejected: Vantage stays off for this launch");
	}

	/**
	 * On the title screen of a gated launch, opens the terms page once per launch through the caller's
	 * setter. Returns whether it took over.
	 */
	public static boolean askOnTitle(class_437 current, Consumer<class_437> open) {
		// The flag is set before opening, so a call made while the screen opens cannot stack a
		// second terms page.
		if (!gate || askedThisLaunch || !(current instanceof class_442)) return false;
		askedThisLaunch = true;
		open.accept(new TermsScreen(current));
		return true;
	}

	/** Re runs init with a forced exemption, for tests. */
	public static void testRelaunch(Boolean exempt) {
		// The override stays in force for later inits until a null is passed here.
		exemptOverride = exempt;
		init();
	}
}
