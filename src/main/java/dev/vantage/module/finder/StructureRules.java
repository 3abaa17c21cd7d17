/*
 * Sorts block ids by structure kind and keeps, for each kind, two sets of packed chunk keys:
 * chunks holding a marker block and supporting "pal" chunks. The static predicates say which block
 * paths count as generated, marker or build blocks for a kind, and whether a section's height and
 * roof flag suit it. A chunk is claimed by a kind when it is a marker chunk, or when a chain of
 * pal chunks leads from it to a marker chunk. Each hop in that chain is at most STEP apart, and
 * every chunk in it stays within REACH of the queried chunk. update stores each chunk's verdict
 * and reports which other nearby chunks changed their claim status.
 */
package dev.vantage.module.finder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StructureRules {

    /**
     * STEP and REACH are in chunks and measured as Chebyshev distance (the larger of |dx| and
     * |dz|). claimed uses STEP as its hop size and REACH as the radius around the queried chunk,
     * and nearby also uses REACH.
     */
    public static final int STEP = 2;
    public static final int REACH = 7;
    /**
     * placeOk accepts non-bastion kinds only at section Y values at or below this one.
     */
    public static final int MAX_SECTION_Y = -16;
    public static final int SCULK_MIN = 6;
    public static final int TRIAL_SIGNATURE_MIN = 3;

    /**
     * Each constant's ordinal indexes marks and pals, so the order of the constants decides which
     * set belongs to which kind.
     */
    public enum Kind {
        CITY("ancient city", "deepslate bricks, tiles, gray and blue wool"),
        TRIAL("trial chamber", "concrete and glass"),
        BASTION("bastion remnant", "gold blocks");

        public final String name;
        /**
         * Names in words the blocks that generated() matches for this kind.
         */
        public final String notCounted;

        Kind(String n, String nc) {
            name = n;
            notCounted = nc;
        }
    }

    private static final Set<String> CITY_DEEPSLATE = Set.of("deepslate_bricks",
            "cracked_deepslate_bricks", "deepslate_tiles", "cracked_deepslate_tiles",
            "polished_deepslate", "chiseled_deepslate",
            "deepslate_brick_stairs", "deepslate_brick_slab", "deepslate_brick_wall",
            "deepslate_tile_stairs", "deepslate_tile_slab", "deepslate_tile_wall",
            "polished_deepslate_stairs", "polished_deepslate_slab", "polished_deepslate_wall");
    private static final Set<String> CITY_WOOL = Set.of("gray_wool", "gray_carpet",
            "light_blue_wool", "light_blue_carpet", "blue_wool", "blue_carpet",
            "cyan_wool", "cyan_carpet");
    private static final Set<String> CITY_MARKER = Set.of("reinforced_deepslate", "sculk_shrieker");
    private static final Set<String> SCULK = Set.of("sculk", "sculk_vein", "sculk_catalyst", "sculk_sensor");
    private static final Set<String> TRIAL_BUILD = Set.of("tuff_bricks", "polished_tuff",
            "chiseled_tuff_bricks", "chiseled_tuff", "waxed_copper_block", "waxed_oxidized_copper",
            "waxed_oxidized_cut_copper", "waxed_copper_grate", "waxed_copper_bulb",
            "waxed_oxidized_copper_grate", "waxed_chiseled_copper");
    private static final Set<String> TRIAL_SCORED = Set.of("red_concrete", "white_concrete",
            "light_gray_stained_glass", "white_stained_glass", "black_stained_glass",
            "red_glazed_terracotta");
    private static final Set<String> TRIAL_MARKER = Set.of("trial_spawner", "vault");
    private static final Set<String> BASTION_BUILD = Set.of("polished_blackstone_bricks",
            "cracked_polished_blackstone_bricks", "chiseled_polished_blackstone", "blackstone",
            "gilded_blackstone", "polished_blackstone_brick_stairs",
            "polished_blackstone_brick_slab", "blackstone_stairs", "blackstone_slab");
    private static final Set<String> BASTION_MARKER = Set.of("gilded_blackstone");

    private StructureRules() {
    }

    /**
     * For BASTION only gold_block qualifies here, even though gilded_blackstone is its marker.
     */
    public static boolean generated(Kind kind, String path) {
        return switch (kind) {
            case CITY -> CITY_DEEPSLATE.contains(path) || CITY_WOOL.contains(path);
            case TRIAL -> TRIAL_SCORED.contains(path);
            case BASTION -> path.equals("gold_block");
        };
    }

    public static boolean marker(Kind kind, String path) {
        return switch (kind) {
            case CITY -> CITY_MARKER.contains(path);
            case TRIAL -> TRIAL_MARKER.contains(path);
            case BASTION -> BASTION_MARKER.contains(path);
        };
    }

    /**
     * CITY has no build set, so this is always false for it.
     */
    public static boolean build(Kind kind, String path) {
        return switch (kind) {
            case CITY -> false;
            case TRIAL -> TRIAL_BUILD.contains(path);
            case BASTION -> BASTION_BUILD.contains(path);
        };
    }

    /**
     * Bastions need the netherRoof flag at any height. The other kinds need the flag off and
     * sectionY <= -16, so -20 passes and -8 fails.
     */
    public static boolean placeOk(Kind kind, int sectionY, boolean netherRoof) {
        return kind == Kind.BASTION ? netherRoof : !netherRoof && sectionY <= MAX_SECTION_Y;
    }

    public static boolean anyGenerated(String path) {
        for (Kind k : Kind.values()) {
            if (generated(k, path)) {
                return true;
            }
        }
        return false;
    }

    public static boolean sculk(String path) {
        return SCULK.contains(path);
    }

    /**
     * Reinforced deepslate alone is enough. Otherwise deepslate must be present with at least
     * SCULK_MIN (6) sculk blocks, so 5 sculk with deepslate gives false.
     */
    public static boolean cityMarkerChunk(boolean reinforcedDeepslate, int sculk, boolean deepslateInChunk) {
        return reinforcedDeepslate || deepslateInChunk && sculk >= SCULK_MIN;
    }

    /**
     * One set per Kind, indexed by ordinal: marks holds chunks with a marker block and pals holds
     * supporting chunks. A chunk may be in both.
     */
    private final List<Set<Long>> marks = newSets();
    private final List<Set<Long>> pals = newSets();

    private static List<Set<Long>> newSets() {
        List<Set<Long>> s = new ArrayList<>();
        for (int i = 0; i < Kind.values().length; i++) {
            s.add(new HashSet<>());
        }
        return s;
    }

    public static StructureRules create() {
        return new StructureRules();
    }

    public void clear() {
        for (Set<Long> s : marks) {
            s.clear();
        }
        for (Set<Long> s : pals) {
            s.clear();
        }
    }

    /**
     * Packs x into the low 32 bits and z into the high 32 bits, and masking x keeps its sign bits
     * out of z. Example: key(-1, 2) is 0x2_FFFFFFFF, and cx and cz give back -1 and 2.
     */
    private static long key(int x, int z) {
        return (x & 0xffffffffL) | ((long) z << 32);
    }

    private static int cx(long k) {
        return (int) k;
    }

    private static int cz(long k) {
        // The arithmetic shift restores a negative z.
        return (int) (k >> 32);
    }

    /**
     * Returns an empty list when both flags already match the stored state. Otherwise it reads
     * claimed() for every other chunk within REACH, changes the sets, and returns the chunks whose
     * status flipped. The updated chunk itself is never in the result, because nearby leaves it
     * out.
     */
    public List<Long> update(Kind kind, long chunk, boolean marked, boolean has) {
        int i = kind.ordinal();
        boolean wasMarked = marks.get(i).contains(chunk);
        boolean wasHas = pals.get(i).contains(chunk);
        if (wasMarked == marked && wasHas == has) {
            return List.of();
        }
        List<Long> near = nearby(i, chunk);
        // Claim status has to be captured before the sets change, since afterwards there is
        // nothing left to compare against.
        boolean[] before = new boolean[near.size()];
        for (int n = 0; n < before.length; n++) {
            before[n] = claimed(kind, near.get(n));
        }
        if (marked) {
            marks.get(i).add(chunk);
        } else {
            marks.get(i).remove(chunk);
        }
        if (has) {
            pals.get(i).add(chunk);
        } else {
            pals.get(i).remove(chunk);
        }
        List<Long> out = new ArrayList<>();
        for (int n = 0; n < before.length; n++) {
            if (before[n] != claimed(kind, near.get(n))) {
                out.add(near.get(n));
            }
        }
        return out;
    }

    /**
     * Scans every stored key of the kind, so its cost grows with set size. out.contains keeps a
     * chunk that is in both sets from being listed twice.
     */
    private List<Long> nearby(int i, long chunk) {
        List<Long> out = new ArrayList<>();
        int x = cx(chunk);
        int z = cz(chunk);
        for (Set<Long> s : List.of(pals.get(i), marks.get(i))) {
            for (long k : s) {
                if (k != chunk && Math.max(Math.abs(cx(k) - x), Math.abs(cz(k) - z)) <= REACH
                        && !out.contains(k)) {
                    out.add(k);
                }
            }
        }
        return out;
    }

    public boolean hasMarker(Kind kind, long chunk) {
        return marks.get(kind.ordinal()).contains(chunk);
    }

    /**
     * Runs a depth-first search over pal chunks, starting at the queried chunk, which need not be
     * a pal itself. From each visited chunk it checks every offset within STEP: a marker ends the
     * search with true, and an unseen pal is pushed. Offsets farther than REACH from the start are
     * ignored. Example: from (0,0) with a pal at (2,1) and a marker at (4,2), (2,1) is pushed, and
     * (4,2) lies within STEP and REACH of it, so the result is true.
     */
    public boolean claimed(Kind kind, long chunk) {
        int i = kind.ordinal();
        // With no markers of this kind nothing can be claimed, so the search is skipped.
        if (marks.get(i).isEmpty()) {
            return false;
        }
        if (marks.get(i).contains(chunk)) {
            return true;
        }
        int x0 = cx(chunk);
        int z0 = cz(chunk);
        Set<Long> seen = new HashSet<>();
        List<Long> todo = new ArrayList<>();
        todo.add(chunk);
        seen.add(chunk);
        while (!todo.isEmpty()) {
            long at = todo.remove(todo.size() - 1);
            for (int dx = -STEP; dx <= STEP; dx++) {
                for (int dz = -STEP; dz <= STEP; dz++) {
                    int nx = cx(at) + dx;
                    int nz = cz(at) + dz;
                    if ((dx | dz) == 0 || Math.max(Math.abs(nx - x0), Math.abs(nz - z0)) > REACH) {
                        continue;
                    }
                    long nk = key(nx, nz);
                    if (marks.get(i).contains(nk)) {
                        return true;
                    }
                    if (pals.get(i).contains(nk) && seen.add(nk)) {
                        todo.add(nk);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lists the kinds in enum order.
     */
    public List<Kind> claims(long chunk) {
        List<Kind> out = new ArrayList<>();
        for (Kind k : Kind.values()) {
            if (claimed(k, chunk)) {
                out.add(k);
            }
        }
        return out;
    }

    /**
     * Union of every chunk of any kind, each listed once, in no fixed order.
     */
    public List<Long> known() {
        Set<Long> all = new HashSet<>();
        for (int i = 0; i < marks.size(); i++) {
            all.addAll(marks.get(i));
            all.addAll(pals.get(i));
        }
        return new ArrayList<>(all);
    }

    /**
     * Public wrappers around the same packing, so outside code builds keys that match the stored
     * ones.
     */
    public static long chunkKey(int x, int z) {
        return key(x, z);
    }

    public static int chunkX(long k) {
        return cx(k);
    }

    public static int chunkZ(long k) {
        return cz(k);
    }
}
