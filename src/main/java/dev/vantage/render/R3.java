package dev.vantage.render;

import dev.vantage.core.Callouts;
import dev.vantage.core.Perf;
import dev.vantage.core.Ui;
import dev.vantage.core.util.ChunkMath;
import dev.vantage.core.util.Colors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Vector3fc;

/**
 * Collects world-space lines, quads and labels for one frame and draws them in a single flush.
 */
public final class R3 {
    private record Line(double x1, double y1, double z1, double x2, double y2, double z2, int color, float width, boolean xray, boolean tracer, int flags) {
        Line(double x1, double y1, double z1, double x2, double y2, double z2, int color, float width, boolean xray) {
            this(x1, y1, z1, x2, y2, z2, color, width, xray, false, 0);
        }
        Line(double x1, double y1, double z1, double x2, double y2, double z2, int color, float width, boolean xray, boolean tracer) {
            this(x1, y1, z1, x2, y2, z2, color, width, xray, tracer, 0);
        }
    }
    private record Quad(float[] v, int color, boolean xray, int flags) {
        Quad(float[] v, int color, boolean xray) { this(v, color, xray, 0); }
    }
    /**
     * One lattice emission. {@code keys} is borrowed, not copied, and read at {@link #flush};
     * the fill and line parts are each drawn only when their alpha is non-zero.
     */
    private record TileBatch(long[] keys, int count, float y, int fill, int line, float width, int flags) {}
    private final List<TileBatch> tileBatches = new ArrayList<>();

    /**
     * A chunk set reduced to a fill cover and a merged border.
     * {@code rects} holds {x0, z0, x1, z1} rectangles in chunk units, at most {@link TileSet#SPAN} chunks on each side;
     * {@code border} holds {x0, z0, x1, z1} edges between owned and unowned chunks, collinear neighbours merged up to
     * {@link TileSet#SPAN} chunks.
     */
    public static final class TileSet {
        static final int SPAN = 8;
        final int[] rects;
        final int[] border;
        /** Number of distinct chunks the set was built from. */
        public final int tiles;

        private TileSet(int[] rects, int[] border, int tiles) { this.rects = rects; this.border = border; this.tiles = tiles; }

        /** @return number of fill rectangles */
        public int rectangles() { return rects.length / 4; }

        /** @return number of border segments */
        public int borderSegments() { return border.length / 4; }
    }

    private record TileSetDraw(TileSet set, float y, int fill, int line, float width, int flags) {}
    private final List<TileSetDraw> tileSets = new ArrayList<>();

    private static long rowKey(int x, int z) {
        // Row-major sort key: z in the high word, x with its sign bit flipped in the low word, so
        // comparing keys as signed longs orders by z and then by x. Without the flip, x = -1
        // (0xFFFFFFFF) would sort after x = 0; with it, -1 becomes 0x7FFFFFFF and 0 becomes
        // 0x80000000. Decode with key >> 32 for z and (int) key ^ 0x80000000 for x.
        return ((long) z << 32) | ((x ^ 0x80000000) & 0xFFFFFFFFL);
    }

    /**
     * Decomposes chunks into the fill cover and the merged border. Cost is O(k log k) in chunks.
     *
     * @param chunkKeys packed chunk positions, only the first {@code count} read
     * @param count     how many of {@code chunkKeys} are in use
     */
    public static TileSet tileSet(long[] chunkKeys, int count) {
        // Count is clamped to the array length; duplicates are removed after sorting, so tiles
        // counts distinct chunks only.
        int n = Math.min(count, chunkKeys.length);
        long[] k = new long[n];
        for (int i = 0; i < n; i++) {
            k[i] = rowKey(class_1923.method_8325(chunkKeys[i]), class_1923.method_8332(chunkKeys[i]));
        }
        Arrays.sort(k);
        int m = 0;
        // k[0..m) now holds the sorted distinct keys; the binary searches and run scans below rely
        // on both properties.
        for (int i = 0; i < n; i++) if (i == 0 || k[i] != k[i - 1]) k[m++] = k[i]; // dedupe the sorted keys

        List<int[]> rects = new ArrayList<>();
        // Row-major run merge with a one-row carry: a run with the same span on the next row extends the
        // rect above it, up to SPAN rows (r[3] is exclusive z).
        Map<Long, int[]> open = new HashMap<>();
        Map<Long, int[]> next = new HashMap<>();
        int i = 0;
        int lastRow = Integer.MIN_VALUE;
        while (i < m) {
            int z = (int) (k[i] >> 32);
            // A skipped row breaks vertical continuity, so no rectangle from before the gap may be
            // extended across it.
            if (lastRow != Integer.MIN_VALUE && z != lastRow + 1) open.clear();
            next.clear();
            while (i < m && (int) (k[i] >> 32) == z) {
                int x0 = (int) k[i] ^ 0x80000000;
                int x1 = x0 + 1;
                i++;
                // A run stops at a gap, at the end of the row, or once it is SPAN chunks wide; ten
                // adjacent chunks from x = 0 become the runs [0, 8) and [8, 10).
                while (i < m && (int) (k[i] >> 32) == z && ((int) k[i] ^ 0x80000000) == x1 && (x1 - x0) < TileSet.SPAN) {
                    x1++;
                    i++;
                }
                // The span (x0, x1) is the lookup key, so only a run with exactly the same span on
                // the next row continues the rectangle above it.
                long run = ((long) x0 << 32) | (x1 & 0xFFFFFFFFL);
                int[] above = open.get(run);
                // Extends only a rectangle that ends at this row and is under SPAN rows tall; a
                // full-height one stays closed and a new rectangle starts under it.
                if (above != null && above[3] == z && (above[3] - above[1]) < TileSet.SPAN) {
                    above[3] = z + 1;
                    next.put(run, above);
                } else {
                    int[] r = {x0, z, x1, z + 1};
                    rects.add(r);
                    next.put(run, r);
                }
            }
            // The maps are swapped rather than reallocated: next becomes the open set for the
            // following row, and the old open map is cleared at the top of the next row.
            Map<Long, int[]> t = open;
            open = next;
            next = t;
            lastRow = z;
        }

        // Border edges: a chunk side is a border when the neighbour across it is not owned.
        long[] across = new long[2 * m]; // (fixedZ, x) per border edge — row-major in x
        long[] along = new long[2 * m];  // (fixedX, z) per border edge — row-major in z
        int na = 0;
        int nl = 0;
        for (int j = 0; j < m; j++) {
            int z = (int) (k[j] >> 32);
            int x = (int) k[j] ^ 0x80000000;
            // An edge is recorded by the owned chunk facing an unowned one, so each border edge is
            // recorded exactly once and each chunk adds at most two per direction, which fits 2 *
            // m. A top edge is keyed by its line z, a bottom edge by z + 1.
            if (Arrays.binarySearch(k, 0, m, rowKey(x, z - 1)) < 0) across[na++] = rowKey(x, z);
            if (Arrays.binarySearch(k, 0, m, rowKey(x, z + 1)) < 0) across[na++] = rowKey(x, z + 1);
            // Arguments are swapped: along keys carry the fixed x line in the high word and z in
            // the low word, so sorting groups vertical edges by x and orders them along z.
            if (Arrays.binarySearch(k, 0, m, rowKey(x - 1, z)) < 0) along[nl++] = rowKey(z, x);
            if (Arrays.binarySearch(k, 0, m, rowKey(x + 1, z)) < 0) along[nl++] = rowKey(z, x + 1);
        }
        Arrays.sort(across, 0, na);
        Arrays.sort(along, 0, nl);
        List<int[]> border = new ArrayList<>();
        int j = 0;
        while (j < na) { // x-runs at a fixed z
            int z = (int) (across[j] >> 32);
            int x0 = (int) across[j] ^ 0x80000000;
            int x1 = x0 + 1;
            j++;
            // Same run rule as the rectangles: consecutive edges on one line merge, capped at SPAN
            // chunks, so a straight border 20 chunks long becomes segments of 8, 8 and 4.
            while (j < na && (int) (across[j] >> 32) == z && ((int) across[j] ^ 0x80000000) == x1 && (x1 - x0) < TileSet.SPAN) {
                x1++;
                j++;
            }
            // Border coordinates stay in chunk units; flush shifts them left by 4 to get blocks.
            border.add(new int[]{x0, z, x1, z});
        }
        int lj = 0;
        while (lj < nl) { // z-runs at a fixed x
            int x = (int) (along[lj] >> 32);
            int z0 = (int) along[lj] ^ 0x80000000;
            int z1 = z0 + 1;
            lj++;
            while (lj < nl && (int) (along[lj] >> 32) == x && ((int) along[lj] ^ 0x80000000) == z1 && (z1 - z0) < TileSet.SPAN) {
                z1++;
                lj++;
            }
            border.add(new int[]{x, z0, x, z1});
        }
        int[] ra = new int[rects.size() * 4];
        int[] ba = new int[border.size() * 4];
        for (int ri = 0; ri < rects.size(); ri++) System.arraycopy(rects.get(ri), 0, ra, ri * 4, 4);
        for (int bi = 0; bi < border.size(); bi++) System.arraycopy(border.get(bi), 0, ba, bi * 4, 4);
        return new TileSet(ra, ba, m);
    }
    private final List<Label> depthLabels = new ArrayList<>();

    /** Draw through walls. */
    public static final int THROUGH_WALLS = 1;
    /** Never fade with distance. */
    public static final int NO_FADE = 1 << 1;
    /** Fade with distance even when fill fading is off. */
    public static final int FADE = 1 << 2;
    /** Plain lines: no glow and no depth-cue copy. */
    public static final int PLAIN_LINES = 1 << 3;

    /** Per-flush tile counters. */
    public static int dTilesIn;
    public static int dTiles;
    public static int dTileRects;
    public static int dDepthLabels;

    /** Replaces the alpha of {@code color} with {@code opacity}, clamped to [0, 1]. */
    public static int opacity(int color, double opacity) {
        // 0.5 gives round(127.5) = 128, i.e. alpha 0x80; values outside [0, 1] are clamped first.
        int a = (int) Math.round(Math.max(0.0, Math.min(1.0, opacity)) * 255.0);
        return a << 24 | color & 0xFFFFFF;
    }

    /** Distance fade: solid to 64, easing to 0.45 at 256 and beyond. */
    public static float fadeAt(double dist) {
        if (dist <= 64) return 1f;
        // At 160 blocks t = 0.5, so the fade is 1 − 0.55 × 0.25 ≈ 0.86.
        double t = Math.min(1.0, (dist - 64) / 192.0);
        return (float) (1.0 - 0.55 * t * t);
    }

    /**
     * Fade strength for the emission flags ({@link #NO_FADE}/{@link #FADE}); {@code globalFade} fades
     * emissions that set neither flag.
     */
    private static float strength(int flags, double dist, boolean globalFade) {
        // NO_FADE wins over FADE.
        if ((flags & NO_FADE) != 0) return 1f;
        if ((flags & FADE) == 0 && !globalFade) return 1f;
        return fadeAt(dist);
    }

    /** Declutter policy, set through {@link #setPolicy}. */
    public interface Policy {
        boolean declutterOn();
        int labelCap();

        double labelRange();
        boolean siteNear(double x, double z);
        /** Packed chunk positions whose class-2 labels survive the range filter within 64 blocks. Null = none. */
        Set<Long> focusChunks();
        /** Distance from which site pillars fade in. */
        double columnFade();
    }

    private record Label(class_243 pos, String text, int color, float scale, dev.vantage.core.Module owner, int boost) {
        Label(class_243 pos, String text, int color, float scale, dev.vantage.core.Module owner) { this(pos, text, color, scale, owner, 0); }
    }

    /** A small fill/box held until {@link #flush} groups it. {@code kind} names the group; null = the owner's name. */
    private record SBox(class_238 b, int lineColor, float width, int fillColor, boolean xray, dev.vantage.core.Module owner, String kind) {}
    private final List<SBox> sboxes = new ArrayList<>();
    private final Map<class_238, int[]> pendingFill = new HashMap<>(); // b -> {argb, xray} awaiting its line half
    private String kind;

    public final class_310 mc = class_310.method_1551();
    public final class_4184 camera;
    private final RenderStyle style;
    public final class_243 cam;
    public final float partial;
    private final List<Line> lines = new ArrayList<>();
    private final List<Quad> quads = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private dev.vantage.core.Module owner;
    // Columns skipped by the declutter policy this frame.
    private int columnsSkippedNow;
    public static boolean measure;
    public static int labelsIn;
    public static int labelsDrawn;
    public static int labelOverlaps;
    public static int labelsMerged;
    public static int columnsSkipped;
    /** Tall lines (over 128 blocks) whose midpoint lies within 48 blocks horizontally; measured only. */
    public static int columnsNear;

    public static int labelsNudged;
    public static int labelOverlapsAfter;
    public static float outlineMin;
    public static float outlineMax;
    public static int fillMin;
    public static int fillMax;
    /** Texts of the non-name labels drawn in the last budget pass. */
    public static List<String> drawnTexts = List.of();
    private static Policy policy;

    public static void setPolicy(Policy p) { policy = p; }

    public R3(class_4184 camera, float partial, RenderStyle style) {
        this.style = style;
        this.camera = camera;
        this.cam = camera.method_71156();
        this.partial = partial;
    }

    /**
     * Resets the noun so one module's kind does not carry over to the next.
     */
    public void from(dev.vantage.core.Module m) { this.owner = m; this.kind = null; }

    /** Noun for the next held boxes, shown on a group's label ("4 stashes"). Null = the owner's name. */
    public void kind(String noun) { this.kind = noun; }

    /** Number of queued quads. */
    public int quadCount() { return quads.size(); }

    public void line(double x1, double y1, double z1, double x2, double y2, double z2, int color, float width, boolean xray) {
        lines.add(new Line(x1, y1, z1, x2, y2, z2, color, width, xray));
    }

    /** Bitmask overload: {@link #THROUGH_WALLS} selects the through-walls pass. */
    public void line(double x1, double y1, double z1, double x2, double y2, double z2, int color, float width, int flags) {
        // The flags stay on the line for the fade and plain-line handling at flush.
        lines.add(new Line(x1, y1, z1, x2, y2, z2, color, width, (flags & THROUGH_WALLS) != 0, false, flags));
    }

    /** A tracer from just in front of the camera to {@code to}. */
    public void tracer(class_243 to, int color, float width, int flags) {
        Vector3fc f = camera.method_19335();
        // The start is the camera position plus the look vector.
        lines.add(new Line(cam.field_1352 + f.x(), cam.field_1351 + f.y(), cam.field_1350 + f.z(),
                to.field_1352, to.field_1351, to.field_1350, color, width, (flags & THROUGH_WALLS) != 0, true, flags));
    }

    /** The twelve edges of a box. */
    public void box(class_238 b, int color, float width, int flags) {
        double x0 = b.field_1323, y0 = b.field_1322, z0 = b.field_1321, x1 = b.field_1320, y1 = b.field_1325, z1 = b.field_1324;
        line(x0, y0, z0, x1, y0, z0, color, width, flags); line(x0, y0, z1, x1, y0, z1, color, width, flags);
        line(x0, y1, z0, x1, y1, z0, color, width, flags); line(x0, y1, z1, x1, y1, z1, color, width, flags);
        line(x0, y0, z0, x0, y0, z1, color, width, flags); line(x1, y0, z0, x1, y0, z1, color, width, flags);
        line(x0, y1, z0, x0, y1, z1, color, width, flags); line(x1, y1, z0, x1, y1, z1, color, width, flags);
        line(x0, y0, z0, x0, y1, z0, color, width, flags); line(x1, y0, z0, x1, y1, z0, color, width, flags);
        line(x0, y0, z1, x0, y1, z1, color, width, flags); line(x1, y0, z1, x1, y1, z1, color, width, flags);
    }

    /** The six faces of a box. */
    public void fill(class_238 b, int color, int flags) {
        float x0 = (float) b.field_1323, y0 = (float) b.field_1322, z0 = (float) b.field_1321;
        float x1 = (float) b.field_1320, y1 = (float) b.field_1325, z1 = (float) b.field_1324;
        quad(color, flags, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // -Y
        quad(color, flags, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // +Y
        quad(color, flags, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // -Z
        quad(color, flags, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +Z
        quad(color, flags, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -X
        quad(color, flags, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // +X
    }

    /** A convex quad in world coordinates. */
    public void quad(int color, int flags, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
        // Coordinates are copied into a new array.
        quads.add(new Quad(new float[]{x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4}, color, (flags & THROUGH_WALLS) != 0, flags));
    }

    /** A whole chunk column from {@code y0} to {@code y1}; fill and outline are drawn only when their alpha is non-zero. */
    public void chunkColumn(int chunkX, int chunkZ, double y0, double y1, int fillColor, int lineColor, float width, int flags) {
        // Chunk coordinates shift by 4 into blocks. The flag overloads are used, so these parts
        // are never held for grouping.
        class_238 b = new class_238(chunkX << 4, y0, chunkZ << 4, (chunkX << 4) + 16, y1, (chunkZ << 4) + 16);
        if (fillColor >>> 24 != 0) fill(b, fillColor, flags);
        if (lineColor >>> 24 != 0) box(b, lineColor, width, flags);
    }

    /** One chunk footprint at height {@code y}. */
    public void tile(int chunkX, int chunkZ, double y, int fillColor, int lineColor, float width, int flags) {
        tiles(new long[]{class_1923.method_8331(chunkX, chunkZ)}, 1, y, fillColor, lineColor, width, flags);
    }

    /**
     * A whole lattice as one emission; the keys are not copied (see {@link TileBatch}).
     *
     * @param chunkKeys packed chunk positions
     * @param count     how many of {@code chunkKeys} are in use
     */
    public void tiles(long[] chunkKeys, int count, double y, int fillColor, int lineColor, float width, int flags) {
        // Only the array reference is stored, so the first count keys must stay unchanged until
        // flush; a count of zero or less adds nothing.
        if (count > 0) tileBatches.add(new TileBatch(chunkKeys, Math.min(count, chunkKeys.length), (float) y, fillColor, lineColor, width, flags));
    }

    /** A prepared {@link TileSet} as one emission: its cover for the fill, its border for the lines. */
    public void tiles(TileSet set, double y, int fillColor, int lineColor, float width, int flags) {
        // A null or empty set adds nothing.
        if (set != null && set.tiles > 0) tileSets.add(new TileSetDraw(set, (float) y, fillColor, lineColor, width, flags));
    }

    /**
     * @param flags with {@link #THROUGH_WALLS} the label joins the budgeted label stack; otherwise it is drawn
     *              depth-tested, without budgeting
     */
    public void label(class_243 pos, String text, int color, float scale, int flags) {
        if ((flags & THROUGH_WALLS) != 0) labels.add(new Label(pos, text, color, scale, owner));
        else depthLabels.add(new Label(pos, text, color, scale, owner));
    }

    /** A through-walls tracer from just in front of the camera to {@code to}. */
    public void tracer(class_243 to, int color, float width) {
        Vector3fc f = camera.method_19335();
        lines.add(new Line(cam.field_1352 + f.x(), cam.field_1351 + f.y(), cam.field_1350 + f.z(),
                to.field_1352, to.field_1351, to.field_1350, color, width, true, true));
    }

    /** Boolean overload; small boxes of grouping modules are held for grouping at flush. */
    public void box(class_238 b, int color, float width, boolean xray) {
        if (holdBox(b, color, width, xray)) return;
        boxLines(b, color, width, xray);
    }

    /** Emits a box's edges directly, bypassing the grouping hold. */
    private void boxLines(class_238 b, int color, float width, boolean xray) {
        double x0 = b.field_1323, y0 = b.field_1322, z0 = b.field_1321, x1 = b.field_1320, y1 = b.field_1325, z1 = b.field_1324;
        line(x0, y0, z0, x1, y0, z0, color, width, xray); line(x0, y0, z1, x1, y0, z1, color, width, xray);
        line(x0, y1, z0, x1, y1, z0, color, width, xray); line(x0, y1, z1, x1, y1, z1, color, width, xray);
        line(x0, y0, z0, x0, y0, z1, color, width, xray); line(x1, y0, z0, x1, y0, z1, color, width, xray);
        line(x0, y1, z0, x0, y1, z1, color, width, xray); line(x1, y1, z0, x1, y1, z1, color, width, xray);
        line(x0, y0, z0, x0, y1, z0, color, width, xray); line(x1, y0, z0, x1, y1, z0, color, width, xray);
        line(x0, y0, z1, x0, y1, z1, color, width, xray); line(x1, y0, z1, x1, y1, z1, color, width, xray);
    }

    /** Boolean overload; small fills of grouping modules are held for grouping at flush. */
    public void fill(class_238 b, int color, boolean xray) {
        if (holdFill(b, color, xray)) return;
        fillQuads(b, color, xray);
    }

    /** Emits a fill's six quads directly, bypassing the grouping hold. */
    private void fillQuads(class_238 b, int color, boolean xray) {
        float x0 = (float) b.field_1323, y0 = (float) b.field_1322, z0 = (float) b.field_1321;
        float x1 = (float) b.field_1320, y1 = (float) b.field_1325, z1 = (float) b.field_1324;
        quad(color, xray, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // bottom
        quad(color, xray, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // top
        quad(color, xray, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // -z
        quad(color, xray, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +z
        quad(color, xray, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -x
        quad(color, xray, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // +x
    }

    /** A horizontal quad between two corners at height {@code y}. */
    public void flat(double xa, double za, double xb, double zb, double y, int color, boolean xray) {
        float y0 = (float) y;
        quad(color, xray, (float) xa, y0, (float) za, (float) xb, y0, (float) za, (float) xb, y0, (float) zb, (float) xa, y0, (float) zb);
    }

    /** Outlines a block set: only its boundary edges and exposed faces are emitted. */
    public void outline(Collection<class_2338> blocks, int color, float width, boolean xray, int fillAlpha) {
        outline(blocks, color, width, xray, fillAlpha, true);
    }

    /** Fade-in clock per outline, keyed by its lowest block and colour: {first seen, last seen}. */
    private static final Map<Long, long[]> REVEAL = new HashMap<>();
    private static final long REVEAL_MS = 320L;
    private static final long REVEAL_GONE = 1000L; // returns after this long restart the fade-in
    private static long revealPrune;

    private float reveal(long low, int color) {
        if (!style.reveal) return 1f;
        // The key combines the outline's lowest cell with its RGB and ignores alpha, so an outline
        // whose alpha changes keeps one clock.
        long key = low * 31L + (color & 0xFFFFFF);
        long now = System.currentTimeMillis();
        long[] seen = REVEAL.get(key);
        if (seen == null) REVEAL.put(key, seen = new long[]{now, now});
        else if (now - seen[1] > REVEAL_GONE) seen[0] = now; // gone long enough: fade in again
        seen[1] = now;
        // The map is static and shared by every instance. At most every 2 s it drops clocks not
        // seen for over REVEAL_GONE; an outline whose clock was pruned fades in again.
        if (now - revealPrune > 2000L) {
            revealPrune = now;
            REVEAL.values().removeIf(v -> now - v[1] > REVEAL_GONE);
        }
        // The ratio reaches 1 after REVEAL_MS; at 160 ms it is 0.5 before easing.
        return Ui.ease((now - seen[0]) / (float) REVEAL_MS);
    }

    /** {@code fillAlpha} 0 = edges only; {@code lines} false = faces only. */
    public void outline(Collection<class_2338> blocks, int color, float width, boolean xray, int fillAlpha, boolean lines) {
        outline(blocks, color, width, xray, fillAlpha, lines, false);
    }

    /** {@code forceMerge} draws merged geometry even when the style draws per block. */
    public void outline(Collection<class_2338> blocks, int color, float width, boolean xray, int fillAlpha, boolean lines, boolean forceMerge) {
        if (blocks.isEmpty()) return;
        outline(prepare(blocks), color, width, xray, fillAlpha, lines, forceMerge);
    }

    /**
     * Geometry of a set of unit cells, reduced once so it can be drawn every frame without recomputation.
     * Hold it in an {@link OutlineCache} or re-prepare when the set changes.
     */
    public static final class Outline {
        final int[] pos;        // cell x,y,z, one cell per triple
        final byte[] exposed;   // bit0 -y, 1 +y, 2 -z, 3 +z, 4 -x, 5 +x — faces without a neighbour
        final int[] edges;      // boundary edge runs {axis, from, to, u, v}, five ints each, sorted
        final long low;         // smallest packed cell, the key of the reveal clock
        public final int faces; // number of exposed faces

        private Outline(int[] pos, byte[] exposed, int[] edges, long low, int faces) {
            this.pos = pos;
            this.exposed = exposed;
            this.edges = edges;
            this.low = low;
            this.faces = faces;
        }

        /** @return cell count */
        public int blocks() {
            return pos.length / 3;
        }

        /** @return boundary edge runs */
        public int edgeCount() {
            return edges.length / 5;
        }
    }

    /**
     * Caller-held {@link Outline} memo. The geometry is recomputed only when the block list for a key changes;
     * entries not used since the previous {@link #endFrame} are evicted.
     */
    public static final class OutlineCache {
        private record Entry(List<class_2338> blocks, Outline outline, int stamp) {}

        private final Map<Object, Entry> entries = new HashMap<>();
        private int stamp;

        /**
         * @param key    caller-owned identity
         * @param blocks the set as it is now; "same set" is list equality
         * @return geometry for {@code blocks}
         */
        public Outline get(Object key, List<class_2338> blocks) {
            Entry e = entries.get(key);
            // "Same set" means List.equals, so the same blocks in a different order count as a
            // change and are prepared again.
            if (e != null && e.blocks.equals(blocks)) {
                // Records are immutable, so a fresh Entry carries the current stamp; the put below
                // stores it.
                if (e.stamp != stamp) e = new Entry(e.blocks, e.outline, stamp); // mark as used this frame
            } else {
                e = new Entry(blocks, R3.prepare(blocks), stamp);
            }
            entries.put(key, e);
            return e.outline;
        }

        /** Evicts entries not used since the last call. */
        public void endFrame() {
            // Entries touched since the previous call carry the old stamp and survive. The counter
            // then advances, so next frame's touches can be told apart.
            int now = stamp++;
            entries.values().removeIf(e -> e.stamp != now);
        }

        /** Drops every entry. */
        public void clear() {
            entries.clear();
        }
    }

    private static final Outline NO_OUTLINE = new Outline(new int[0], new byte[0], new int[0], Long.MAX_VALUE, 0);

    /** Reduces a set of unit cells to drawable geometry. */
    public static Outline prepare(Collection<class_2338> blocks) {
        if (blocks.isEmpty()) return NO_OUTLINE;
        Set<Long> set = new HashSet<>();
        // Collecting into a set removes duplicate blocks. The sorted keys make the cell order
        // stable and put the lowest key in keys[0], which keys the reveal clock.
        for (class_2338 p : blocks) set.add(p.method_10063());
        long[] keys = new long[set.size()];
        int n = 0;
        for (long k : set) keys[n++] = k;
        Arrays.sort(keys);
        int[] pos = new int[n * 3];
        byte[] exposed = new byte[n];
        int faces = 0;
        for (int i = 0; i < n; i++) {
            int x = class_2338.method_10061(keys[i]), y = class_2338.method_10071(keys[i]), z = class_2338.method_10083(keys[i]);
            pos[i * 3] = x;
            pos[i * 3 + 1] = y;
            pos[i * 3 + 2] = z;
            int m = 0;
            if (!set.contains(class_2338.method_10064(x, y - 1, z))) m |= 1;
            if (!set.contains(class_2338.method_10064(x, y + 1, z))) m |= 1 << 1;
            if (!set.contains(class_2338.method_10064(x, y, z - 1))) m |= 1 << 2;
            if (!set.contains(class_2338.method_10064(x, y, z + 1))) m |= 1 << 3;
            if (!set.contains(class_2338.method_10064(x - 1, y, z))) m |= 1 << 4;
            if (!set.contains(class_2338.method_10064(x + 1, y, z))) m |= 1 << 5;
            exposed[i] = (byte) m;
            faces += Integer.bitCount(m);
        }
        List<int[]> e = edges(set);
        e.sort((a, b) -> { // by axis, then the fixed pair, then start
            // Edge runs are ordered by axis, then the fixed u and v, then the start coordinate.
            for (int c : new int[]{0, 3, 4, 1}) if (a[c] != b[c]) return Integer.compare(a[c], b[c]);
            return 0;
        });
        int[] flat = new int[e.size() * 5];
        for (int i = 0; i < e.size(); i++) System.arraycopy(e.get(i), 0, flat, i * 5, 5);
        return new Outline(pos, exposed, flat, keys[0], faces);
    }

    /** Draws a prepared {@link Outline}. */
    public void outline(Outline o, int color, float width, boolean xray, int fillAlpha) {
        outline(o, color, width, xray, fillAlpha, true, false);
    }

    public void outline(Outline o, int color, float width, boolean xray, int fillAlpha, boolean lines) {
        outline(o, color, width, xray, fillAlpha, lines, false);
    }

    public void outline(Outline o, int color, float width, boolean xray, int fillAlpha, boolean lines, boolean forceMerge) {
        // Empty outlines, NO_OUTLINE among them, draw nothing and never start a reveal clock.
        if (o.pos.length == 0) return;
        float in = reveal(o.low, color);
        // The reveal scales both the line colour and the fill alpha, so fills fade in together
        // with the edges.
        if (in < 1f) {
            color = Colors.fade(color, in);
            fillAlpha = Math.round(fillAlpha * in);
        }
        int[] pos = o.pos;
        // The per-block path goes through the boolean fill and box overloads, so while
        // decluttering a grouping owner's cells can be held and grouped like any small box. The
        // merged path below adds quads and lines directly and is never held.
        if (!forceMerge && !style.merge) {
            for (int i = 0; i < pos.length; i += 3) {
                class_238 b = new class_238(pos[i], pos[i + 1], pos[i + 2], pos[i] + 1, pos[i + 1] + 1, pos[i + 2] + 1);
                if (fillAlpha > 0) fill(b, (color & 0xFFFFFF) | (fillAlpha << 24), xray);
                if (lines) box(b, color, width, xray);
            }
            return;
        }
        // Only the faces flagged in exposed are emitted. The bit order is the one documented on
        // Outline.exposed, so each test must stay paired with its face.
        if (fillAlpha > 0) {
            int fc = (color & 0xFFFFFF) | (fillAlpha << 24);
            for (int i = 0; i < o.exposed.length; i++) {
                int m = o.exposed[i];
                float x0 = pos[i * 3], y0 = pos[i * 3 + 1], z0 = pos[i * 3 + 2];
                float x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
                if ((m & 1) != 0) quad(fc, xray, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
                if ((m & 2) != 0) quad(fc, xray, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
                if ((m & 4) != 0) quad(fc, xray, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
                if ((m & 8) != 0) quad(fc, xray, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
                if ((m & 16) != 0) quad(fc, xray, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
                if ((m & 32) != 0) quad(fc, xray, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
            }
        }
        if (lines) {
            int[] e = o.edges;
            for (int i = 0; i < e.length; i += 5) {
                // Axis 0 runs along x at (y, z) = (u, v), axis 1 along y at (x, z), and axis 2
                // along z at (x, y). edgeLines decodes runs the same way.
                switch (e[i]) {
                    case 0 -> line(e[i + 1], e[i + 3], e[i + 4], e[i + 2], e[i + 3], e[i + 4], color, width, xray);
                    case 1 -> line(e[i + 3], e[i + 1], e[i + 4], e[i + 3], e[i + 2], e[i + 4], color, width, xray);
                    default -> line(e[i + 3], e[i + 4], e[i + 1], e[i + 3], e[i + 4], e[i + 2], color, width, xray);
                }
            }
        }
    }

    /** Draws edge runs as returned by {@link #edges}, the same way the outline path does. */
    public void edgeLines(List<int[]> edges, int color, float width, boolean xray) {
        for (int[] e : edges) {
            switch (e[0]) {
                case 0 -> line(e[1], e[3], e[4], e[2], e[3], e[4], color, width, xray);
                case 1 -> line(e[3], e[1], e[4], e[3], e[2], e[4], color, width, xray);
                default -> line(e[3], e[4], e[1], e[3], e[4], e[2], color, width, xray);
            }
        }
    }

    /**
     * A site pillar. With an active declutter policy it is skipped near a site, and otherwise drawn as one
     * vertical line fading in over 48 blocks past {@link Policy#columnFade()}; without one it is a box and fill.
     */
    public void column(class_238 legacy, int lineColor, float legacyWidth, int fillColor, double pillarX, double pillarZ) {
        Policy bf = policy;
        if (bf == null || !bf.declutterOn()) {
            if (fillColor != 0) fill(legacy, fillColor, true);
            box(legacy, lineColor, legacyWidth, true);
            return;
        }
        if (bf.siteNear(pillarX, pillarZ)) {
            columnsSkippedNow++;
            return; // skipped, but counted
        }
        double d = Math.hypot(pillarX - cam.field_1352, pillarZ - cam.field_1350);
        float a = (float) Math.max(0.0, Math.min(1.0, (d - bf.columnFade()) / 48.0));
        if (a <= 0f) return;
        line(pillarX, legacy.field_1322, pillarZ, pillarX, legacy.field_1325, pillarZ, Colors.fade(lineColor, a), 1.4f, true);
    }

    /** Edge line key: axis and the two fixed coordinates. */
    private record EdgeKey(int axis, int u, int v) {}

    /** Custom geometry drawn during {@link #flush}, given the camera position. */
    public interface Custom {
        void draw(class_4587.class_4665 pose, class_4597 buffers, float cx, float cy, float cz);
    }

    /**
     * Boundary edges of a unit-cube set as {@code {axis, from, to, u, v}} runs: {@code from..to} along
     * {@code axis}, {@code u, v} the fixed coordinates. Adjacent unit edges on one line merge into one run.
     */
    public static List<int[]> edges(Set<Long> set) {
        Map<EdgeKey, List<Integer>> runs = new HashMap<>();
        for (long k : set) {
            int x = class_2338.method_10061(k), y = class_2338.method_10071(k), z = class_2338.method_10083(k);
            for (int a = 0; a <= 1; a++) {
                for (int b = 0; b <= 1; b++) {
                    int da = a == 1 ? 1 : -1;
                    int db = b == 1 ? 1 : -1;
                    // For each cell, the four edges parallel to each axis are tested. a picks the
                    // lower or upper fixed coordinate, and da or db points to the neighbour across
                    // that side. A kept edge is recorded by its start along the axis.
                    if (keep(set, x, y + da, z, x, y, z + db, x, y + da, z + db))
                        runs.computeIfAbsent(new EdgeKey(0, y + a, z + b), q -> new ArrayList<>()).add(x);
                    if (keep(set, x + da, y, z, x, y, z + db, x + da, y, z + db))
                        runs.computeIfAbsent(new EdgeKey(1, x + a, z + b), q -> new ArrayList<>()).add(y);
                    if (keep(set, x + da, y, z, x, y + db, z, x + da, y + db, z))
                        runs.computeIfAbsent(new EdgeKey(2, x + a, y + b), q -> new ArrayList<>()).add(z);
                }
            }
        }
        List<int[]> out = new ArrayList<>();
        for (var e : runs.entrySet()) {
            List<Integer> l = e.getValue();
            // Sorted starts that follow on by one merge into a run; starts 3, 4, 5, 7 on one line
            // give the runs [3, 6) and [7, 8).
            l.sort(null);
            int from = l.get(0), to = from + 1;
            for (int i = 1; i < l.size(); i++) {
                int c = l.get(i);
                if (c == to) {
                    to = c + 1;
                } else {
                    out.add(new int[]{e.getKey().axis, from, to, e.getKey().u, e.getKey().v});
                    from = c;
                    to = c + 1;
                }
            }
            out.add(new int[]{e.getKey().axis, from, to, e.getKey().u, e.getKey().v});
        }
        return out;
    }

    /**
     * An edge is on the boundary when both face neighbours beside it are absent (outer corner), or both are
     * present and the diagonal one is absent (inner corner).
     */
    private static boolean keep(Set<Long> s, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3) {
        boolean n1 = s.contains(class_2338.method_10064(x1, y1, z1));
        boolean n2 = s.contains(class_2338.method_10064(x2, y2, z2));
        if (!n1 && !n2) return true;
        return n1 && n2 && !s.contains(class_2338.method_10064(x3, y3, z3));
    }

    private final List<Custom> customs = new ArrayList<>();

    /** Number of {@link #flush} calls; the silhouette cache ages its entries by it. */
    public static long flushes;
    /** Silhouette cache hits and misses in the last flush. */
    public static int dCacheHit;
    public static int dCacheMiss;

    public void custom(Custom c) {
        customs.add(c);
    }

    /**
     * v is stored as given, and flush reads its first twelve values, so it must hold four xyz
     * corners and stay unchanged until flush.
     */
    public void quad(int color, boolean xray, float... v) {
        quads.add(new Quad(v, color, xray));
    }

    /** A label through the budgeted label stack. */
    public void label(class_243 pos, String text, int color) {
        labels.add(new Label(pos, text, color, 1f, owner));
    }

    public void label(class_243 pos, String text, int color, float scale) {
        labels.add(new Label(pos, text, color, scale, owner));
    }

    public boolean empty() {
        // Held boxes and pending fills count as content because flush turns them into geometry.
        return customs.isEmpty() && lines.isEmpty() && quads.isEmpty() && labels.isEmpty() && sboxes.isEmpty() && pendingFill.isEmpty() && tileBatches.isEmpty() && tileSets.isEmpty() && depthLabels.isEmpty();
    }

    /** Draws everything queued this frame: normal pass, then through-walls pass, then labels. */
    public void flush(class_4587 ps, class_4597 src) {
        flushes++;
        dLabelsHidden = 0;
        // Held boxes are resolved first, so the lines, quads and labels they produce are counted
        // and drawn this frame. Without declutter nothing is held, and the group counters are
        // zeroed.
        if (style.declutter) resolveBoxes(); else dLabelsReplaced = dDropped = dGroups = dDrawn = dIn = 0;
        dLines = lines.size();
        dQuads = quads.size();
        Perf.add("R3 lines (count)", lines.size());
        Perf.add("R3 quads (count)", quads.size());
        if (measure) {
            outlineMin = Float.MAX_VALUE;
            outlineMax = 0;
            fillMin = 255;
            fillMax = 0;
            // Tracers are left out of the outline width range.
            for (Line l : lines) {
                if (!l.tracer) {
                    outlineMin = Math.min(outlineMin, l.width);
                    outlineMax = Math.max(outlineMax, l.width);
                }
            }
            for (Quad q : quads) { int al = q.color >>> 24; fillMin = Math.min(fillMin, al); fillMax = Math.max(fillMax, al); }
        }

        class_4587.class_4665 pose = ps.method_23760();
        float cx = (float) cam.field_1352, cy = (float) cam.field_1351, cz = (float) cam.field_1350;
        // Custom geometry is drawn before both passes.
        for (Custom c : customs) c.draw(pose, src, cx, cy, cz);
        dTileRects = 0;
        dTiles = 0;
        dTilesIn = 0;
        for (TileBatch b : tileBatches) dTilesIn += b.count;
        for (TileSetDraw d : tileSets) dTilesIn += d.set.tiles;
        Vector3fc look = camera.method_19335();
        float fx = look.x(), fy = look.y(), fz = look.z();
        for (boolean xray : new boolean[]{false, true}) {
            boolean tileFills = false, tileLines = false;
            for (TileBatch b : tileBatches) {
                if (((b.flags & THROUGH_WALLS) != 0) != xray) continue;
                tileFills |= b.fill >>> 24 != 0;
                tileLines |= b.line >>> 24 != 0;
            }
            for (TileSetDraw d : tileSets) {
                if (((d.flags & THROUGH_WALLS) != 0) != xray) continue;
                tileFills |= d.fill >>> 24 != 0;
                tileLines |= d.line >>> 24 != 0;
            }
            // Fills first, then lines, each submitted before the next.
            if (tileFills || quads.stream().anyMatch(q -> q.xray == xray)) {
                class_4588 vc = src.method_73477(Pipelines.quads(xray));
                boolean fadeFills = style.fillsFade;
                for (Quad q : quads) {
                    if (q.xray != xray) continue;
                    float[] v = q.v;
                    int col = q.color;
                    if (fadeFills || (q.flags & R3.FADE) != 0) {
                        // The fade distance uses the midpoint of the first and third corners,
                        // which is the centre of a parallelogram.
                        double mx = (v[0] + v[6]) / 2f - cx, my = (v[1] + v[7]) / 2f - cy, mz = (v[2] + v[8]) / 2f - cz;
                        double dFill = Math.sqrt(mx * mx + my * my + mz * mz);
                        // Quads added without flags follow the style's own fade; flagged quads
                        // follow NO_FADE and FADE.
                        col = Colors.fade(col, q.flags == 0 ? style.fade(dFill) : strength(q.flags, dFill, fadeFills));
                    }
                    for (int i = 0; i < 12; i += 3) vc.method_56824(pose, v[i] - cx, v[i + 1] - cy, v[i + 2] - cz).method_39415(col);
                }
                // One quad per tile; tiles whose centre lies more than 24 blocks behind the camera plane are skipped.
                for (TileBatch b : tileBatches) {
                    if (((b.flags & THROUGH_WALLS) != 0) != xray || b.fill >>> 24 == 0) continue;
                    boolean fades = (b.flags & NO_FADE) == 0 && (fadeFills || (b.flags & FADE) != 0);
                    float y = b.y - cy;
                    long[] keys = b.keys;
                    for (int i = 0; i < b.count; i++) {
                        float x0 = (class_1923.method_8325(keys[i]) << 4) - cx;
                        float z0 = (class_1923.method_8332(keys[i]) << 4) - cz;
                        float mx = x0 + 8f, mz = z0 + 8f;
                        // The cull uses the signed distance of the tile centre along the look
                        // vector. The 24-block margin still draws tiles that lie partly behind the
                        // camera.
                        if (mx * fx + y * fy + mz * fz < -24f) continue; // behind the camera plane
                        int col = fades ? Colors.fade(b.fill, fadeAt(Math.sqrt(mx * mx + y * y + mz * mz))) : b.fill;
                        vc.method_56824(pose, x0, y, z0).method_39415(col);
                        vc.method_56824(pose, x0 + 16f, y, z0).method_39415(col);
                        vc.method_56824(pose, x0 + 16f, y, z0 + 16f).method_39415(col);
                        vc.method_56824(pose, x0, y, z0 + 16f).method_39415(col);
                        dTiles++;
                    }
                }
                // Tile sets emit their fill cover rectangles.
                for (TileSetDraw d : tileSets) {
                    if (((d.flags & THROUGH_WALLS) != 0) != xray || d.fill >>> 24 == 0) continue;
                    boolean fades = (d.flags & NO_FADE) == 0 && (fadeFills || (d.flags & FADE) != 0);
                    float y = d.y - cy;
                    int[] rc = d.set.rects;
                    for (int i = 0; i < rc.length; i += 4) {
                        float x0 = (rc[i] << 4) - cx;
                        float z0 = (rc[i + 1] << 4) - cz;
                        float x1 = (rc[i + 2] << 4) - cx;
                        float z1 = (rc[i + 3] << 4) - cz;
                        float mx = (x0 + x1) / 2f, mz = (z0 + z1) / 2f;
                        // Rectangles reach 128 blocks on a side, so their centres get a wider
                        // margin than single tiles.
                        if (mx * fx + y * fy + mz * fz < -128f) continue; // rect centre behind the camera plane
                        int col = fades ? Colors.fade(d.fill, fadeAt(Math.sqrt(mx * mx + y * y + mz * mz))) : d.fill;
                        vc.method_56824(pose, x0, y, z0).method_39415(col);
                        vc.method_56824(pose, x1, y, z0).method_39415(col);
                        vc.method_56824(pose, x1, y, z1).method_39415(col);
                        vc.method_56824(pose, x0, y, z1).method_39415(col);
                        dTileRects++;
                    }
                    // Set tiles are counted whole even when some rectangles are culled; batches
                    // count only the tiles they draw.
                    dTiles += d.set.tiles;
                }
                long tq = System.nanoTime();
                // Submitting here ends the fill batch before this pass's lines begin.
                if (src instanceof class_4597.class_4598 bs) bs.method_22994(Pipelines.quads(xray));
                Perf.add("R3 submit quads", System.nanoTime() - tq);
            }

            // Depth cue: a through-walls line is also drawn depth-tested in the normal pass at full strength,
            // while its through-walls copy is dimmed.
            boolean cue = style.depth;
            // A through-walls line also opens the normal pass when the depth cue applies, even if
            // no normal line exists.
            boolean any = tileLines || lines.stream().anyMatch(l -> l.xray == xray
                    || (cue && l.xray && !xray && (l.flags & PLAIN_LINES) == 0));
            if (any) {
                class_4588 vc = src.method_73477(Pipelines.lines(xray));
                boolean glow = style.glow;
                for (Line l : lines) {
                    boolean plain = (l.flags & PLAIN_LINES) != 0;
                    // The normal pass also draws through-walls lines, depth-tested, as the cue;
                    // the through-walls pass draws only lines that have xray set.
                    if (l.xray != xray && !(cue && l.xray && !xray && !plain)) continue;
                    double x1 = l.x1 - cam.field_1352, y1 = l.y1 - cam.field_1351, z1 = l.z1 - cam.field_1350;
                    double x2 = l.x2 - cam.field_1352, y2 = l.y2 - cam.field_1351, z2 = l.z2 - cam.field_1350;
                    double mx = (x1 + x2) / 2.0, my = (y1 + y2) / 2.0, mz = (z1 + z2) / 2.0;
                    double d = Math.sqrt(mx * mx + my * my + mz * mz);
                    float a = (l.flags & (NO_FADE | FADE)) == 0 ? style.fade(d) : strength(l.flags, d, false);
                    // Only the through-walls copy is dimmed, to 38 %. The depth-tested copy keeps
                    // full strength, so hidden parts look fainter than visible ones.
                    if (cue && l.xray && xray && !plain) a *= 0.38f;
                    int col = Colors.fade(l.color, a);
                    float w = style.widthAt(l.width, d);
                    // Glow: a wide faint copy under the line; not on tracers or plain lines.
                    if (glow && !l.tracer && !plain) lineVerts(vc, pose, x1, y1, z1, x2, y2, z2, Colors.fade(col, 0.18f), w * 3f);
                    lineVerts(vc, pose, x1, y1, z1, x2, y2, z2, col, w);
                }
                for (TileBatch b : tileBatches) {
                    if (((b.flags & THROUGH_WALLS) != 0) != xray || b.line >>> 24 == 0) continue;
                    // style.fade(200) below 1 serves as a probe that the style fades at all. Tile
                    // lines then use fadeAt rather than the style curve.
                    boolean fades = (b.flags & NO_FADE) == 0 && (style.fade(200.0) < 1f || (b.flags & FADE) != 0);
                    double y = b.y - cam.field_1351;
                    long[] keys = b.keys;
                    for (int i = 0; i < b.count; i++) {
                        double x0 = (class_1923.method_8325(keys[i]) << 4) - cam.field_1352;
                        double z0 = (class_1923.method_8332(keys[i]) << 4) - cam.field_1350;
                        double mx = x0 + 8, mz = z0 + 8;
                        if (mx * fx + y * fy + mz * fz < -24) continue; // same plane cull as the fills
                        double d = Math.sqrt(mx * mx + y * y + mz * mz);
                        int col = fades ? Colors.fade(b.line, fadeAt(d)) : b.line;
                        float w = style.widthAt(b.width, d);
                        lineVerts(vc, pose, x0, y, z0, x0 + 16, y, z0, col, w);
                        lineVerts(vc, pose, x0 + 16, y, z0, x0 + 16, y, z0 + 16, col, w);
                        lineVerts(vc, pose, x0 + 16, y, z0 + 16, x0, y, z0 + 16, col, w);
                        lineVerts(vc, pose, x0, y, z0 + 16, x0, y, z0, col, w);
                    }
                }
                for (TileSetDraw d : tileSets) {
                    if (((d.flags & THROUGH_WALLS) != 0) != xray || d.line >>> 24 == 0) continue;
                    boolean fades = (d.flags & NO_FADE) == 0 && (style.fade(200.0) < 1f || (d.flags & FADE) != 0);
                    double y = d.y - cam.field_1351;
                    int[] bd = d.set.border;
                    for (int i = 0; i < bd.length; i += 4) {
                        double x0 = (bd[i] << 4) - cam.field_1352;
                        double z0 = (bd[i + 1] << 4) - cam.field_1350;
                        double x1 = (bd[i + 2] << 4) - cam.field_1352;
                        double z1 = (bd[i + 3] << 4) - cam.field_1350;
                        double mx = (x0 + x1) / 2.0, mz = (z0 + z1) / 2.0;
                        if (mx * fx + y * fy + mz * fz < -128) continue; // edge midpoint behind the camera plane
                        double dist = Math.sqrt(mx * mx + y * y + mz * mz);
                        lineVerts(vc, pose, x0, y, z0, x1, y, z1, fades ? Colors.fade(d.line, fadeAt(dist)) : d.line, style.widthAt(d.width, dist));
                    }
                }

                long tl = System.nanoTime();
                if (src instanceof class_4597.class_4598 bs) bs.method_22994(Pipelines.lines(xray));
                Perf.add("R3 submit lines", System.nanoTime() - tl);
            }
        }
        if (measure) {
            columnsNear = 0;
            for (Line l : lines) {
                // Tall means a vertical extent over 128 blocks; nearness is measured horizontally
                // only.
                if (Math.abs(l.y2 - l.y1) <= 128) continue;
                double mx = (l.x1 + l.x2) / 2 - cam.field_1352, mz = (l.z1 + l.z2) / 2 - cam.field_1350;
                if (mx * mx + mz * mz <= 48 * 48) columnsNear++;
            }
        }
        columnsSkipped = columnsSkippedNow;
        dDepthLabels = depthLabels.size();
        if (!depthLabels.isEmpty()) {
            for (Label l : depthLabels) {
                // Depth labels use a different text layer mode from the budgeted ones. They are
                // drawn and flushed first, without budget, nudge or lift.
                drawLabel(ps, src, l, 0f, class_327.class_6415.field_33993);
            }
            if (src instanceof class_4597.class_4598 bs) bs.method_22993();
        }
        long tb = System.nanoTime();
        List<Label> show = budget();
        // The policy budget runs first, and style declutter then filters its output again.
        if (style.declutter) show = declutterLabels(show);
        Perf.add("R3 label budget", System.nanoTime() - tb);
        if (!show.isEmpty()) {
            long tn = System.nanoTime();
            nudge(show);
            Perf.add("R3 label nudge", System.nanoTime() - tn);
            if (style.labelBacking) {
                class_4588 vc = src.method_73477(Pipelines.quads(true));
                // All pills are emitted and submitted before any text, so text draws over its
                // backing. Only the first NUDGE_MAX labels have a lift.
                for (int i = 0; i < show.size(); i++) drawPill(ps, vc, show.get(i), i < NUDGE_MAX ? nudgeUp[i] : 0f);
                if (src instanceof class_4597.class_4598 bs) bs.method_22994(Pipelines.quads(true));
            }
            for (int i = 0; i < show.size(); i++) drawLabel(ps, src, show.get(i), i < NUDGE_MAX ? nudgeUp[i] : 0f);
            if (measure) {
                List<float[]> rs = new ArrayList<>();
                List<String> ts = new ArrayList<>();
                List<Boolean> nm = new ArrayList<>();
                for (int i = 0; i < show.size(); i++) {
                    float[] r = rect(show.get(i), i < NUDGE_MAX ? nudgeUp[i] : 0f);
                    if (r != null) {
                        rs.add(r);
                        ts.add(show.get(i).text);
                        nm.add(kind(show.get(i).owner) == 0);
                    }
                }
                dLabelNames = nm;
                dLabelRects = rs;
                dTexts = ts;
            }
            if (src instanceof class_4597.class_4598 bs) bs.method_22993();
        } else if (measure) {
            dLabelNames = List.of();
            dLabelRects = List.of();
            dTexts = List.of();
        }
    }

    /** Texts of the labels drawn in the last frame; measurement only. */
    public static List<String> dTexts = List.of();

    public static int dLabelsShifted;
    public static int dIn;
    public static int dDrawn;
    public static int dGroups;
    public static int dDropped;
    public static int dLabelsReplaced;
    public static int dLabelsHidden;
    public static int dLines;
    public static int dQuads;

    // Screen rects and name flags of the drawn labels — measurement only, filled when {@link #measure} is on.
    public static List<float[]> dLabelRects = List.of();
    public static List<String> dCardsSeen = List.of();
    public static List<Boolean> dLabelNames = List.of();
    public static final int GROUP_EXTENT = 24;
    public static final float GROUP_LABEL = 1.9F;
    public static long dResolveNs;
    public static List<List<int[]>> dGroupEdges = new ArrayList<>();

    // Grouping: nearby small boxes of the same source become one outline with a count label.
    private static boolean small(class_238 b) {
        return b.method_17939() <= 3 && b.method_17940() <= 3 && b.method_17941() <= 3;
    }

    /** Small boxes of modules that group boxes are held while decluttering. */
    private boolean holdable(class_238 b) {
        // Holding needs declutter on, an owner that groups boxes, and a box at most 3 on each
        // axis.
        return style.declutter && owner != null && owner.groupsBoxes() && small(b);
    }

    private boolean holdFill(class_238 b, int color, boolean xray) {
        if (!holdable(b)) return false;
        pendingFill.put(b, new int[]{color, xray ? 1 : 0});
        return true;
    }

    private boolean holdBox(class_238 b, int color, float width, boolean xray) {
        if (!holdable(b)) return false;
        // Pairing needs the fill to come first: a box picks up a pending fill with an equal
        // bounding box. A fill issued after its box stays pending and becomes a separate fill-only
        // entry.
        int[] f = pendingFill.remove(b);
        sboxes.add(new SBox(b, color, width, f == null ? 0 : f[0], xray, owner, kind));
        return true;
    }

    private static final class Item {
        class_238 b;
        int n = 1;
        SBox first;
        boolean group; // a merged group of at least groupMin boxes
        double dist;
        Label label;
        Set<Long> cells; // member cell keys — groups only; the silhouette is derived from them
        long sig; // hash of the cells and line colour — the silhouette cache key

        Item(class_238 b, SBox first) {
            this.b = b;
            this.first = first;
        }
    }

    /** Distance from a point to a box; zero inside it. */
    private static double boxDist(class_238 b, class_243 p) {
        // Each axis contributes its gap outside the box, zero when the point is within that axis's
        // range.
        double dx = Math.max(0, Math.max(b.field_1323 - p.field_1352, p.field_1352 - b.field_1320));
        double dy = Math.max(0, Math.max(b.field_1322 - p.field_1351, p.field_1351 - b.field_1325));
        double dz = Math.max(0, Math.max(b.field_1321 - p.field_1350, p.field_1350 - b.field_1324));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** {@code n} followed by the noun with an "s" appended unless it already ends in one. */
    private static String plural(String noun, int n) {
        return n + " " + (noun.endsWith("s") ? noun : noun + "s");
    }

    /** Path-compressed find. */
    private static int find(int[] up, int i) {
        while (up[i] != i) {
            // Path halving: each step links a node to its grandparent, which shortens later finds.
            up[i] = up[up[i]];
            i = up[i];
        }
        return i;
    }

    private void resolveBoxes() {
        long t0 = System.nanoTime();
        try {
            resolveBoxes0();
        } finally {
            // Timing is recorded in finally, so it is kept even when resolving throws.
            long dt = System.nanoTime() - t0;
            dResolveNs = dt;
            Perf.add("R3 declutter", dt);
        }
    }

    private void resolveBoxes0() {
        dCacheHit = dCacheMiss = 0;
        dGroupEdges = new ArrayList<>();
        // Fills whose box never arrived become fill-only entries with line colour 0. They take the
        // owner current at flush time and no kind.
        for (var e : pendingFill.entrySet())
            sboxes.add(new SBox(e.getKey(), 0, 0, e.getValue()[0], e.getValue()[1] == 1, owner, null));
        pendingFill.clear();
        int n = sboxes.size();
        dIn = n;
        dDrawn = dGroups = dDropped = dLabelsReplaced = 0;
        if (n == 0) return;
        boolean groupOn = style.groupBoxes;
        int min = style.groupMin;

        // Union-find over boxes; fewer than groupMin members stay singles.
        int[] up = new int[n];
        for (int i = 0; i < n; i++) up[i] = i;
        double[][] ext = new double[n][6];
        for (int i = 0; i < n; i++) {
            class_238 b = sboxes.get(i).b;
            ext[i] = new double[]{b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324};
        }
        if (groupOn) {
            Map<Long, List<Integer>> cells = new HashMap<>();
            for (int i = 0; i < n; i++) {
                class_243 c = sboxes.get(i).b.method_1005();
                // Box centres are bucketed into cells of 2 blocks; only the 27 surrounding buckets
                // are searched for partners.
                cells.computeIfAbsent(cellKey((int) Math.floor(c.field_1352 / 2), (int) Math.floor(c.field_1351 / 2), (int) Math.floor(c.field_1350 / 2)), key -> new ArrayList<>()).add(i);
            }
            for (int i = 0; i < n; i++) {
                SBox a = sboxes.get(i);
                class_243 c = a.b.method_1005();
                int cx = (int) Math.floor(c.field_1352 / 2), cy = (int) Math.floor(c.field_1351 / 2), cz = (int) Math.floor(c.field_1350 / 2);
                class_238 near = a.b.method_1014(0.3);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            List<Integer> cell = cells.get(cellKey(cx + dx, cy + dy, cz + dz));
                            if (cell == null) continue;
                            for (int j : cell) {
                                // Each pair is visited once, from its lower index.
                                if (j <= i) continue;
                                SBox b = sboxes.get(j);
                                // Two boxes join only with the same owner (by identity), the same
                                // pass, the same line RGB, the same kind, and lines on both or on
                                // neither. They must also touch once one is grown by 0.3 blocks.
                                if (b.owner != a.owner || b.xray != a.xray
                                        || (b.lineColor & 0xFFFFFF) != (a.lineColor & 0xFFFFFF)
                                        || (b.lineColor == 0) != (a.lineColor == 0)
                                        || !Objects.equals(b.kind, a.kind)
                                        || !near.method_994(b.b)) continue;
                                // Union hangs rb under ra, so ext[ra] holds the running bounds of
                                // the merged set.
                                int ra = find(up, i);
                                int rb = find(up, j);
                                if (ra == rb) continue;
                                double[] ea = ext[ra];
                                double[] eb = ext[rb];
                                // A merged group may not exceed 24 blocks on any axis.
                                boolean ok = true;
                                // The test uses the combined bounds, so a chain of boxes stops
                                // growing once it would pass 24 blocks on an axis. A rejected box
                                // can still join another set.
                                for (int k = 0; k < 3; k++)
                                    if (Math.max(ea[k + 3], eb[k + 3]) - Math.min(ea[k], eb[k]) > GROUP_EXTENT) ok = false;
                                if (ok) {
                                    up[rb] = ra;
                                    for (int k = 0; k < 3; k++) {
                                        ea[k] = Math.min(ea[k], eb[k]);
                                        ea[k + 3] = Math.max(ea[k + 3], eb[k + 3]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // LinkedHashMap keeps roots in first-seen order. The first member is then the
        // lowest-indexed box, and its colours, width, owner and kind stand for the whole group.
        Map<Integer, List<Integer>> byRoot = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) byRoot.computeIfAbsent(find(up, i), k -> new ArrayList<>()).add(i);
        List<Item> groups = new ArrayList<>();
        List<Item> singles = new ArrayList<>();
        List<Label> add = new ArrayList<>();
        List<class_238> groupBounds = new ArrayList<>();
        List<dev.vantage.core.Module> groupOwners = new ArrayList<>();
        for (var e : byRoot.entrySet()) {
            List<Integer> m = e.getValue();
            SBox f = sboxes.get(m.get(0));
            // Sets with fewer than groupMin members are drawn as singles. With grouping off, every
            // box is its own root.
            if (m.size() < min) {
                for (int i : m) {
                    SBox sb = sboxes.get(i);
                    Item it = new Item(sb.b, sb);
                    it.dist = boxDist(sb.b, cam);
                    singles.add(it);
                }
                continue;
            }
            double[] x = ext[e.getKey()];
            class_238 gb = new class_238(x[0], x[1], x[2], x[3], x[4], x[5]);
            // With a null kind and an owner named "Chests", five boxes read "5 chests"; a noun
            // already ending in "s" is kept as it is.
            String noun = f.kind != null ? f.kind : (f.owner == null ? "marks" : f.owner.name.toLowerCase());
            String text = plural(noun, m.size());
            // Bounds grown by 2.5 blocks mark where this owner's ordinary labels give way to the
            // group label.
            groupBounds.add(gb.method_1014(2.5));
            groupOwners.add(f.owner);
            // When the camera is inside the group bounds grown by 0.5, no group outline is drawn.
            // Up to ten nearest members join the singles and still count against maxBoxes.
            if (gb.method_1014(0.5).method_1006(cam)) {
                // Camera inside the group: draw the nearest ten members singly, labelled at the nearest one.
                List<Integer> byD = new ArrayList<>(m);
                byD.sort(Comparator.comparingDouble(idx -> sboxes.get(idx).b.method_1005().method_1025(cam)));
                for (int k = 0; k < Math.min(10, byD.size()); k++) {
                    SBox sb = sboxes.get(byD.get(k));
                    Item it = new Item(sb.b, sb);
                    it.dist = boxDist(sb.b, cam);
                    singles.add(it);
                }
                class_238 nb = sboxes.get(byD.get(0)).b;
                // Boost 30 marks a group label: it ranks above ordinary labels of its class and is
                // exempt from shrinking while decluttering.
                add.add(new Label(
                        new class_243(nb.method_1005().field_1352, nb.field_1325 + 0.7, nb.method_1005().field_1350),
                        text, f.lineColor != 0 ? f.lineColor : f.fillColor, GROUP_LABEL, f.owner, 30));
                continue;
            }
            Item it = new Item(gb, f);
            it.n = m.size();
            it.group = true;
            it.dist = boxDist(gb, cam);
            it.cells = new HashSet<>();
            // Cells come from the block at each member's centre, so members sharing one block
            // count once.
            for (int i : m) it.cells.add(class_2338.method_49638(sboxes.get(i).b.method_1005()).method_10063());
            // Order-independent hash over {count + cells + colour} — the key {@code silhouette} caches by.
            long h = it.cells.size();
            // Summing per-cell mixes makes the hash independent of iteration order. The cell count
            // and the line RGB are folded in as well.
            for (long c : it.cells) h += (c ^ (c >>> 29)) * 0x9E3779B97F4A7C15L;
            it.sig = h * 31L + (f.lineColor & 0xFFFFFF);
            groups.add(it);
            // Group labels are only created within 200 blocks.
            if (it.dist < 200) {
                it.label = new Label(
                        new class_243((x[0] + x[3]) / 2, x[4] + 0.6, (x[2] + x[5]) / 2), text,
                        f.lineColor != 0 ? f.lineColor : f.fillColor, GROUP_LABEL, f.owner, 30);
            }
        }
        // Drop ordinary labels of the same owner that lie inside a group's bounds.
        if (!groupBounds.isEmpty()) {
            int before = labels.size();
            // Only boost-0 labels are replaced, so group labels and "+N more" survive.
            labels.removeIf(lb -> {
                for (int gi = 0; gi < groupBounds.size(); gi++)
                    if (lb.owner == groupOwners.get(gi) && lb.boost == 0 && groupBounds.get(gi).method_1006(lb.pos))
                        return true;
                return false;
            });
            dLabelsReplaced = before - labels.size();
        }
        // Groups are listed before singles, so under maxBoxes every group ranks above every
        // single, nearest first within each list.
        groups.sort(Comparator.comparingDouble(it -> it.dist));
        singles.sort(Comparator.comparingDouble(it -> it.dist));
        List<Item> all = new ArrayList<>(groups);
        all.addAll(singles);
        int cap = style.maxBoxes;
        Item nearestDropped = null;
        double bestDot = -2;
        int dropped = 0;
        for (int i = 0; i < all.size(); i++) {
            Item it = all.get(i);
            if (i >= cap) {
                // Dropped counts member boxes, so a dropped group of 6 adds 6.
                dropped += it.n;
                // Remember the dropped item closest to the view direction for the "+N more" label.
                Vector3fc f0 = camera.method_19335();
                class_243 c0 = it.b.method_1005().method_1020(cam);
                // This is the cosine between the view direction and the item centre; the
                // best-aligned dropped item anchors the label. A centre at the camera counts as
                // straight ahead.
                double dot = c0.method_1033() < 1e-6 ? 1
                        : (c0.field_1352 * f0.x() + c0.field_1351 * f0.y() + c0.field_1350 * f0.z()) / c0.method_1033();
                if (nearestDropped == null || dot > bestDot) {
                    nearestDropped = it;
                    bestDot = dot;
                }
                continue;
            }
            SBox f = it.first;
            if (it.group && style.groupOutline) {
                // One outline following the members' silhouette.
                List<int[]> edges = silhouette(it);
                if (measure) dGroupEdges.add(edges);
                // Group outlines use a width of at least 1.4, scaled by 1.2.
                edgeLines(edges, f.lineColor != 0 ? f.lineColor : f.fillColor, Math.max(f.width, 1.4f) * 1.2f, f.xray);
                // The fill colour is made opaque while its original alpha is passed as the fill
                // alpha. Edges are off and merged geometry is forced.
                if (style.groupFill && f.fillColor != 0) {
                    // Per-cell fill over the member cells rather than the bounding box.
                    outline(it.cells.stream().map(class_2338::method_10092).toList(),
                            f.fillColor | 0xFF000000, 0, f.xray, f.fillColor >>> 24, false, true);
                }
            } else {
                if (f.fillColor != 0 && (!it.group || style.groupFill)) fillQuads(it.b, f.fillColor, f.xray);
                if (f.lineColor != 0)
                    boxLines(it.b, it.group ? f.lineColor : f.lineColor, it.group ? f.width * 1.2f : f.width, f.xray);
            }
            dDrawn++;
            if (it.group) {
                dGroups++;
                if (it.label != null) add.add(it.label);
            }
        }
        dDropped = dropped;
        if (nearestDropped != null) {
            class_243 c = nearestDropped.b.method_1005();
            SBox f = nearestDropped.first;
            // The label sits 0.4 blocks below the dropped item's box, at small scale with boost
            // 35.
            labels.add(new Label(new class_243(c.field_1352, nearestDropped.b.field_1322 - 0.4, c.field_1350),
                    "+" + dropped + " more", f.lineColor != 0 ? f.lineColor : f.fillColor, 0.8f, f.owner, 35));
        }
        // Group labels are added after the replacement step, so it never removes them.
        labels.addAll(add);
    }

    /** Boundary edges for one group from {@link #edges}, cached by the group's signature. */
    private List<int[]> silhouette(Item it) {
        Object[] hit = SIL.get(it.sig);
        if (hit != null) {
            // A hit refreshes the entry's last-used flush.
            hit[1] = flushes;
            dCacheHit++;
            // The cached list is shared across frames and by every group with the same signature,
            // so callers only read it.
            return (List<int[]>) hit[0];
        }
        dCacheMiss++;
        List<int[]> e = edges(it.cells);
        SIL.put(it.sig, new Object[]{e, flushes});
        // Pruning starts only past 400 entries and removes those idle for over 200 flushes. The
        // map stays above 400 when every entry is recent.
        if (SIL.size() > 400)
            SIL.values().removeIf(v -> flushes - (long) v[1] > 200);
        return e;
    }

    /** Clears the static caches and the card history when leaving a world. */
    public static void forgetWorld() {
        SIL.clear();
        REVEAL.clear();
        CARD_HIST[0] = CARD_HIST[1] = CARD_HIST[2] = null;
    }

    private static long cellKey(int x, int y, int z) {
        // 21 bits per axis; cell coordinates wrap modulo 2^21.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    /**
     * Silhouette memo: signature -> {edges, last flush used}. Once over 400 entries, those unused
     * for more than 200 flushes are pruned.
     */
    private static final Map<Long, Object[]> SIL = new HashMap<>();

    /** Card rects of the last three frames; labels keep clear of all of them. */
    private static final List<float[]>[] CARD_HIST = new List[3];

    private static final int NUDGE_MAX = 64;
    private static final int NUDGE_STEPS = 6;

    /** Higher places first: class 1, then class 2, then the rest, plus the label's boost. */
    private static int priority(Label l) {
        int k = kind(l.owner);
        // A group label of class 3 ranks 50 and a "+N more" label ranks 55, both above plain class
        // 2 labels.
        return (k == 1 ? 60 : k == 2 ? 40 : 20) + l.boost;
    }

    /**
     * Keeps every visible name label, then places the others by priority and distance, lifting each up to three
     * steps to find free space, up to {@code style.maxLabels}.
     */
    private List<Label> declutterLabels(List<Label> in) {
        int cap = style.maxLabels;
        List<float[]> taken = new ArrayList<>(); // occupied screen rects
        List<Label> rest = new ArrayList<>();
        Set<Label> keep = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Label l : in) {
            // Labels faded out by range take no space.
            if (rangeFade(cam.method_1022(l.pos)) <= 0) continue;
            float[] r = rect(l);
            if (r == null) continue;
            // Name labels are kept however they overlap one another. Their rects are taken first,
            // so the other labels avoid them.
            if (kind(l.owner) == 0) {
                keep.add(l);
                taken.add(r);
            } else {
                rest.add(l);
            }
        }
        rest.sort((a, b) -> priority(a) != priority(b) ? priority(b) - priority(a)
                : Double.compare(cam.method_1025(a.pos), cam.method_1025(b.pos)));
        // Keep a small square around the crosshair free.
        taken.add(new float[]{Ui.W() / 2f - 14f, Ui.H() / 2f - 14f, 28f, 28f});
        // The history shifts once per call, so labels avoid card rects from this call and the two
        // before it.
        CARD_HIST[2] = CARD_HIST[1];
        CARD_HIST[1] = CARD_HIST[0];
        CARD_HIST[0] = Callouts.lastRects();
        List<float[]> cards = new ArrayList<>();
        for (List<float[]> h : CARD_HIST) if (h != null) cards.addAll(h);
        if (measure) dCardsSeen = cards.stream().map(Arrays::toString).toList();
        int n = 0, shifted = 0;
        List<Label> moved = new ArrayList<>();
        Vector3fc up = camera.method_19336();
        for (Label l : rest) {
            if (n >= cap) break;
            // The lift step is 11 font units at the label's current scale, about one text line.
            float step = labelScale(l, cam.method_1022(l.pos)) * 11f;
            Label use = null;
            float[] at = null;
            for (int k = 0; k <= 3; k++) { // 0 = in place; then lift along screen-up
                // A lifted label is a new Label at a moved position; identity checks later see the
                // copy.
                Label c = k == 0 ? l : new Label(
                        l.pos.method_1031(up.x() * k * step, up.y() * k * step, up.z() * k * step),
                        l.text, l.color, l.scale, l.owner, l.boost);
                float[] r = rect(c);
                if (r == null) break;
                boolean free = true;
                for (float[] t : taken) if (overlap(r, t, 3f)) { free = false; break; }
                if (free) for (float[] t : cards) if (overlap(r, t, 3f)) { free = false; break; }
                // The first free position wins. k = 0 is the unlifted label and does not count as
                // shifted.
                if (free) { use = c; at = r; if (k > 0) shifted++; break; }
            }
            if (use == null) continue;
            moved.add(use);
            taken.add(at);
            n++;
        }
        // Names first, in input order, then the placed labels.
        List<Label> out = new ArrayList<>();
        for (Label l : in) if (keep.contains(l)) out.add(l);
        out.addAll(moved);
        // Hidden covers labels that are out of range, off screen, over the cap or without a free
        // spot.
        dLabelsHidden = in.size() - out.size();
        dLabelsShifted = shifted;
        return out;
    }

    // Fixed-size scratch for nudge.
    private static final float[][] nudgeRect = new float[NUDGE_MAX][4];
    private static final float[] nudgeUp = new float[NUDGE_MAX];

    // Label classes, as returned by Module.labelClass(); modules without an owner count as OTHER.
    private static final int NAME = 0, SUMMARY = 1, EVIDENCE = 2, OTHER = 3;

    private float labelScale(Label l, double dist) {
        // World units per font unit grow with distance, with a floor at 2 blocks (0.25), which
        // keeps the on-screen size steady; at 16 blocks the factor is 2.
        float scale = 0.021f * l.scale * style.labelSize * (float) Math.max(0.25, dist / 8.0);
        // Shrink past 8 blocks down to minLabel; group labels are exempt while decluttering.
        if (style.shrink && (l.boost != 30 || !style.declutter)) {
            // With shrink on and past 8 blocks, the two factors cancel, e.g. at 16 blocks 2 × 0.5
            // = 1. The label then keeps a fixed world size and shrinks on screen until minLabel
            // stops it.
            scale *= (float) Math.max(style.minLabel, Math.min(1.0, 8.0 / dist));
        }
        return scale;
    }

    /** Ramp across the final third of the label range so removal is not a pop. */
    private float rangeFade(double dist) {
        float range = style.labelRange;
        if (dist >= range) return 0;
        float start = range * 0.67f;
        // With range 90, the ramp starts at 60.3, so at 75 blocks the fade is 15 / 29.7 ≈ 0.51.
        return dist <= start ? 1f : (float) ((range - dist) / (range - start));
    }

    private static boolean hits(float[] r, int n, float pad) {
        for (int i = 0; i < n; i++) if (overlap(r, nudgeRect[i], pad)) return true;
        return false;
    }

    /**
     * In list order, each label that overlaps an already placed one is lifted along screen-up, up to
     * {@link #NUDGE_STEPS} steps, until it is clear; the lift is stored in {@code nudgeUp}.
     */
    private void nudge(List<Label> show) {
        // Only the first NUDGE_MAX labels take part, bounded by the fixed scratch arrays; later
        // labels draw unlifted.
        int n = Math.min(show.size(), NUDGE_MAX);
        int placed = 0, moved = 0;
        for (int i = 0; i < n; i++) {
            nudgeUp[i] = 0f;
            Label l = show.get(i);
            double dist = cam.method_1022(l.pos);
            if (rangeFade(dist) <= 0) { nudgeRect[i][2] = 0; continue; }
            float[] r = rect(l, 0f);
            if (r == null) { nudgeRect[i][2] = 0; continue; }
            // Padding here is 1 pixel, looser than the 3 pixels used when placing.
            if (hits(r, placed, 1f)) {
                float step = labelScale(l, dist) * 11f;
                for (int k = 1; k <= NUDGE_STEPS; k++) {
                    float[] r2 = rect(l, k * step);
                    if (r2 == null) break;
                    if (!hits(r2, placed, 1f)) { r = r2; nudgeUp[i] = k * step; moved++; break; }
                }
            }
            // If no step clears, the label stays in place overlapping, and its rect still blocks
            // later labels.
            System.arraycopy(r, 0, nudgeRect[placed], 0, 4);
            placed++;
        }
        labelsNudged = moved;
        if (measure) {
            int over = 0;
            for (int i = 0; i < placed; i++)
                for (int j = i + 1; j < placed; j++)
                    if (overlap(nudgeRect[i], nudgeRect[j], 0f)) over++;
            labelOverlapsAfter = over;
        }
    }

    private static int kind(dev.vantage.core.Module m) {
        return m == null ? OTHER : m.labelClass();
    }

    /** Screen rect {x, y, w, h} of a label, or null when off screen. */
    private float[] rect(Label l) { return rect(l, 0f); }

    /** Screen rect of a label lifted by {@code lift} along camera-up, or null when off screen. */
    private float[] rect(Label l, float lift) {
        Vector3fc up = camera.method_19336();
        class_243 pos = lift == 0f ? l.pos : l.pos.method_1031(up.x() * lift, up.y() * lift, up.z() * lift);
        float[] c = Ui.project(pos);
        if (c == null) return null;
        // Scale comes from the unlifted position, as in drawLabel, so a lifted rect has the drawn
        // size.
        double dist = cam.method_1022(l.pos);
        float scale = labelScale(l, dist);
        // Width adds 8 font units, the same padding as the pill. Height 12 matches the pill's span
        // from -1.5 to 10.5.
        double w = (mc.field_1772.method_27525(Ui.inter(l.text, false)) + 8) * scale;
        double h = 12f * scale;

        // Footprint from projecting the half-width along camera-left and the height along camera-down.
        Vector3fc left = camera.method_35689();
        float[] side = Ui.project(pos.method_1031(left.x() * w / 2, left.y() * w / 2, left.z() * w / 2));
        float[] low = Ui.project(pos.method_1023(up.x() * h, up.y() * h, up.z() * h));
        if (side == null || low == null) return null;

        float hw = Math.abs(side[0] - c[0]);
        // The rect hangs down from the anchor and is at least 1 pixel tall.
        float hh = Math.max(1f, low[1] - c[1]);
        float W = Ui.W(), H = Ui.H();
        float[] r = {c[0] - hw, c[1], 2 * hw, hh};
        // Only fully off-screen rects give null; partly visible ones count.
        if (r[0] + r[2] < 0 || r[0] > W || r[1] + r[3] < 0 || r[1] > H) return null;
        return r;
    }

    /** Whether two screen rects intersect, with {@code pad} pixels of required spacing. */
    private static boolean overlap(float[] a, float[] b, float pad) {
        return a[0] < b[0] + b[2] + pad && a[0] + a[2] + pad > b[0]
                && a[1] < b[1] + b[3] + pad && a[1] + a[3] + pad > b[1];
    }

    /**
     * Without an active policy every label is shown. With one, labels are filtered by site and range,
     * identical nearby labels merge, and the rest are placed by priority up to {@link Policy#labelCap()}.
     */
    private List<Label> budget() {
        labelsIn = labels.size();
        Policy bf = policy;
        boolean active = bf != null && bf.declutterOn();
        if (!active) {
            int n = 0, over = 0;
            List<String> texts = new ArrayList<>();
            List<float[]> rs = new ArrayList<>();
            List<Integer> kinds = new ArrayList<>();
            for (Label l : labels) {
                int k = kind(l.owner);
                if (k != 0) { n++; texts.add(l.text); } // counts non-name labels
                if (measure) {
                    float[] r = rect(l);
                    if (r == null) continue;
                    for (int i = 0; i < rs.size(); i++)
                        if ((k != 0 || kinds.get(i) != 0) && overlap(r, rs.get(i), 0f)) over++;
                    rs.add(r);
                    kinds.add(k);
                }
            }
            labelsDrawn = n;
            labelOverlaps = measure ? over : 0;
            labelsMerged = 0;
            drawnTexts = texts;
            // Without a policy, the queue itself is returned unfiltered.
            return labels;
        }

        // Drop class-1 labels near sites and class-2 labels out of range (unless near focus within 64).
        double range = bf.labelRange();
        Set<Long> focus = bf.focusChunks();
        List<Label> keep = new ArrayList<>();
        for (Label l : labels) {
            int k = kind(l.owner);
            if (k == 1 && bf.siteNear(l.pos.field_1352, l.pos.field_1350)) continue;
            // Range here is the policy's labelRange; the style's range still fades labels when
            // drawn.
            if (k == 2 && cam.method_1022(l.pos) > range) {
                boolean inFocus = focus != null && focus.contains(class_1923.method_8331(ChunkMath.chunk(l.pos.field_1352), ChunkMath.chunk(l.pos.field_1350)));
                // An out-of-range class-2 label survives only inside a focus chunk and within 64
                // blocks.
                if (!inFocus || cam.method_1022(l.pos) > 64) continue;
            }
            keep.add(l);
        }

        // Non-name labels with the same text and colour within 8 blocks of each other merge into one "text xN".
        List<Label> merged = new ArrayList<>();
        int mergedAway = 0;
        boolean[] done = new boolean[keep.size()];
        for (int i = 0; i < keep.size(); i++) {
            if (done[i]) continue;
            Label a = keep.get(i);
            done[i] = true;
            if (kind(a.owner) == 0) {
                merged.add(a); // names never merge
                continue;
            }
            List<Label> group = new ArrayList<>();
            group.add(a);
            // The scan grows over the group's own members, so merges chain: a line of equal labels
            // each 8 blocks apart merges end to end.
            for (int gi = 0; gi < group.size(); gi++) {
                Label g = group.get(gi);
                for (int j = i + 1; j < keep.size(); j++) {
                    if (done[j]) continue;
                    Label b = keep.get(j);
                    // 64 is a squared distance, i.e. 8 blocks.
                    if (b.color == a.color && b.text.equals(a.text) && kind(b.owner) != 0
                            && b.pos.method_1025(g.pos) <= 64.0) {
                        done[j] = true;
                        group.add(b);
                    }
                }
            }
            if (group.size() == 1) {
                merged.add(a);
            } else {
                double x = 0, y = 0, z = 0;
                for (Label g : group) {
                    x += g.pos.field_1352;
                    y += g.pos.field_1351;
                    z += g.pos.field_1350;
                }
                int n = group.size();
                mergedAway += n - 1;
                // The merged label sits at the centroid and loses any boost; three equal labels
                // become "text x3".
                merged.add(new Label(new class_243(x / n, y / n, z / n), a.text + " x" + n, a.color, a.scale, a.owner));
            }
        }
        labelsMerged = mergedAway;

        // Names are always kept; the rest are placed by priority, then distance, where they overlap nothing.
        int max = bf.labelCap();
        List<float[]> taken = new ArrayList<>();
        List<Integer> takenKinds = new ArrayList<>();
        List<Label> out = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<Object[]> rest = new ArrayList<>(); // {label, rect, prio, dist}
        for (Label l : merged) {
            float[] r = rect(l);
            if (r == null) continue;
            int k = kind(l.owner);
            if (k == 0) { out.add(l); taken.add(r); takenKinds.add(k); continue; }
            // This ranking uses class only, with 50 for class 2 in a focus chunk; the boost that
            // priority adds is not applied here.
            int prio = k == 1 ? 60 : k == 2 ? 40 : 20;
            if (k == 2 && focus != null && focus.contains(class_1923.method_8331(ChunkMath.chunk(l.pos.field_1352), ChunkMath.chunk(l.pos.field_1350))))
                prio = 50;
            rest.add(new Object[]{l, r, prio, cam.method_1022(l.pos)});
        }
        rest.sort((a1, b1) -> (int) b1[2] != (int) a1[2] ? (int) b1[2] - (int) a1[2]
                : Double.compare((double) a1[3], (double) b1[3]));
        List<float[]> cards = Callouts.lastRects();
        int n = 0;
        for (Object[] o : rest) {
            if (n >= max) break;
            float[] r = (float[]) o[1];
            boolean free = true; // free of placed labels and cards
            for (float[] t : taken) if (overlap(r, t, 3f)) { free = false; break; }
            if (free) for (float[] t : cards) if (overlap(r, t, 3f)) { free = false; break; }
            // Labels are placed where they are and never lifted; one that collides is dropped.
            if (!free) continue;
            Label l = (Label) o[0];
            out.add(l);
            taken.add(r);
            takenKinds.add(-1);
            texts.add(l.text);
            n++;
        }
        int over = 0;
        // Overlaps between two names are not counted.
        for (int i = 0; i < taken.size(); i++)
            for (int j = i + 1; j < taken.size(); j++)
                if ((takenKinds.get(i) != 0 || takenKinds.get(j) != 0) && overlap(taken.get(i), taken.get(j), 0f)) over++;
        labelsDrawn = n;
        labelOverlaps = over; // measured on the placed set
        drawnTexts = texts;
        return out;
    }

    /** Emits one camera-relative line segment as two vertices, its direction as the normal. */
    private static void lineVerts(class_4588 vc, class_4587.class_4665 pose, double x1, double y1, double z1,
                                 double x2, double y2, double z2, int argb, float width) {
        float dx = (float) (x2 - x1), dy = (float) (y2 - y1), dz = (float) (z2 - z1);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A segment of zero length has no direction to normalise, so it is skipped.
        if (len < 1e-6f) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // Each vertex carries the unit direction as its normal, plus the line width.
        vc.method_56824(pose, (float) x1, (float) y1, (float) z1).method_39415(argb).method_60831(pose, dx, dy, dz).method_75298(width);
        vc.method_56824(pose, (float) x2, (float) y2, (float) z2).method_39415(argb).method_60831(pose, dx, dy, dz).method_75298(width);
    }

    /** Half-circle cap points at angles (i/6 − 0.5)·π. */
    private static final float[] COS = new float[7];
    private static final float[] SIN = new float[7];

    static {
        for (int i = 0; i < 7; i++) {
            // Seven points from -π/2 to π/2 in steps of π/6, bounding six wedges.
            double a = Math.PI * (i / 6.0 - 0.5);
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
    }

    private void place(class_4587 ps, Label l, float scale, float lift) {
        Vector3fc up = camera.method_19336();
        ps.method_22904(l.pos.field_1352 - cam.field_1352 + up.x() * lift,
                l.pos.field_1351 - cam.field_1351 + up.y() * lift,
                l.pos.field_1350 - cam.field_1350 + up.z() * lift);
        // Rotating by the camera orientation turns the label to face the camera.
        ps.method_22907(camera.method_23767());
        // Y is negated because text y grows downward.
        ps.method_22905(scale, -scale, scale);
    }

    private int labelColor(Label l, float fade) {
        // Alpha 0 is treated as opaque, so plain 0xRRGGBB colours still show.
        return Colors.fade(l.color | (l.color >>> 24 == 0 ? 0xFF000000 : 0), fade);
    }

    /** Label fade: style fade, range ramp, and with farLabels an ease to half strength past 40 blocks. */
    private float labelFade(double dist) {
        float far = 1f;
        // With labelRange 90, at 62.5 blocks far is 0.75; it bottoms out at 0.5 from 85 blocks on.
        if (style.farLabels && dist > 40) far = (float) (1.0 - 0.5 * Math.min(1, (dist - 40) / (style.labelRange * 0.5)));
        return style.fade(dist) * rangeFade(dist) * far;
    }

    /** The rounded backing pill behind a label: a rectangle with half-circle caps. */
    private void drawPill(class_4587 ps, class_4588 vc, Label l, float lift) {
        double dist = cam.method_1022(l.pos);
        float fade = labelFade(dist);
        if (fade <= 0) return;
        float scale = labelScale(l, dist);
        ps.method_22903();
        place(ps, l, scale, lift);

        class_4587.class_4665 pose = ps.method_23760();
        float hw = (mc.field_1772.method_27525(Ui.inter(l.text, false)) + 8) / 2f;
        float y0 = -1.5f, y1 = 10.5f;
        float rad = (y1 - y0) / 2f; // radius == half of the height
        float cy = (y0 + y1) / 2f;
        // The rectangle ends are inset by the radius so the caps reach exactly ±hw.
        float xl = -hw + rad, xr = hw - rad;
        // The backing uses 92 % of the label's fade.
        int col = Colors.fade(Ui.GLASS, fade * 0.92f);

        vc.method_56824(pose, xl, y0, 0f).method_39415(col); // centre rectangle
        vc.method_56824(pose, xr, y0, 0f).method_39415(col);
        vc.method_56824(pose, xr, y1, 0f).method_39415(col);
        vc.method_56824(pose, xl, y1, 0f).method_39415(col);
        // Caps: six wedges per side, each a quad with a repeated last vertex.
        for (int side = 0; side < 2; side++) {
            float cx = side == 0 ? xr : xl;
            // dir mirrors the cap points, so the left cap bulges to the left.
            float dir = side == 0 ? 1f : -1f;
            for (int i = 0; i < 6; i++) {
                vc.method_56824(pose, cx, cy, 0f).method_39415(col);
                vc.method_56824(pose, cx + dir * COS[i] * rad, cy + SIN[i] * rad, 0f).method_39415(col);
                vc.method_56824(pose, cx + dir * COS[i + 1] * rad, cy + SIN[i + 1] * rad, 0f).method_39415(col);
                vc.method_56824(pose, cx + dir * COS[i + 1] * rad, cy + SIN[i + 1] * rad, 0f).method_39415(col);
            }
        }
        ps.method_22909();
    }

    /** Draws with the default text layer mode. */
    private void drawLabel(class_4587 ps, class_4597 src, Label l, float lift) {
        drawLabel(ps, src, l, lift, class_327.class_6415.field_33994);
    }

    private void drawLabel(class_4587 ps, class_4597 src, Label l, float lift, class_327.class_6415 mode) {
        double dist = cam.method_1022(l.pos);
        float fade = labelFade(dist);
        if (fade <= 0) return;
        float scale = labelScale(l, dist);
        int color = labelColor(l, fade);
        ps.method_22903();
        place(ps, l, scale, lift);
        class_327 font = mc.field_1772;
        // The text is centred on the anchor; 0x00F000F0 is the full-bright packed light.
        class_2561 text = Ui.inter(l.text, false);
        // Text shadow only when there is no backing pill.
        font.method_27522(text, -font.method_27525(text) / 2f, 0,
                color, !style.labelBacking, ps.method_23760().method_23761(), src, mode, 0, 0x00F000F0);
        ps.method_22909();
    }
}
