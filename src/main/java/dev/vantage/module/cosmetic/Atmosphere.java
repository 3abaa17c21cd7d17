/*
 * Holds the settings for a reworked sky and exposes them to AtmosphereSky, which does the drawing.
 * active() returns the module only when it is on, AtmosphereSky.broken is not set, a level is
 * loaded and the level's dimension type matches one constant; in every other case it returns null.
 * palette() turns the theme into four opaque ARGB colours. Switching the module off calls
 * AtmosphereSky.free().
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_2874;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Reworks the sky: a themed gradient dome, more stars that twinkle, a milky way,
 * an aurora, halos round the sun and moon, shooting stars, a bigger moon, fog
 * that takes the sky's colour and richer Nether fog. Client-only; the drawing
 * lives in {@link AtmosphereSky}.
 */
public class Atmosphere extends dev.vantage.core.Module {

  /**
   * Any theme except Custom maps to a fixed palette in palette(). Choosing Custom reveals the four
   * colour pickers below.
   */
  public final ModeSetting theme = add(new ModeSetting("Theme", "The palette of the night sky", "Borealis",
      "Borealis", "Nebula", "Frost", "Crimson", "Night", "Custom"));
  /**
   * The four custom colours default to the Borealis palette, so switching to Custom starts from
   * the same look.
   */
  public final ColorSetting zenith = (ColorSetting) add(new ColorSetting("Custom zenith", "Straight up", 0xFF0B1A3A))
      .visibleIf(() -> theme.is("Custom"));
  public final ColorSetting mid = (ColorSetting) add(new ColorSetting("Custom mid sky", "Halfway down", 0xFF123C5C))
      .visibleIf(() -> theme.is("Custom"));
  public final ColorSetting horizon = (ColorSetting) add(new ColorSetting("Custom horizon", "At the horizon", 0xFF1F7A6E))
      .visibleIf(() -> theme.is("Custom"));
  public final ColorSetting glow = (ColorSetting) add(new ColorSetting("Custom aurora", "Aurora and star tint", 0xFF3FD9A0))
      .visibleIf(() -> theme.is("Custom"));
  /**
   * Ranges from 0 to 1 in steps of 0.05, with a default of 0.25.
   */
  public final NumberSetting dayTint = add(new NumberSetting("Day tint",
      "How much the palette shows by day; at night it always shows fully", 0.25, 0, 1, 0.05));
  public final BoolSetting gradient = add(new BoolSetting("Gradient sky",
      "The dome replaces the flat sky disc and the sunrise band", true));
  public final BoolSetting keepInRain = add(new BoolSetting("Keep in rain",
      "Stars and sky stay clear while it rains", true));
  public final BoolSetting halos = add(new BoolSetting("Sun & moon glow",
      "A soft halo round the sun and the moon", true));
  public final BoolSetting stars = add(new BoolSetting("Stars",
      "2600 stars that twinkle instead of vanilla's 1500", true));
  /**
   * Ranges from 0.2 to 3 and is hidden while Stars is off.
   */
  public final NumberSetting starBrightness = (NumberSetting) add(new NumberSetting("Star brightness",
      "How bright the stars get", 1.3, 0.2, 3, 0.1)).visibleIf(stars::on);
  public final BoolSetting milkyWay = add(new BoolSetting("Milky way",
      "A faint band of light across the night sky", true));
  public final BoolSetting meteors = add(new BoolSetting("Shooting stars",
      "A streak every so often at night", true));
  public final BoolSetting bigMoon = add(new BoolSetting("Bigger moon", "The moon at 1.4 times its size", true));
  public final BoolSetting fog = add(new BoolSetting("Fog colour",
      "The fog takes the colour of the sky where you look", true));
  public final BoolSetting netherColours = add(new BoolSetting("Nether colours",
      "Richer, slightly brighter fog in the Nether", true));

  /**
   * The brightness and speed settings below are hidden while this is Off.
   */
  public final ModeSetting aurora = add(new ModeSetting("Aurora",
      "The curtain of light to the north at night", "Always",
      "Always", "Cold biomes", "Off"));
  public final NumberSetting auroraBrightness = (NumberSetting) add(new NumberSetting("Aurora brightness",
      "How strong the curtain is", 1.0, 0.1, 3, 0.1))
      .visibleIf(() -> !aurora.is("Off"));
  public final NumberSetting auroraSpeed = (NumberSetting) add(new NumberSetting("Aurora speed",
      "How fast it waves", 1.0, 0.1, 4, 0.1))
      .visibleIf(() -> !aurora.is("Off"));

  /**
   * Static, so these counters are shared and readable without the module instance.
   */
  public static int frames;
  public static int failures;

  public Atmosphere() {
    super("Atmosphere", "A gradient sky with more stars, an aurora, halos and meteors", Category.COSMETIC);
  }

  @Override
  protected void onDisable() {
    // Each time the module is switched off, AtmosphereSky.free() is called.
    AtmosphereSky.free();
  }

  /**
   * The live module, or {@code null} when it should not touch the sky: off,
   * broken, no world, or a dimension without overworld sky effects.
   */
  public static Atmosphere active() {
    // Returns null if the module is not registered, is off, or AtmosphereSky.broken is set.
    final Atmosphere m = Modules.get(Atmosphere.class);
    if (m == null || !m.on() || AtmosphereSky.broken) {
      return null;
    }
    // No loaded level, as on a menu screen, also gives null.
    final class_638 level = class_310.method_1551().field_1687;
    return level != null && level.method_8597().comp_5220() == class_2874.class_12326.field_64386
        ? m
        : null;
  }

  /** The gradient stops, zenith to horizon, then the aurora tint. */
  public int[] palette() {
    // Always four entries: index 0 zenith, 1 mid sky, 2 horizon, 3 aurora and star tint.
    return switch (theme.get()) {
      case "Nebula" -> new int[] { 0xFF14092E, 0xFF3A1B5E, 0xFF7A3B7E, 0xFFB46CE0 };
      case "Frost" -> new int[] { 0xFF0A1830, 0xFF244B78, 0xFF9FC8E8, 0xFF7FE6FF };
      case "Crimson" -> new int[] { 0xFF1A0710, 0xFF4A1020, 0xFFA02A3C, 0xFFFF5A5A };
      case "Night" -> new int[] { 0xFF05070F, 0xFF0B1020, 0xFF1E2A44, 0xFF5FB8C8 };
      // Setting the top byte with OR forces full alpha, so a translucent pick such as 0x80123456
      // becomes 0xFF123456.
      case "Custom" -> new int[] {
          zenith.argb() | 0xFF000000, mid.argb() | 0xFF000000,
          horizon.argb() | 0xFF000000, glow.argb() | 0xFF000000 };
      // Covers Borealis and any unrecognised theme value.
      default -> new int[] { 0xFF0B1A3A, 0xFF123C5C, 0xFF1F7A6E, 0xFF3FD9A0 };
    };
  }
}
