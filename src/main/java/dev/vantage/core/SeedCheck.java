package dev.vantage.core;

import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.mixin.BiomeManagerAccessor;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4543;
import net.minecraft.class_638;

/**
 * Checking a world seed against the server's login hash.
 *
 * <p>The login hash the server sends on world join is the seed hashed the way the
 * biome manager hashes it, so a guessed seed is checked by hashing it the same way
 * and comparing. A mismatch means the seed is not this world's.
 */
public final class SeedCheck
{

	private SeedCheck()
	{
	}

	/** Seeds reported for known servers: a server-key fragment, the seed, and where
	 *  it came from. Only the match test below confirms one. */
	private static final Object[][] KNOWN = {
		{"donut", 6608149111735331168L, "SeedcrackerX database, 2024-2026"},
		{"donut", 1183117317397157290L, "SeedcrackerX database, donutsmp.org 2026"},
		{"donut", 2424310L, "\"Neon\" rumour"},
	};

	private static Object checked;
	private static Long confirmed;

	/** Whether a seed matches the current world's login hash. */
	public static boolean matches(long seed)
	{
		class_638 level = class_310.method_1551().field_1687;
		if (level == null)
		{
			return false;
		}
		return ((BiomeManagerAccessor) level.method_22385()).vantage$biomeZoomSeed() == class_4543.method_27984(seed);
	}

	/** The current world's raw login hash, 0 when there is no world. */
	public static long loginHash()
	{
		class_638 level = class_310.method_1551().field_1687;
		return level == null ? 0L : ((BiomeManagerAccessor) level.method_22385()).vantage$biomeZoomSeed();
	}

	/** Seed confirmed against the current world's login hash, if any. */
	public static Long confirmed()
	{
		return confirmed;
	}

	/** Once per world: check the known seeds for this server against the fresh hash. */
	public static void onWorld()
	{
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null)
		{
			checked = null;
			confirmed = null;
			return;
		}
		if (mc.field_1687 == checked)
		{
			return;
		}
		checked = mc.field_1687;
		confirmed = null;
		LeakLog.note("SEED", "login hash " + loginHash());
		boolean tried = false;
		for (Object[] known : KNOWN)
		{
			if (Config.serverKey().toLowerCase().contains((String) known[0]))
			{
				long seed = (Long) known[1];
				tried = true;
				boolean ok = matches(seed);
				LeakLog.note("SEED", seed + " " + known[2] + (ok ? " confirmed by the login hash" : " does not match the login hash"));
				if (ok)
				{
					confirmed = seed;
					Chat.send(class_2561.method_43470("World seed " + seed + " (" + known[2] + ") confirmed: the server's login hash matches").method_27692(class_124.field_1060));
					return;
				}
			}
		}
		if (tried)
		{
			Chat.info("No known seed matches this server's login hash " + loginHash()
					+ ": seed results here stay unverified on this server");
		}
	}

	/** Typed seed input: a number is its literal value; anything else is the
	 *  hash of the trimmed text. */
	public static long parse(String seed)
	{
		try
		{
			return Long.parseLong(seed.trim());
		} catch (NumberFormatException e)
		{
			return seed.trim().hashCode();
		}
	}

	/** Check a typed seed and report the answer. */
	public static void tryTyped(String seed)
	{
		long value = parse(seed);
		boolean ok = matches(value);
		LeakLog.note("SEED", value + " (" + seed.trim() + ")" + (ok ? " confirmed by the login hash" : " does not match the login hash"));
		if (ok)
		{
			Chat.send(class_2561.method_43470("Seed " + value + " matches this world's login hash").method_27692(class_124.field_1060));
		} else
		{
			Chat.info("Seed " + value + " does not match this world's login hash (results with it are unverified on this server)");
		}
	}

	/** Chat command: {@code seed <value>} runs {@link #tryTyped}. */
	public static Command asCommand()
	{
		return Command.named("seed", "Check a world seed (a number, or text) against this server's login hash")
			.arg(Args.text("seed", "a number, or text that is hashed the way the game hashes a text seed"))
			.runs((a, out) -> tryTyped(a.get(0)));
	}
}
