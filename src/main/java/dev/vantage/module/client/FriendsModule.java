package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Friends;
import dev.vantage.core.Modules;
import dev.vantage.core.Panic;
import dev.vantage.core.Presence;
import dev.vantage.core.Toasts;
import dev.vantage.core.command.Command;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Friends: add by name or by pointing. Toggle the player you're looking at with
 * a key, a middle click, or from the friend list. Friends never get flagged and
 * wear a green star in the tab list and on name tags.
 */
public class FriendsModule extends dev.vantage.core.Module {

    /** How far the looked-at player can be picked. */
    private static final double REACH = 64;
    /** Minimum aim alignment (cos) to count as "looking at". */
    private static final double AIM = 0.995;

    public final BoolSetting middleClick = add(new BoolSetting("Middle click",
        "Middle-click a player to add or remove them", true));
    public final BoolSetting mark = add(new BoolSetting("Star",
        "A green star before friends in the tab list and on name tags", true));
    public final ColorSetting color = add(new ColorSetting("ESP colour",
        "How friends look in Entity ESP (other players go red to green by distance)", 0xFF4FC3FF));
    public final BoolSetting nearbyPrompt = add(new BoolSetting("Nearby prompt",
        "A Vantage user who is not your friend comes within 6 blocks: one toast asks if you want to add "
            + "them (once per player per session). Nothing is added until you press the key or click", true));

    /** Add-nearest key: adds the closest Vantage user who is not a friend yet. Unbound by default. */
    public static final class_304 ADD_NEAREST = KeyBindingHelper.registerKeyBinding(
        new class_304("key.vantage.add_nearest", class_3675.field_16237.method_1444(), class_304.class_11900.field_62556));

    /** Users the prompt already fired for this session; leaving the range and coming back does NOT ask again. */
    private static final Set<UUID> PROMPTED = new HashSet<>();
    /** Every prompt fired this session. */
    public static final List<String> prompts = new ArrayList<>();

    private boolean middleWas;

    public FriendsModule() {
        super("Friends", "Friends never get flagged and wear a star. Key or middle click: add or remove who you're looking at. In chat: .friend Name", Category.CLIENT);
        bind = GLFW.GLFW_KEY_F7;
        // Commands work even with the module off.
        for (Command c : Friends.commands()) command(c.usableWhileOff());
        add(new ActionSetting("Open list", "Add by name, or click anyone online", () -> mc.method_1507(new dev.vantage.gui.FriendsScreen(mc.field_1755))));
    }

    @Override public boolean holdKey() { return true; }

    @Override public String info() {
        return String.valueOf(Friends.list().size());
    }

    @Override public void onBindPress() { toggleLooked(); }

    @Override public void onTick() {
        // One middle click, one toggle. Not while a screen is open.
        boolean down = mc.field_1755 == null && GLFW.glfwGetMouseButton(mc.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
        if (down && !middleWas && middleClick.on() && looked() != null) toggleLooked();
        middleWas = down;
    }

    /** The player you're looking at within REACH blocks: the best aligned one wins. */
    private class_1657 looked() {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        class_1657 best = null;
        double bestAim = AIM;
        class_243 look = mc.field_1724.method_5720();
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724) continue;
            if (p.method_5739(mc.field_1724) > REACH) continue;
            double aim = p.method_33571().method_1020(mc.field_1724.method_33571()).method_1029().method_1026(look);
            if (aim > bestAim) { bestAim = aim; best = p; }
        }
        return best;
    }

    private void toggleLooked() {
        class_1657 p = looked();
        if (p == null) { Toasts.warn("Friends", "Look at a player first"); return; }
        String name = p.method_7334().name();
        dev.vantage.core.Friends.remember(name, p.method_5667());
        Toasts.ok("Friends", name + (Friends.toggle(name) ? " added" : " removed"));
    }

    /** Every client tick: services the add-nearest key and fires nearby prompts. */
    private static void keyTick(class_310 mc) {
        FriendsModule m = Modules.get(FriendsModule.class);
        if (m == null || mc.field_1724 == null || mc.field_1687 == null) return;
        while (ADD_NEAREST.method_1436()) {
            if (mc.field_1755 == null) addNearest(8);
        }
        if (!m.on() || !m.nearbyPrompt.on() || mc.field_1755 != null || mc.field_1724.field_6012 % 10 != 0) return;
        Presence.Near n = Presence.nearestNonFriend(6);
        if (n != null && PROMPTED.add(n.id())) {
            prompts.add(n.name());
            Toasts.ok("Vantage nearby", promptText(n.name()));
        }
    }

    /** The prompt text, with the live key name when it is bound. */
    public static String promptText(String name) {
        String how = ADD_NEAREST.method_1415() ? "Look at them and press " + dev.vantage.core.Keys.name(Modules.get(FriendsModule.class).bind) + ", or open Friends"
            : "Press [" + ADD_NEAREST.method_16007().getString() + "] to add";
        return name + " is on Vantage: add as friend? " + how;
    }

    /** Add the closest Vantage user (within range) to friends; null if nobody is there. */
    public static String addNearest(double maxDistance) {
        Presence.Near n = Presence.nearestNonFriend(maxDistance);
        if (n == null) {
            Toasts.warn("Friends", "No Vantage player nearby");
            return null;
        }
        Presence.addFriend(n.id());
        Toasts.ok("Friends", "Added " + n.name());
        return n.name();
    }

    /** Name text with a green star before friends. */
    public static class_2561 decorate(String name, class_2561 shown) {
        FriendsModule m = Modules.get(FriendsModule.class);
        if (shown == null || m == null || !m.mark.on() || !dev.vantage.core.Friends.is(name) || Panic.active()) return shown;
        return class_2561.method_43473()
            .method_10852(class_2561.method_43470("\u2605 ").method_27692(class_124.field_1060))
            .method_10852(shown);
    }

    /** Friend colour for ESP. */
    public static int espColor() {
        FriendsModule m = Modules.get(FriendsModule.class);
        return m == null ? 0xFF4FC3FF : (0xFF000000 | m.color.argb());
    }

    static { ClientTickEvents.END_CLIENT_TICK.register(FriendsModule::keyTick); }
}
