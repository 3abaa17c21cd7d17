package dev.vantage.gui;

import dev.vantage.core.Modules;
import dev.vantage.core.Terms;
import dev.vantage.mixin.OptionsScreenAccessor;
import dev.vantage.module.client.ClickGuiModule;

import net.minecraft.class_310;
import net.minecraft.class_419;
import net.minecraft.class_424;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4749;
import net.minecraft.class_500;
import net.minecraft.class_526;

/**
 * Which Vantage screen replaces which menu. Any screen not listed here is
 * returned untouched.
 *
 * <p>All of this is off when Vantage is off or when the ClickGUI module's
 * screens switch is off.
 */
public final class Screens {

    public static boolean enabled() {
        ClickGuiModule m = Modules.get(ClickGuiModule.class);
        // A missing ClickGuiModule counts as the switch being on, so only Terms.off() can then
        // turn swapping off.
        return !Terms.off() && (m == null || m.screens.on());
    }

    /** The swap for {@code wanted}. {@code current} is the screen being left. */
    public static class_437 swap(class_437 wanted, class_437 current) {
        if (wanted == null || !enabled()) return wanted;
        // Each Vantage screen is excluded from its own rule, so opening one that is also the
        // wanted type returns it as is instead of building a fresh copy on every open.
        if (wanted instanceof class_442 && !(wanted instanceof VantageTitleScreen)) return new VantageTitleScreen();
        if (wanted instanceof class_526)                return new VantageWorldsScreen(parentFor(current));
        if (wanted instanceof class_500)                return new VantageServersScreen(parentFor(current));
        if (wanted instanceof class_429 opt && !(wanted instanceof VantageOptionsScreen))
            return new VantageOptionsScreen(((OptionsScreenAccessor) opt).vantage$lastScreen(),
                    class_310.method_1551().field_1690);
        // Only the pause screen for which method_53558 holds is replaced.
        if (wanted instanceof class_433 pause && !(wanted instanceof VantagePauseScreen) && pause.method_53558())
            return new VantagePauseScreen();
        return wanted;
    }

    /**
     * What the list screens go back to. Null means "take me to the game if a
     * world is loaded, otherwise to the title screen", see {@link #back}.
     */
    private static class_437 parentFor(class_437 current) {
        // class_4749 and the four types below never become the parent; every other screen,
        // including ones not listed here, is kept.
        if (current == null || current instanceof class_4749) return null;
        // Checked before the list below, so a VantageScreen that is also one of those types is
        // still kept as the parent.
        if (current instanceof VantageScreen || current instanceof class_442) return current;
        if (current instanceof class_435
                || current instanceof class_424
                || current instanceof class_419
                || current instanceof class_433) return null;
        return current;
    }

    /** Goes back to {@code parent}, or to the title screen if there is none. */
    public static void back(class_437 parent) {
        class_310 mc = class_310.method_1551();
        // With no parent, a null field_1687 opens a new VantageTitleScreen; otherwise method_1507
        // is given null.
        if (parent != null)              mc.method_1507(parent);
        else if (mc.field_1687 == null)  mc.method_1507(new VantageTitleScreen());
        else                             mc.method_1507(null);
    }

    private Screens() {}
}
