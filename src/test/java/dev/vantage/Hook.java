/*
 * Test helpers that act as the running game toward the mod's code. They invoke mixin handlers by
 * reflection with a trailing CallbackInfo, read chat lines and HUD text through Host, run
 * ActionSetting actions, switch modules on through the .toggle chat command, draw one module into
 * a fresh R3, and add or remove another player. Every helper that reads class_310.method_1551()
 * relies on the client that Host.start() boots, so its world field_1687 and its network handler
 * already exist.
 */
package dev.vantage;

import com.mojang.authlib.GameProfile;

import dev.vantage.core.Module;
import dev.vantage.render.R3;
import dev.vantage.setting.ActionSetting;
import dev.vantage.module.render.EspStyle;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_2703;
import net.minecraft.class_310;
import net.minecraft.class_745;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plays the game's side for module tests: calls a mixin's handler the way the woven game would (on a mixin
 * instance, or on its class for a static one), brings another player in, draws one frame of a module.
 */
public final class Hook {
    private Hook() {}

    /** Runs the handler with a fresh callback appended; true when it cancelled the vanilla method. */
    public static boolean cancels(Object mixin, String handler, Object... args) {
        // The callback is made cancellable so that a handler's ci.cancel() is recorded rather than
        // refused. Its name is just the handler name.
        CallbackInfo ci = new CallbackInfo(handler, true);
        List<Object> all = new ArrayList<>(Arrays.asList(args));
        // Mixin injectors take their CallbackInfo as the last parameter, so it is appended after
        // the caller's arguments.
        all.add(ci);
        call(mixin, handler, all.toArray());
        return ci.isCancelled();
    }

    /** Runs the handler (found by name up the mixin's class chain) with these arguments. */
    public static Object call(Object mixin, String handler, Object... args) {
        // Passing a Class starts the search at that class, which is how a static handler is
        // reached with no instance. Otherwise the search starts at the instance's own class.
        Class<?> c = mixin instanceof Class<?> k ? k : mixin.getClass();
        // Only the name is matched, so when several methods share it, the first one
        // getDeclaredMethods returns in the lowest class of the chain is invoked.
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(handler)) {
                    try {
                        // Handlers are usually not public, so access checks are switched off
                        // before invoking.
                        m.setAccessible(true);
                        // A static handler is given a null receiver. Any other handler runs on the
                        // object that was passed in.
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : mixin, args);
                    } catch (ReflectiveOperationException e) {
                        // An InvocationTargetException is unwrapped, so the failure shows the
                        // handler's own exception as its cause. Other reflective errors are passed
                        // on as they are.
                        throw new AssertionError(handler, e.getCause() != null ? e.getCause() : e);
                    }
                }
        // Reached only when no class up the chain declares a method with this name.
        throw new AssertionError("no handler " + handler);
    }

    /** The chat lines added since {@code before} lines. */
    public static List<String> chatSince(int before) {
        // Here before is a size taken earlier with chatSize(). For example, before 3 with 5 lines
        // returns the last two, and a before at or past the end returns an empty list.
        var lines = class_310.method_1551().field_1705.method_1743().lines();
        List<String> out = new ArrayList<>();
        for (int i = before; i < lines.size(); i++) out.add(lines.get(i).getString());
        return out;
    }

    public static int chatSize() {
        return class_310.method_1551().field_1705.method_1743().lines().size();
    }

    /** The HUD's text once panels that just appeared have faded in: frames keep coming for 400 ms. */
    public static List<String> hud() {
        // A frame is drawn about every 40 ms, so roughly ten frames are drawn within the 400 ms.
        // Their text is thrown away, because only the state after the fade matters.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            Host.screenText();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more fresh frame is drawn after the wait, and its text is the result.
        return Host.screenText();
    }

    /** Runs one of the module's actions, as its Run button in the ClickGUI does. */
    public static void press(Module m, String action) {
        // The first ActionSetting whose name equals action is run, and the method then returns at
        // once. Settings of other types with that name are passed over.
        for (var s : m.settings) if (s instanceof ActionSetting a && s.name.equals(action)) { a.action.run(); return; }
        throw new AssertionError("no " + action + " on " + m.name);
    }

    /** Switches a module on from chat, as the user would, unless it already is. */
    public static void on(Module m) {
        // The module is switched through the chat command parser, using m.id rather than the
        // display name, so the path a user takes is the one tested.
        if (!m.isEnabled()) Host.say(".toggle " + m.id);
        // This is checked again after the command, so a refused or ignored .toggle fails the test
        // instead of going unnoticed.
        if (!m.isEnabled()) throw new AssertionError(m.name + " did not switch on");
    }

    /** The geometry one module adds to a world frame, as the Render3D dispatch calls it. */
    public static R3 draw(Module m) {
        // A new R3 is built for every call from the game renderer's current method_19418() and the
        // current EspStyle.snapshot(), so no output from an earlier draw carries over.
        R3 r = new R3(class_310.method_1551().field_1773.method_19418(), 1f, EspStyle.snapshot());
        // from(m) is called before onRender3D, in the same order the Render3D dispatch uses.
        r.from(m);
        m.onRender3D(r);
        return r;
    }

    /** Another player joins: listed in the tab list, then spawned into the world at x y z. */
    public static class_745 player(String name, double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        // nameUUIDFromBytes always derives the same id from the same name, so calling this again
        // with that name reuses the id already in the tab list. getBytes uses the platform
        // charset.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes());
        GameProfile profile = new GameProfile(id, name);
        // The list packet goes to method_11113 first, so the profile is known under this id before
        // the entity that carries the same profile is added.
        mc.method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136, class_2703.class_5893.field_29138),
            List.of(new class_2703.class_2705(id, profile, true, class_1934.field_9215))));
        class_745 p = new class_745(mc.field_1687, profile);
        // The position is set before the entity is added to field_1687, so it enters the world
        // already at x y z.
        p.method_5814(x, y, z);
        p.method_22862();
        mc.field_1687.method_53875(p);
        return p;
    }

    /** The player leaves the world and the tab list. */
    public static void leave(class_745 p) {
        class_310 mc = class_310.method_1551();
        // This undoes player() in reverse order. The entity is removed by its method_5628 id
        // first, then the list entry by its method_5667 UUID.
        mc.field_1687.remove(p.method_5628());
        mc.method_1562().remove(p.method_5667());
    }
}
