package dev.vantage.core;

import com.google.gson.JsonObject;

import dev.vantage.core.store.JsonStore;

import java.nio.file.Path;

/**
 * The seed verified/unverified label: the badge, the per-server distrust mark, one
 * verdict for every seed-bearing surface to share.
 */
public final class SeedTrust
{

	/** Seed-panel width once beta is unlocked. */
	public static final float PANEL_W = 200f;

	/** Badge text for a seed that isn't verified on the current server. */
	public static final String LABEL = "unverified on this server";

	/** The seed-panel width: {@link #PANEL_W} with beta unlocked, otherwise the given
	 *  legacy width. */
	public static float panelWidth(float prerelWidth)
	{
		return Modules.betaUnlocked() ? PANEL_W : prerelWidth;
	}

	private SeedTrust()
	{
	}

	/** One seed's standing: the headline bit and the reason, in one sentence. */
	public record Verdict(boolean verified, String reason)
	{
		/** Badge text, shared by every surface wearing one. */
		public String label()
		{
			return verified ? "verified by the login hash" : LABEL;
		}
	}

	/** Verified only when a seed is set, the server isn't marked unverified, and the
	 *  seed matches the login hash. */
	public static Verdict assess(boolean hasSeed, Boolean hashMatch, boolean unverified)
	{
		if (!hasSeed)
		{
			return new Verdict(false, "no seed set");
		}
		if (unverified)
		{
			return new Verdict(false, "you marked this server");
		}
		if (hashMatch == null)
		{
			return new Verdict(false, "no login hash yet");
		}
		if (!hashMatch)
		{
			return new Verdict(false, "seed does not match the login hash");
		}
		return new Verdict(true, "seed matches the login hash");
	}

	private static Path file()
	{
		return Config.dir().resolve("seed-unverified.json");
	}

	private static JsonObject marks = new JsonObject();
	private static boolean loaded;

	/** Unversioned: the file is a bare object of server key to mark. */
	private static final JsonStore STORE = new JsonStore("seed-unverified",
		SeedTrust::file, 1, () -> marks.deepCopy(),
		(root, parsed) -> {
			if (!root.isJsonObject())
			{
				throw new IllegalStateException("not an object");
			}
			marks = root.getAsJsonObject();
		}).unversioned();

	private static JsonObject read()
	{
		if (!loaded)
		{
			loaded = true;
			if (!STORE.load())
			{
				marks = new JsonObject();
			}
		}
		return marks;
	}

	/** Whether the user marked this server's seed unverified. */
	public static boolean marked(String serverKey)
	{
		JsonObject m = read();
		return m.has(serverKey) && m.get(serverKey).getAsBoolean();
	}

	/** Toggle this server's distrust mark. */
	public static void mark(String serverKey, boolean unverified)
	{
		if (serverKey == null || serverKey.isEmpty())
		{
			return;
		}
		JsonObject m = read();
		if (unverified)
		{
			m.addProperty(serverKey, true);
		} else
		{
			m.remove(serverKey);
		}
		STORE.markDirty();
	}
}
