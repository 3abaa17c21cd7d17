/*
 * Formats numbers as short display text using Locale.ROOT. It covers distances, counts, money and
 * durations, and spells out non-finite values.
 */
package dev.vantage.core.util;

import java.util.Locale;

public final class Fmt {

	private static final String[] BIG = {"", "k", "M", "B", "T"};

	public static String distance(double meters) {
		if (!Double.isFinite(meters)) return nonFinite(meters);
		double a = Math.abs(meters);
		// A value that rounds to zero drops its sign, so -0.4 gives "0 m".
		String sign = meters < 0 && Math.round(a) != 0 ? "-" : "";
		// The rounded value picks the unit, so 999.6 gives "1.0 km", not "1000 m".
		if (Math.round(a) < 1_000) return sign + Math.round(a) + " m";
		return sign + String.format(Locale.ROOT, "%.1f", a / 1_000.0) + " km";
	}

	public static String count(double v) {
		if (!Double.isFinite(v)) return nonFinite(v);
		double a = Math.abs(v);
		int tier = 0;
		// Climbs a tier while one decimal would round to 1000 there. For 999,960: 999.96 rounds to
		// 1000.0, so the tier climbs to M and the result is "1.0M".
		while (tier < BIG.length - 1) {
			boolean roundsHere = tier == 0
					? Math.round(a) >= 1_000
					: Math.round(a / Math.pow(1_000, tier) * 10) >= 10_000;
			if (!roundsHere) break;
			++tier;
		}
		String body = tier == 0
				? String.valueOf(Math.round(a))
				: String.format(Locale.ROOT, "%.1f", a / Math.pow(1_000, tier)) + BIG[tier];
		return v < 0 && !body.equals("0") ? "-" + body : body;
	}

	public static String money(double v) {
		if (!Double.isFinite(v))
			return (v < 0 ? "-$" : "$") + (Double.isNaN(v) ? "NaN" : "Infinity");
		double a = Math.abs(v);
		// Each threshold is where rounding would show 1000 of the smaller unit: 999,950 shows as
		// "1.00M". Amounts under 10,000 use grouping, so 1234.6 gives "$1,235".
		String s = a >= 999_995_000 ? String.format(Locale.ROOT, "%.2fB", a / 1e9)
				: a >= 999_950 ? String.format(Locale.ROOT, "%.2fM", a / 1e6)
				: a >= 10_000 ? String.format(Locale.ROOT, "%.1fK", a / 1e3)
				: String.format(Locale.ROOT, "%,.0f", a);
		return (v < 0 ? "-$" : "$") + s;
	}

	public static String moneyShort(double v) {
		if (!Double.isFinite(v)) return money(v);
		String[] units = {"", "K", "M", "B", "T"};
		double a = Math.abs(v);
		int i = 0;
		while (a >= 1_000 && i < units.length - 1) {
			a /= 1_000;
			++i;
		}
		String s = (i == 0 && a == Math.rint(a)) ? String.valueOf((long) a)
				: String.format(Locale.ROOT, "%.1f", a);
		// A trailing ".0" is stripped, so 2000 gives "$2K" and 1500 gives "$1.5K".
		return (v < 0 ? "-$" : "$") + (s.endsWith(".0") ? s.substring(0, s.length() - 2) : s) + units[i];
	}

	public static String duration(long ms) {
		// Negative inputs count as 0. Only the two largest units are shown, so 3,725,000 ms gives
		// "1h 2m".
		long s = Math.max(0, ms) / 1_000L;
		if (s < 60) return s + "s";
		if (s < 3_600) return (s / 60) + "m " + (s % 60) + "s";
		if (s < 86_400) return (s / 3_600) + "h " + (s % 3_600 / 60) + "m";
		return (s / 86_400) + "d " + (s % 86_400 / 3_600) + "h";
	}

	public static String fixed(double v, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", v);
	}

	private static String nonFinite(double v) {
		return Double.isNaN(v) ? "NaN" : v > 0 ? "Infinity" : "-Infinity";
	}

	private Fmt() {
	}
}
