package dev.vantage.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The modules the user has marked as favourites, kept by module name.
 *
 * <p>Names of modules that no longer exist are kept.
 */
public final class Favourites {

  private static final Set<String> NAMES = new LinkedHashSet<>();

  public static boolean is(Module m) {
    return NAMES.contains(m.name);
  }

  /** Marks or unmarks a module, whichever it is not now, and returns whether it is marked. */
  public static boolean toggle(Module m) {
    boolean now = NAMES.add(m.name);
    if (!now) NAMES.remove(m.name);
    Config.markDirty();
    return now;
  }

  public static int count() {
    return NAMES.size();
  }

  static void load(JsonElement e) {
    NAMES.clear();
    if (e == null || !e.isJsonArray()) return;
    for (JsonElement n : e.getAsJsonArray()) {
      if (n.isJsonPrimitive()) NAMES.add(n.getAsString());
    }
  }

  static JsonArray save() {
    JsonArray a = new JsonArray();
    for (String n : NAMES) a.add(n);
    return a;
  }

  private Favourites() {}
}
