package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.core.PresenceConsent;
import dev.vantage.core.Theme;
import dev.vantage.core.Updater;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.command.CommandLine;
import dev.vantage.gui.FeedbackScreen;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BetaSwitch;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.InfoSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.Setting;
import dev.vantage.setting.TextSetting;

import org.lwjgl.glfw.GLFW;

public class ClickGuiModule extends dev.vantage.core.Module {
    public final ModeSetting theme = add(new ModeSetting("Theme", "Colour preset for the whole client: menu, HUD and screens follow the accent", "Vantage", Theme.names()));
    /** Only matters when the preset is Custom. */
    public final ColorSetting accent = (ColorSetting) add(new ColorSetting("Accent", "Highlight colour everywhere (Custom theme)", 0xFF6CBC7A))
        .visibleIf(() -> theme.is("Custom"));

    public final NumberSetting size = add(new NumberSetting("Menu size", "How big the menu is on screen", 1.0, 0.7, 1.5, 0.05));
    public final BoolSetting dimWorld = add(new BoolSetting("Dim world", "Darken the game behind the GUI", true));
    public final BoolSetting descriptions = add(new BoolSetting("Descriptions", "Help line at the bottom", true));
    public final BoolSetting animations = add(new BoolSetting("Animations", "Fades and slides in the menu", true));
    public final BetaSwitch betaFeatures = add(new BetaSwitch("Beta features",
        "Unfinished features. They can be wrong, change or disappear. Applies at the next game start"));
    public final InfoSetting betaRestart = (InfoSetting) add(new InfoSetting("Restart needed",
        "The switch above is saved, but the modules are only added when the game starts",
        () -> "Restart the game to apply"))
        .visibleIf(Modules::betaNeedsRestart);
    public final ActionSetting sendFeedback = add(new ActionSetting("Send feedback",
        "Write to the developer: only your text and the version numbers are sent, nothing about you",
        () -> mc.method_1507(new FeedbackScreen(mc.field_1755))));
    /** Cosmetic: replace vanilla title/singleplayer/multiplayer screens with Vantage's look. */
    public final BoolSetting screens = add(new BoolSetting("Vantage screens",
        "Title, singleplayer and multiplayer screens in the menu's look; off = vanilla screens", true));
    public final BoolSetting presence = (BoolSetting) add(new BoolSetting("Presence",
        "Other Vantage users see a mark on you. Sends your UUID and a server hash once a minute; the owner can see them", false))
        .onChange(() -> PresenceConsent.onToggle(this.presence.on()));
    /** Shows the answer given to the one-time question. */
    public final InfoSetting presenceAnswer = add(new InfoSetting("Presence answer",
        "Your answer to the one-time question", PresenceConsent::statusLine));
    /**
     * Cosmetic only: the mark in front of names in the tab list, name tags and
     * Shard Watch.
     */
    public final BoolSetting presenceBadge = (BoolSetting) add(new BoolSetting("Presence badge",
        "The Vantage mark in front of names in the tab list, name tags and Shard Watch", true))
        .visibleIf(presence::on);
    public final BoolSetting updates = add(new BoolSetting("Check for updates", "Look on GitHub for a newer build at every start", true));
    /** With this the update is fetched before the game opens and the game starts straight on it. */
    public final BoolSetting auto = add(new BoolSetting("Auto update",
        "Fetch a newer build before the game opens and start straight into it; off = ask on the title screen", true));
    public final InfoSetting updateStatus = add(new InfoSetting("Update status",
        "Only builds whose checksum (SHA-256) matches the release get installed", () -> {
        String t = Updater.state();
        return t.isEmpty() ? "no check yet" : t;
    }));
    /** Self-check: does this jar match the published release? */
    public final InfoSetting verifyBuild = add(new InfoSetting("Verify this build (beta)",
        "Your jar vs the latest release digest", Updater::verifyLine));

    /** The character that starts a client command in chat. */
    public final TextSetting commandPrefix = add(new TextSetting("Command prefix",
        "The character that starts a client command in chat (default .). One character; not a letter, a digit, a space or /", ".") {
        @Override protected String validate(String v) {
            String bad = dev.vantage.core.command.CommandLine.problemWith(v);
            if (bad != null) throw new Setting.Invalid(bad);
            return v;
        }
    });
    /**
     * Beta. Cosmetics that pulse, flash or blink (low health, find pulse, hit
     * marker, damage numbers, pay pop, kill effect, loot sparkle, pet hops, star
     * twinkle) fade instead.
     */
    public final BoolSetting calm = (BoolSetting) add(new BoolSetting("Calm (beta)",
        "Beta: cosmetics stop flashing, pulsing and blinking and fade instead "
        + "(low health, find pulse, hit marker, damage numbers, pay pop, kill effect, loot sparkle, pet hops, star twinkle)", false))
        .visibleIf(Modules::betaUnlocked);

    /** Only applies while beta features are unlocked. */
    public static boolean calmOn() {
        ClickGuiModule m = Modules.get(ClickGuiModule.class);
        return m != null && Modules.betaUnlocked() && m.calm.on();
    }

    @Override protected void onSettingChanged(Setting<?> setting) {
        // The prefix is a single character
        if (setting == commandPrefix) CommandLine.setPrefix(commandPrefix.text().charAt(0));
    }

    public ClickGuiModule() {
        super("ClickGUI", "The menu. Its key opens it", Category.CLIENT);
        onByDefault();
        bind = GLFW.GLFW_KEY_RIGHT_SHIFT;
        // Parse the persisted prefix once at startup (onSettingChanged only fires on a change)
        CommandLine.setPrefix(commandPrefix.text().charAt(0));
        // Also with the module off: type <old>prefix . to go back
        command(Command.named("prefix", "Change the character that starts a command").usableWhileOff()
            .arg(Args.text("character", "one character: not a letter, a digit, a space or /"))
            .runs((args, reply) -> {
                // trySet returns why the value was rejected, or null when it was set
                String why = commandPrefix.trySet((String) args.get(0));
                char p = CommandLine.prefix();
                if (why != null) reply.error("The prefix was not changed: " + why);
                else reply.success("Commands now start with " + p + ". Type " + p + "help for the list, "
                    + p + "prefix . to go back to the dot");
            }));
        // Beta-only about section
        add(new dev.vantage.setting.Header("About (beta)"))
            .visibleIf(Modules::betaUnlocked);
        add(new ActionSetting("About this build (beta)",
            "Version, the running jar's short SHA-256, the config folder",
            () -> mc.method_1507(new dev.vantage.gui.AboutScreen(mc.field_1755))))
            .visibleIf(Modules::betaUnlocked);
        add(new ActionSetting("What's new (beta)",
            "The changelog bundled in this build (no web link)",
            () -> mc.method_1507(new dev.vantage.gui.ChangelogScreen(mc.field_1755))))
            .visibleIf(Modules::betaUnlocked);
        add(new ActionSetting("Welcome screen (beta)", "Open the first-run welcome again",
            () -> mc.method_1507(new dev.vantage.gui.WelcomeScreen(mc.field_1755))))
            .visibleIf(Modules::betaUnlocked);
    }
}
