package dev.vantage.module.finder;

import dev.vantage.core.util.ChunkMath;
import dev.vantage.core.util.Compass;
import dev.vantage.module.donut.BaseEsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Joins BaseFinder's chunk views and BaseEsp's storage-room groups into
 * displayed sites, one per connected cluster, with ids kept stable between
 * builds.
 */
public final class BaseSites {
    /** An area view and the range within which it joins a nearby site. */
    public record ZoneIn(BaseFinder.View view, int range) {}

    /**
     * One displayed site. chunks holds packed chunk keys, and only the anchor chunk for a zone.
     * chunkCount is 0 for a zone. reasons end with the zone line when a zone joined.
     */
    public record Site(
            int id,
            Set<Long> chunks,
            List<BaseFinder.View> views,
            List<BaseEsp.Group> groups,
            int x, int y, int z, int minY, int maxY,
            int pct, boolean approx,
            String label, String state, String condition,
            int color, boolean live, boolean griefed, boolean zone, int zoneRange,
            int containers, int hoppers, int machines, int redstone,
            int chunkCount, List<BaseFinder.Reason> reasons,
            int points, String conf,
            int dist, String dir
    ) {
        /** Stat line: container, hopper, machine, redstone and group counts. */
        public String stats() {
            List<String> p = new ArrayList<>();
            if (containers > 0) p.add(containers + " containers");
            if (hoppers > 0) p.add(hoppers + " hoppers");
            if (machines > 0) p.add(machines + " machines");
            if (redstone > 0) p.add(redstone + " redstone");
            if (!groups.isEmpty()) p.add(groups.size() + (groups.size() == 1 ? " group" : " groups"));
            return String.join(" · ", p);
        }

        /** Header subtitle: bearing, range and Y span; then the chunk count, or the zone's range. */
        public String subtitle() {
            return dir + " " + dist + "m · Y " + minY + ".." + maxY
                    + (zone ? " · within " + zoneRange + "m" : " · " + chunkCount + (chunkCount == 1 ? " chunk" : " chunks"));
        }

        /** "~" marks an estimated percent. */
        public String pctText() {
            return (approx ? "~" : "") + pct + "%";
        }
    }

    /**
     * Packs a chunk position into one long, with cx in the low 32 bits and cz in the high 32 bits.
     * Masking stops a negative cx from filling the high half with sign bits, so key(-1, 0) is
     * 0x00000000FFFFFFFF.
     */
    static long key(int cx, int cz) { return (long) cx & 0xFFFFFFFFL | ((long) cz & 0xFFFFFFFFL) << 32; }

    /** Vertical gap between two Y spans (0 when they overlap). */
    static int yGap(int aMin, int aMax, int bMin, int bMax) {
        // For example, spans 0..10 and 20..30 give 10, while 0..10 and 5..30 give 0.
        return Math.max(0, Math.max(aMin, bMin) - Math.min(aMax, bMax));
    }

    /** Views drawn in the griefed grey; they only join other grey views. */
    private static boolean grey(BaseFinder.View v) { return v.color() == 0xFF8A8F9C; }

    // ---- the join ----------------------------------------------------------

    private static int find(int[] p, int i) {
        // Path halving: each step points a node at its grandparent, so later lookups stay short.
        while (p[i] != i) { p[i] = p[p[i]]; i = p[i]; }
        return i;
    }

    private static void join(int[] p, int a, int b) {
        a = find(p, a);
        b = find(p, b);
        // The lower index always becomes the root. A component's root is therefore its first
        // member, and views, which hold the indices below nv, come before groups.
        if (a != b) p[Math.max(a, b)] = Math.min(a, b);
    }

    /** Distance between two axis intervals (0 when they overlap). */
    private static double axisGap(double a0, double a1, double b0, double b1) {
        return Math.max(0, Math.max(a0, b0) - Math.min(a1, b1));
    }

    /** Reasons that signal a live player; the strongest one is listed first. */
    private static boolean isLive(BaseFinder.Reason r) {
        return r.text().endsWith(" is under the ground here")
            || r.text().equals("live player signal");
    }

    /** Fallback percent for a site made of storage groups only, by its state. */
    private static int espPct(String state) {
        return switch (state) { case "Griefed" -> 20; case "Likely intact" -> 60; case "Active" -> 70; default -> 40; };
    }

    public static List<Site> build(List<BaseFinder.View> views, List<ZoneIn> zones,
                                   List<BaseEsp.Group> groups, List<Site> previous,
                                   int[] nextId, double meX, double meZ) {
        // Union-find over views, then groups. Index i < nv is view i, and index nv + g is group g.
        int nv = views.size(), ng = groups.size();
        int[] p = new int[nv + ng];
        for (int i = 0; i < p.length; i++) p[i] = i;
        for (int i = 0; i < nv; i++) {
            BaseFinder.View a = views.get(i);
            for (int j = i + 1; j < nv; j++) {
                BaseFinder.View b = views.get(j);
                // Views join when their chunks touch, diagonals included, their Y spans lie within
                // 16 blocks of each other, and both or neither are grey.
                if (Math.max(Math.abs(a.cx() - b.cx()), Math.abs(a.cz() - b.cz())) <= 1
                        && yGap(a.minY(), a.maxY(), b.minY(), b.maxY()) <= 16
                        && grey(a) == grey(b)) join(p, i, j);
            }
        }
        for (int g = 0; g < ng; g++) {
            class_238 b0 = groups.get(g).box();
            for (int i = 0; i < nv; i++) {
                BaseFinder.View v = views.get(i);
                // The view's chunk widened by 2 blocks on each side, so chunk 3 covers X 46..66.
                double x0 = (v.cx() << 4) - 2, z0 = (v.cz() << 4) - 2;
                double x1 = (v.cx() << 4) + 18, z1 = (v.cz() << 4) + 18;
                // Skip a group whose box lies wholly outside that widened column on X or Z.
                if (b0.field_1320 < x0 || b0.field_1323 > x1 || b0.field_1324 < z0 || b0.field_1321 > z1) continue;
                if (yGap(v.minY(), v.maxY(), (int) Math.floor(b0.field_1322), (int) Math.ceil(b0.field_1325)) <= 16)
                    join(p, nv + g, i);
            }
        }
        // Groups within eight blocks of each other on every axis are one
        // storage room drawn in pieces, so they join into one site.
        for (int g = 0; g < ng; g++)
            for (int h = g + 1; h < ng; h++) {
                class_238 a = groups.get(g).box(), b = groups.get(h).box();
                if (axisGap(a.field_1323, a.field_1320, b.field_1323, b.field_1320) <= 8
                        && axisGap(a.field_1322, a.field_1325, b.field_1322, b.field_1325) <= 8
                        && axisGap(a.field_1321, a.field_1324, b.field_1321, b.field_1324) <= 8) join(p, nv + g, nv + h);
            }

        // Components are keyed by root, and the LinkedHashMap keeps them in order of their lowest
        // index.
        Map<Integer, List<Integer>> comps = new LinkedHashMap<>();
        for (int i = 0; i < p.length; i++)
            comps.computeIfAbsent(find(p, i), k -> new ArrayList<>()).add(i);

        // each component becomes a draft of its views and groups
        List<Draft> drafts = new ArrayList<>();
        for (List<Integer> c : comps.values()) {
            Draft d = new Draft();
            for (int i : c) { if (i < nv) d.views.add(views.get(i)); else d.groups.add(groups.get(i - nv)); }
            drafts.add(d);
        }
        for (Draft d : drafts) d.work(meX, meZ);

        // a zone joins the nearest site within its range as an extra reason
        // line; a zone with no such site becomes a site of its own
        List<Draft> zoneDrafts = new ArrayList<>();
        for (ZoneIn zi : zones) {
            BaseFinder.View zv = zi.view();
            Draft into = null; double best = Double.MAX_VALUE;
            // Only drafts built from components are candidates, so a zone never joins another
            // zone's own site.
            for (Draft d : drafts) {
                if (d.pct < 50) continue; // a low-certainty base takes no zone line
                double dd = Math.hypot(d.x - zv.x(), d.z - zv.z());
                // The nearest qualifying draft wins, and at equal distance the earlier draft keeps
                // it.
                if (dd <= zi.range() && dd < best) { best = dd; into = d; }
            }
            if (into != null) {
                // Each site keeps only the highest-percent zone line, and the first one stays on a
                // tie.
                if (into.zoneLine == null || zv.pct() > into.zonePct) {
                    into.zoneLine = new BaseFinder.Reason("inside a likely area " + zv.pct() + "%", 0, 0);
                    into.zonePct = zv.pct();
                }
                continue;
            }
            Draft z = new Draft();
            z.views.add(zv);
            z.zone = true; z.zoneRange = zi.range();
            z.work(meX, meZ);
            zoneDrafts.add(z);
        }
        drafts.addAll(zoneDrafts);

        // id matching: reuse the id of the best-overlapping unused previous
        // site of the same kind (chunk overlap of about 0.3 or more), so ids
        // stay stable between builds. Zones only take ids from zones.
        List<Site> out = new ArrayList<>();
        Set<Integer> usedIds = new HashSet<>();
        // Higher percent comes first, then nearer on a tie, so stronger sites claim previous ids
        // before weaker ones.
        drafts.sort((d1, d2) -> d1.pct != d2.pct ? d2.pct - d1.pct : d1.dist - d2.dist);
        for (Draft d : drafts) {
            // The threshold sits just under 0.3 so that a ratio computed as 0.3 still passes. A
            // later previous site replaces the pick only with a strictly larger overlap. For
            // example, {a,b,c} against {b,c,d} gives 2/4 = 0.5, so the id carries over.
            int id = -1; double bestJ = 0.29999999899999996;
            if (previous != null) for (Site s : previous) {
                if (s.zone() != d.zone || usedIds.contains(s.id())) continue;
                double j = jaccard(s.chunks(), d.chunks);
                if (j >= bestJ && (id == -1 || j > bestJ)) { bestJ = j; id = s.id(); }
            }
            // nextId is a one-slot counter that the caller owns and keeps across builds.
            if (id == -1) id = nextId[0]++;
            usedIds.add(id);
            out.add(d.site(id));
        }
        return out;
    }

    /**
     * Shared chunks divided by all chunks. Two empty sets count as a full match.
     */
    static double jaccard(Set<Long> a, Set<Long> b) {
        if (a.isEmpty() && b.isEmpty()) return 1;
        int both = 0;
        for (long k : a) if (b.contains(k)) both++;
        int any = a.size() + b.size() - both;
        return any == 0 ? 0 : (double) both / any;
    }

    /**
     * Working state for one site before it is given an id.
     */
    private static final class Draft {
        final List<BaseFinder.View> views = new ArrayList<>();
        final List<BaseEsp.Group> groups = new ArrayList<>();
        final Set<Long> chunks = new HashSet<>();
        boolean zone, approx, live, griefed;
        int zoneRange, x, y, z, minY, maxY, pct, points, dist;
        int containers, hoppers, machines, redstone;
        int color, zonePct;
        String label, state, condition, conf, dir;
        BaseFinder.Reason zoneLine;
        List<BaseFinder.Reason> reasons;

        void work(double meX, double meZ) {
            // top is the view with the highest percent, then the most points. The first view wins
            // a full tie.
            BaseFinder.View top = null;
            for (BaseFinder.View v : views)
                if (top == null || v.pct() > top.pct() || (v.pct() == top.pct() && v.points() > top.points()))
                    top = v;
            BaseEsp.Group big = null;
            for (BaseEsp.Group g : groups)
                if (big == null || g.score() > big.score()) big = g;

            // The span starts inverted so that the first view or group sets it.
            minY = Integer.MAX_VALUE; maxY = Integer.MIN_VALUE;
            for (BaseFinder.View v : views) {
                if (!zone) chunks.add(key(v.cx(), v.cz()));
                minY = Math.min(minY, v.minY()); maxY = Math.max(maxY, v.maxY());
                pct = Math.max(pct, v.pct()); points = Math.max(points, v.points());
                if (v.color() == 0xFF5088E6) live = true; // any live-coloured view makes the site live
            }
            // a zone counts only its anchor chunk
            if (zone && top != null) chunks.add(key(top.cx(), top.cz()));
            // every chunk a group's box covers belongs to the site
            boolean anyIntact = false, anyActive = false, allGrief = true;
            for (BaseEsp.Group g : groups) {
                class_238 b = g.box();
                // Upper edges are pulled in by 1e-6 so that an edge lying exactly on a chunk
                // border does not count the chunk beyond it.
                for (int cx = ChunkMath.chunk(b.field_1323); cx <= ChunkMath.chunk(b.field_1320 - 1e-6); cx++)
                    for (int cz = ChunkMath.chunk(b.field_1321); cz <= ChunkMath.chunk(b.field_1324 - 1e-6); cz++)
                        chunks.add(key(cx, cz));
                minY = Math.min(minY, (int) Math.floor(b.field_1322));
                // Box tops are exclusive, so a box from Y 60 to 64 covers blocks 60..63.
                maxY = Math.max(maxY, (int) Math.ceil(b.field_1325) - 1);
                containers += g.containers(); hoppers += g.hoppers(); machines += g.machines(); redstone += g.redstone();
                if (g.state().equals("Likely intact")) anyIntact = true;
                if (g.state().equals("Active")) anyActive = true;
                if (!g.state().equals("Griefed")) allGrief = false;
            }
            // griefed only when every group and every view is griefed
            for (BaseFinder.View v : views) if (!grey(v)) allGrief = false;
            griefed = allGrief;
            if (top != null) {
                // a zone's marker sits on its anchor; a real site on the
                // centre of its top chunk
                x = (top.cx() << 4) + 8; y = top.y(); z = (top.cz() << 4) + 8;
                if (zone) { x = top.x(); z = top.z(); }
                label = top.label(); conf = top.conf();
            } else {
                // With no view, the draft came from groups alone, so big is set. The marker sits
                // on the centre of the highest-scoring group's box.
                class_243 c = big.box().method_1005();
                x = (int) Math.floor(c.field_1352); y = (int) Math.floor(c.field_1351); z = (int) Math.floor(c.field_1350);
                label = "Storage room"; approx = true;
                String st = griefed ? "Griefed" : anyActive ? "Active" : anyIntact ? "Likely intact" : "Unclear";
                // The percent comes from the state table rather than from evidence, which is why
                // approx marks it as estimated.
                pct = espPct(st); points = big.score();
                conf = pct >= 60 ? "MEDIUM" : "LOW";
            }
            // live comes only from view colour. A live view makes the site Active unless
            // everything is griefed.
            state = griefed ? "Griefed" : live || anyActive ? "Active" : anyIntact ? "Likely intact" : "Unclear";
            color = zone ? 0xFF62D6B0 : griefed ? 0xFF8A8F9C : live ? 0xFF5088E6
                    : pct >= 50 ? 0xFFB1D069 : 0xFFE5C05C;
            // Horizontal distance only, truncated to whole blocks.
            dist = (int) Math.sqrt((x - meX) * (x - meX) + (z - meZ) * (z - meZ));
            dir = Compass.name(x - meX, z - meZ);

            // the hover evidence: reasons of all views, deduplicated, strongest first
            Map<String, BaseFinder.Reason> seen = new LinkedHashMap<>();
            for (BaseFinder.View v : views) for (BaseFinder.Reason r : v.reasons()) {
                // Reasons about flagged neighbouring chunks are left out of the hover list.
                if (r.text().endsWith("next door flagged too")) continue;
                // Duplicates match case-insensitively, and the higher-scoring copy stays.
                String k = r.text().toLowerCase(Locale.ROOT);
                BaseFinder.Reason old = seen.get(k);
                if (old == null || r.points() > old.points()) seen.put(k, r);
            }
            List<BaseFinder.Reason> rs = new ArrayList<>(seen.values());
            rs.sort((r1, r2) -> r2.points() - r1.points());
            // the strongest live signal goes first
            BaseFinder.Reason liveLine = null;
            for (BaseFinder.Reason r : rs)
                if (isLive(r) && (liveLine == null || r.points() > liveLine.points())) liveLine = r;
            // Moved to the front after sorting, so it leads whatever its points.
            if (liveLine != null) { rs.remove(liveLine); rs.add(0, liveLine); }
            reasons = rs;

            // condition line: the grief detail for a griefed site, otherwise a
            // farm role, then group evidence not already in the reasons, then
            // the top view's foot line
            String grief = null;
            for (BaseFinder.View v : views)
                if (grey(v) && v.foot() != null && !v.foot().isEmpty()) { grief = v.foot(); break; }
            // Falls back to the first griefed group's evidence.
            if (grief == null) for (BaseEsp.Group g : groups) if (g.state().equals("Griefed")) { grief = g.evidence(); break; }
            String ev = null;
            for (BaseEsp.Group g : groups) {
                String e = g.evidence();
                // Group evidence is skipped when any reason already contains it, compared
                // case-insensitively.
                if (e == null || e.equals("Not enough clear condition evidence")) continue;
                String low = e.toLowerCase(Locale.ROOT);
                boolean said = false;
                for (BaseFinder.Reason r : rs)
                    if (r.text().toLowerCase(Locale.ROOT).contains(low)) { said = true; break; }
                if (!said) { ev = e; break; }
            }
            boolean farmCard = top != null && !griefed && BaseFinder.farmFoot(top.foot());
            // The grief detail shows only when the whole site is griefed. With no top view and no
            // group evidence, the line is empty.
            condition = grief != null && griefed ? grief
                    : farmCard ? top.foot()
                    : ev != null ? ev
                    : top != null ? top.foot() : "";
            // Fallback for a draft that set no Y span: a flat span at its marker Y.
            if (minY == Integer.MAX_VALUE) { minY = y; maxY = y; }
        }

        Site site(int id) {
            List<BaseFinder.Reason> rs = new ArrayList<>(reasons);
            // The zone line goes after the sorted reasons, below any live line.
            if (zoneLine != null) rs.add(zoneLine);
            return new Site(id, Set.copyOf(chunks), List.copyOf(views), List.copyOf(groups),
                    x, y, z, minY, maxY, pct, approx, label, state, condition == null ? "" : condition,
                    color, live, griefed, zone, zoneRange, containers, hoppers, machines, redstone,
                    zone ? 0 : chunks.size(),
                    List.copyOf(rs), points, conf, dist, dir);
        }
    }

    /** Chunk -> its site; zones are left out. */
    public static Map<Long, Site> byChunk(List<Site> sites) {
        Map<Long, Site> m = new HashMap<>();
        // The earliest site in the list keeps a shared chunk. For a list from build, that is the
        // higher-percent site.
        for (Site s : sites) if (!s.zone()) for (long k : s.chunks()) m.putIfAbsent(k, s);
        return m;
    }

    private BaseSites() {}
}
