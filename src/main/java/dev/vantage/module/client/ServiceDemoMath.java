package dev.vantage.module.client;

import dev.vantage.core.util.ChunkMath;
import dev.vantage.core.util.Compass;
import dev.vantage.core.util.Dist;
import dev.vantage.core.util.Fmt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The pure maths of the Service Demo: matching block paths, sorting chunk hits
 * and the text lines. No world access.
 */
final class ServiceDemoMath {

  /** The kinds of block the demo can look for. */
  static final List<String> MODES = List.of("Chest", "Barrel", "Spawner", "Shulker box");

  /** Whether a block path is the one this mode is hunting. */
  static boolean matches(final String mode, final String blockPath) {
    return switch (mode) {
      case "Chest" -> blockPath.equals("chest") || blockPath.equals("trapped_chest");
      case "Barrel" -> blockPath.equals("barrel");
      case "Spawner" -> blockPath.equals("spawner");
      // Any path ending in shulker_box matches, so prefixed variants count as well as the plain
      // one.
      case "Shulker box" -> blockPath.endsWith("shulker_box");
      // An unknown mode matches nothing.
      default -> false;
    };
  }

  /** One chunk, how far away its middle is from you, and in which direction. */
  record Hit(int cx, int cz, double dist, String dir) {}

  /**
   * Sorts the chunks by distance and keeps the nearest {@code limit}. Ties are
   * broken by chunk x, then chunk z, so the same input gives the same list.
   */
  static List<Hit> nearest(final long[] keys, final int length, final double centreX, final double centreZ,
      final int limit) {
    // Only the first length keys are read, so length must not exceed keys.length; the list is
    // sized for all of them before the limit is applied.
    final List<Hit> all = new ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      final int cx = ChunkMath.keyX(keys[i]);
      final int cz = ChunkMath.keyZ(keys[i]);
      final double dx = ChunkMath.centre(cx) - centreX;
      final double dz = ChunkMath.centre(cz) - centreZ;
      all.add(new Hit(cx, cz, Dist.dist2(dx, dz), Compass.name(dx, dz)));
    }
    all.sort(Comparator.comparingDouble(Hit::dist).thenComparingInt(Hit::cx).thenComparingInt(Hit::cz));
    // The result is a view of the sorted list. A limit above the hit count is clamped, and a
    // negative limit is not allowed.
    return all.subList(0, Math.min(limit, all.size()));
  }

  /** How many chunks were found. */
  static String countLine(final int shown) {
    // Only exactly 1 takes the singular, so 0 reads "0 chunks".
    return "Demo: " + shown + (shown == 1 ? " chunk" : " chunks");
  }

  /** Distance and the compass direction, for the nearest list. */
  static String where(final Hit h) {
    return Fmt.distance(h.dist) + " " + h.dir;
  }

  /** One row of the nearest list. */
  static String listLine(final int rank, final Hit h) {
    return rank + ". chunk " + h.cx + ", " + h.cz + ": " + where(h);
  }

  private ServiceDemoMath() {}
}
