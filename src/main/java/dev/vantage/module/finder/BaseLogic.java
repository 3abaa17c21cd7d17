package dev.vantage.module.finder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the base finder believes, as pure functions: the collected evidence goes in, and
 * confidence numbers and map positions come out. Nothing in this class touches Bukkit.
 *
 * <p>Every constant below is a guess. Tune them here and nowhere else.
 */
public final class BaseLogic {

    /**
     * One thing worth crediting to a base.
     *
     * @param name what the map shows
     * @param odds the strength of this kind; N clues of it count as odds * (1 - 0.5^N), so one is
     *             never strong
     * @param why  the reason shown next to the name
     */
    public record Kind(String name, double odds, String why) {}

    /** One piece of evidence: its kind, its chunk and its block position. */
    public record Clue(Kind kind, int cx, int cz, int x, int y, int z) {}

    /** One line of a zone's explanation, with its points and how many clues back it. */
    public record Line(String text, int points, int count) {}

    public static final Kind AMETHYST         = new Kind("grown amethyst",  0.30, "only grows while a player keeps it loaded");
    public static final Kind KELP             = new Kind("grown kelp",      0.25, "only grows while a player keeps it loaded");
    public static final Kind FARM_KELP        = new Kind("kelp under a roof", 0.40, "someone built this farm");
    public static final Kind DRIPSTONE        = new Kind("grown dripstone", 0.25, "only grows while a player keeps it loaded");
    public static final Kind VINES            = new Kind("grown vines",     0.25, "only grows while a player keeps it loaded");
    // Bare dirt where grass should be: ground that was dug or built on and never grew back.
    public static final Kind DIRT             = new Kind("bare dirt",       0.15, "ground was dug or built on");
    public static final Kind TUNNEL           = new Kind("hand-dug tunnel", 0.35, "caves don't run straight");
    public static final Kind SHAFT            = new Kind("hand-dug shaft",  0.25, "someone went straight down");
    public static final Kind BUILT            = new Kind("player blocks",   0.45, "worldgen doesn't place these");
    /** A live base: something changed here after we first looked. */
    public static final Kind CHANGED          = new Kind("changed since last scan", 0.50, "someone is still working here");
    /** A structure a player has used. */
    public static final Kind TOUCHED          = new Kind("used structure",  0.35, "a player was here for it");
    public static final Kind HIDDEN_STORAGE   = new Kind("hidden containers", 0.60, "the server hides real storage");
    public static final Kind HIDDEN_LIGHT     = new Kind("hidden light",    0.35, "something glows inside solid rock");
    public static final Kind HIDDEN_ACTIVITY  = new Kind("hidden activity", 0.35, "blocks keep changing inside solid rock");
    public static final Kind HIDDEN_ENTITY    = new Kind("hidden entity",   0.60, "a mob or frame sits inside solid rock");
    public static final Kind HIDDEN_ITEM      = new Kind("hidden item",     0.40, "a dropped item sits inside solid rock");
    public static final Kind MINER            = new Kind("someone mining",  0.30, "blocks break with nobody in sight");
    public static final Kind PATCHED          = new Kind("patched shaft",   0.35, "a stone column runs through a blob, filled back in");
    public static final Kind SKY              = new Kind("sky light fingerprint", 0.45, "the light engine touched rock nobody could have reached");
    public static final Kind HEARD            = new Kind("heard activity",  0.40, "farm, storage or player sounds came from here");
    public static final Kind SIMULATED        = new Kind("simulated by someone else", 0.55, "mobs and blocks tick where only another player can keep them ticking");

    /**
     * The grown kinds are all one fact: they only grow where a player keeps them loaded, so a
     * patch of several of them counts as one kind of evidence, not several.
     */
    public static final double FAMILY_BONUS = 0.02;
    public static final double FAMILY_CAP   = 0.33;

    public static final String FAMILY_NAME = "grown plants and crystals";

    /** Strongest in the family, plus more for each extra kind, the lot capped near a lone kind. */
    public static double familyStrength(List<Double> members) {
        if (members.isEmpty()) return 0;
        double best = 0;
        for (double m : members) best = Math.max(best, m);
        // A lone member keeps its own strength. Members at 0.19, 0.15 and 0.13 give 0.19 + 0.02 *
        // 2 = 0.23, never above 0.33.
        return Math.min(FAMILY_CAP, best + FAMILY_BONUS * (members.size() - 1));
    }

    /** Maps a scan reason to its kind; reasons starting with "+" are changes since the last scan. */
    public static Kind kindOf(String reason) {
        // The "+" check runs before the switch, so every changed reason maps to CHANGED. Unmatched
        // reasons give null.
        if (reason.startsWith("+")) return CHANGED;
        return switch (reason) {
            case "amethyst grown out"               -> AMETHYST;
            case "kelp growing underground"         -> FARM_KELP;
            case "kelp grown past worldgen height"  -> KELP;
            case "dripstone grown past worldgen length" -> DRIPSTONE;
            case "cave and nether vines grown long" -> VINES;
            case "bare dirt, grass hasn't grown back" -> DIRT;
            case "hand-dug tunnel"                  -> TUNNEL;
            case "hand-dug shaft"                   -> SHAFT;
            case "patched shaft"                    -> PATCHED;
            default                                 -> null;
        };
    }

    public static final double UNANCHORED_CAP  = 0.50;

    private static final double CAP = 0.95;

    private static final int MAX_ZONES = 6;

    private static final int MIN_KINDS = 2;

    private static final int MIN_CLUES = 2;

    // Zones below this percentage are not reported.
    private static final int MIN_PCT = 20;

    private static double strength(Kind k, int count) {
        // One clue of a kind counts as half its odds, and more clues approach the full odds
        // without reaching it. Three player-block clues give 0.45 * (1 - 0.125) = 0.39.
        return k.odds() * (1 - Math.pow(0.5, count));
    }

    /** Kinds that could turn up without a player building anything; zones of only these are capped. */
    public static boolean generatable(Kind k) {
        // Kinds that are neither generatable nor grown, such as player blocks or hidden storage,
        // lift a zone past the 0.50 cap.
        return grown(k) || k == SIMULATED || k == DIRT || k == TUNNEL || k == SHAFT
                || k == HIDDEN_LIGHT || k == HIDDEN_ACTIVITY;
    }

    /** The kinds that only grow while a chunk is kept loaded. */
    private static boolean grown(Kind k) {
        return k == AMETHYST || k == KELP || k == DRIPSTONE || k == VINES;
    }

    /** Kinds that are only worth a guess to check, never proof on their own. */
    public static boolean guessOnly(Kind k) {
        return grown(k) || k == FARM_KELP;
    }

    /** Two grown clues count as near at twice the usual chunk distance. */
    private static boolean near(Clue a, Clue b, int range) {
        // Distance is measured per axis in chunks, as a square. Each axis must be within range.
        int r = grown(a.kind()) && grown(b.kind()) ? range * 2 : range;
        return Math.abs(a.cx() - b.cx()) <= r && Math.abs(a.cz() - b.cz()) <= r;
    }

    /**
     * A located spot in block coordinates, the side length it covers, and how many spots with the
     * most grown chunks the ungrown chunks ruled out.
     */
    public record Spot(int x, int z, int range, int ruledOut) {}

    /**
     * Finds where the grown chunks sit together most, counting ungrown chunks against each spot.
     * Coordinates passed in are chunk coordinates.
     */
    public static Spot locate(List<int[]> grown, List<int[]> ungrown, int range) {
        // With no grown chunks there is nothing to place, and the result is null.
        if (grown.isEmpty()) return null;
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (int[] g : grown) {
            x0 = Math.min(x0, g[0]); x1 = Math.max(x1, g[0]);
            z0 = Math.min(z0, g[1]); z1 = Math.max(z1, g[1]);
        }
        double best = -1e9, baseline = -1e9;
        // The window is the grown chunks' bounding box padded by range on every side, indexed as i
        // * h + j.
        double[] score = new double[(x1 - x0 + 2 * range + 1) * (z1 - z0 + 2 * range + 1)];
        int[] plain = new int[score.length];
        int w = x1 - x0 + 2 * range + 1, h = z1 - z0 + 2 * range + 1;
        // Each ungrown chunk in the window costs half a grown one rather than ruling it out outright.
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
            int cx = x0 - range + i, cz = z0 - range + j;
            int hits = 0, against = 0;
            for (int[] g : grown) if (Math.abs(g[0] - cx) <= range && Math.abs(g[1] - cz) <= range) hits++;
            for (int[] u : ungrown) if (Math.abs(u[0] - cx) <= range && Math.abs(u[1] - cz) <= range) against++;
            plain[i * h + j] = hits;
            // Three grown and two ungrown chunks in reach score 3 - 1 = 2.
            score[i * h + j] = hits - against * 0.5;
            best = Math.max(best, score[i * h + j]);
            // The baseline is the most grown chunks any spot covers, ignoring ungrown ones. So it
            // can exceed best.
            baseline = Math.max(baseline, hits);
        }
        // Centre on every spot that ties for the best score, not the first one found.
        int lx = Integer.MAX_VALUE, hx = Integer.MIN_VALUE, lz = Integer.MAX_VALUE, hz = Integer.MIN_VALUE;
        int contested = 0, strict = 0;
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
            // Spots with the most grown chunks, before the ungrown chunks are counted against them.
            if (plain[i * h + j] == baseline) contested++;
            // Scores are whole or half numbers, so the 0.01 margin only absorbs rounding.
            if (score[i * h + j] < best - 0.01) continue;
            strict++;
            int cx = x0 - range + i, cz = z0 - range + j;
            lx = Math.min(lx, cx); hx = Math.max(hx, cx);
            lz = Math.min(lz, cz); hz = Math.max(hz, cz);
        }
        // The range covers the spread of all the best spots, in blocks.
        range = (Math.max(hx - lx, hz - lz) + 1) * 8;
        // (lx + hx + 1) * 8 is the block centre between the outermost best chunks. Chunks 2 and 4
        // give 56, the middle of chunk 3. Best-score spots need not have the most grown chunks, so
        // the difference can go negative and is clamped to 0.
        return new Spot((lx + hx + 1) * 8, (lz + hz + 1) * 8, range, Math.max(0, contested - strict));
    }

    private static double odds(List<Clue> around, boolean family) {
        Map<Kind, Integer> counts = new HashMap<>();
        for (Clue c : around) counts.merge(c.kind(), 1, Integer::sum);
        if (!family) {
            // A single kind, however many clues it has, scores 0. So does a single clue.
            if (counts.size() < MIN_KINDS || around.size() < MIN_CLUES) return 0;
            double miss = 1;
            // Kinds are combined as independent chances of being wrong. Kinds at 0.30 and 0.20
            // give 1 - 0.7 * 0.8 = 0.44, capped at 0.95.
            for (var e : counts.entrySet()) miss *= 1 - strength(e.getKey(), e.getValue());
            return Math.min(CAP, 1 - miss);
        }
        // Grown kinds are all the same evidence, so they count as one kind together.
        List<Double> fam = new ArrayList<>();
        int kinds = 0;
        double miss = 1;
        for (var e : counts.entrySet()) {
            double st = strength(e.getKey(), e.getValue());
            if (grown(e.getKey())) fam.add(st);
            else { kinds++; miss *= 1 - st; }
        }
        if (!fam.isEmpty()) { kinds++; miss *= 1 - familyStrength(fam); }
        return kinds >= MIN_KINDS && around.size() >= MIN_CLUES ? Math.min(CAP, 1 - miss) : 0;
    }

    private static List<Clue> around(Clue centre, List<Clue> all, int range) {
        List<Clue> out = new ArrayList<>();
        for (Clue c : all) if (near(centre, c, range)) out.add(c);
        return out;
    }

    public static List<Zone> zones(List<Clue> input, int range) {
        return zones(input, List.of(), range);
    }

    public static List<Zone> zones(List<Clue> input, List<int[]> unanchored, int range) {
        return zones(input, unanchored, range, false);
    }

    /**
     * Cluster the clues and name the best zone for each cluster, most likely first.
     *
     * @param range  the clustering distance in chunks
     * @param family whether the grown kinds count as one kind together
     */
    public static List<Zone> zones(List<Clue> input, List<int[]> unanchored, int range, boolean family) {
        List<Clue> left = new ArrayList<>(input);
        List<Zone> out = new ArrayList<>();
        // The search is greedy. Each round takes the neighbourhood with the highest odds and
        // removes its clues. It stops at six zones or at the first round under 20%, so weaker
        // clusters after that are never reported.
        while (out.size() < MAX_ZONES && !left.isEmpty()) {
            List<Clue> best = null;
            double bestOdds = 0;
            for (Clue c : left) {
                List<Clue> a = around(c, left, range);
                double o = odds(a, family);
                // The comparison is strict, so ties keep the first clue in list order.
                // Neighbourhoods scoring 0 never win, which leaves best null.
                if (o > bestOdds) { bestOdds = o; best = a; }
            }
            // A zone made only of kinds that could appear without a player is capped.
            if (best != null && best.stream().allMatch(c -> generatable(c.kind()))) {
                bestOdds = Math.min(bestOdds, UNANCHORED_CAP);
            }
            // Rounding happens before the threshold, so 0.195 reports as 20 and is kept.
            int pct = (int) Math.round(bestOdds * 100);
            if (best == null || pct < MIN_PCT) break;
            out.add(zone(best, unanchored, pct, range, family));
            // Records compare by value, so every clue equal to one in the zone is removed,
            // including duplicates.
            left.removeAll(best);
        }
        return out;
    }

    /** Builds a zone from its clues, located on the grown chunks when there are at least two. */
    private static Zone zone(List<Clue> clues, List<int[]> unanchored, int pct, int range, boolean family) {
        // Position is averaged by each kind's odds, not by its strength. Every kind has positive
        // odds, so w is never 0 for a non-empty zone.
        double x = 0, y = 0, z = 0, w = 0;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        // Insertion order is kept, so lines with equal points stay in the order their kinds were
        // first seen.
        Map<Kind, Integer> counts = new java.util.LinkedHashMap<>();
        for (Clue c : clues) {
            double o = c.kind().odds();
            w += o;
            x += c.x() * o; y += c.y() * o; z += c.z() * o;
            minY = Math.min(minY, c.y());
            maxY = Math.max(maxY, c.y());
            counts.merge(c.kind(), 1, Integer::sum);
        }
        List<Line> lines = new ArrayList<>();
        int kindCount = counts.size();
        if (!family) {
            counts.forEach((k, n) -> lines.add(new Line(k.name() + ": " + k.why(),
                    (int) Math.round(strength(k, n) * 100), n)));
        } else {
            List<Double> fam = new ArrayList<>();
            int famClues = 0;
            StringBuilder famNames = new StringBuilder();
            for (var e : counts.entrySet()) {
                if (grown(e.getKey())) {
                    fam.add(strength(e.getKey(), e.getValue()));
                    famClues += e.getValue();
                    famNames.append(famNames.length() == 0 ? "" : ", ").append(e.getKey().name().replace("grown ", ""));
                } else {
                    lines.add(new Line(e.getKey().name() + ": " + e.getKey().why(),
                            (int) Math.round(strength(e.getKey(), e.getValue()) * 100), e.getValue()));
                }
            }
            if (!fam.isEmpty()) {
                lines.add(new Line(FAMILY_NAME + " (" + famNames + "): only grows while a player keeps it loaded, counted once",
                        (int) Math.round(familyStrength(fam) * 100), famClues));
                // All grown kinds together count as one kind.
                kindCount = kindCount - fam.size() + 1;
            }
        }
        // The sort is stable, and highest points come first.
        lines.sort((a, b) -> b.points() - a.points());
        // One entry per grown chunk.
        Map<Long, int[]> chunks = new HashMap<>();
        for (Clue c : clues) {
            if (grown(c.kind()))
                chunks.put(((long) c.cx()) << 32 ^ (c.cz() & 0xFFFF_FFFFL), new int[]{c.cx(), c.cz()});
        }
        // Several clues in one chunk count once, so at least two distinct grown chunks are needed.
        Spot s = chunks.size() >= 2 ? locate(new ArrayList<>(chunks.values()), unanchored, range) : null;
        // Without a spot, the zone is centred on the weighted average. Its reach is range chunks
        // converted to blocks.
        if (s == null) return new Zone((int) (x / w), (int) (y / w), (int) (z / w), minY, maxY, range * 16,
                pct, kindCount, clues.size(), 0, 0, lines);
        // This line is added after the sort and has 0 points, so it always comes last.
        if (s.ruledOut() > 0) lines.add(new Line("ungrown kelp and geodes ruled out spots", 0, s.ruledOut()));
        return new Zone(s.x(), (int) (y / w), s.z(), minY, maxY, s.range(), pct, kindCount,
                clues.size(), chunks.size(), s.ruledOut(), lines);
    }

    /**
     * Where and why the area is odd.
     *
     * @param range    how far its clues reach, in blocks
     * @param clues    how many individual clues this zone is judged on
     * @param grown    how many distinct grown chunks located it, or 0 if it was not located on them
     * @param ruledOut how many spots the ungrown chunks ruled out
     * @param lines    each kind found, most telling first
     */
    public record Zone(int x, int y, int z, int minY, int maxY, int range, int pct, int kinds, int clues,
                       int grown, int ruledOut, List<Line> lines) {}

    private BaseLogic() {}
}
