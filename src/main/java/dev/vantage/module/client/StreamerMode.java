/*
 * A client module with four on-screen privacy toggles, each on by default and exposed as public
 * fields. It sits in the Client category and is marked beta. Each time it is switched on it calls
 * Streamer.reset().
 */
package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Streamer;
import dev.vantage.setting.BoolSetting;

public class StreamerMode extends dev.vantage.core.Module {

  /**
   * Each toggle covers the places listed in its own description, so a change to what one hides
   * should also update that text.
   */
  public final BoolSetting self = add(new BoolSetting("Hide own name",
      "Your name becomes \"You\" in name tags, the tab list and chat lines", true));
  public final BoolSetting coords = add(new BoolSetting("Hide coordinates",
      "Vantage HUD, Vantage chat lines and cards, and the position lines of the F3 screen", true));
  public final BoolSetting server = add(new BoolSetting("Hide server address",
      "Menu sidebar, pause screen, tab list header and footer, chat lines that contain it", true));
  public final BoolSetting others = add(new BoolSetting("Hide other players' names",
      "Other players become Player 1, Player 2... in name tags, the tab list, chat and Vantage overlays", true));

  public StreamerMode() {
    super("Streamer Mode",
        "Hides your name, coordinates, the server address and other players' names on screen. Display only, nothing is sent",
        Category.CLIENT);
    beta();
  }

  @Override
  protected void onEnable() {
    Streamer.reset();
  }
}
