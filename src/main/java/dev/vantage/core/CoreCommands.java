package dev.vantage.core;

import dev.vantage.core.command.Arg;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.command.Commands;
import dev.vantage.core.command.Help;
import dev.vantage.core.command.ModuleRef;
import dev.vantage.core.command.ModuleSource;
import dev.vantage.core.command.Names;
import dev.vantage.core.command.Parse;
import dev.vantage.core.command.Parsed;
import dev.vantage.core.command.Reply;
import dev.vantage.core.command.ServerCommands;
import dev.vantage.core.command.SettingRef;
import dev.vantage.core.event.Events;
import dev.vantage.core.event.TickEvent;
import dev.vantage.core.event.WorldLeaveEvent;
import dev.vantage.core.hud.HudCommand;
import dev.vantage.core.log.Log;
import dev.vantage.core.log.LogHub;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.IntSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.Setting;
import dev.vantage.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Registers the built-in commands and connects the core command registry to the modules.
 */
public final class CoreCommands implements Events.Owner {
    private static final CoreCommands OWNER = new CoreCommands();
    private static final Events.Group GROUP = new Events.Group(OWNER);

    private CoreCommands() {
    }

    @Override
    public String ownerName() {
        return "commands";
    }

    @Override
    public int ownerRank() {
        return 0;
    }

    /** Sends a command answer through the notifications. */
    private static final class ChatReply implements Reply {
        @Override
        public void info(String text) {
            Notify.reply(Level.INFO, text);
        }

        @Override
        public void success(String text) {
            Notify.reply(Level.SUCCESS, text);
        }

        @Override
        public void error(String text) {
            Notify.reply(Level.ERROR, text);
        }
    }

    /** What the registry needs to know about the registered modules. */
    public static final ModuleSource MODULES = () -> {
        List<ModuleRef> out = new ArrayList<>();
        for (Module m : Modules.all()) {
            // Modules that have an owner are not offered.
            if (m.owner == null) out.add(new ModuleAdapter(m));
        }
        return out;
    };

    private record ModuleAdapter(Module m) implements ModuleRef {
        @Override public String id() { return m.id; }
        @Override public String name() { return m.name; }
        @Override public String description() { return m.description; }
        @Override public String category() { return m.category.title; }
        @Override public boolean on() { return m.isEnabled(); }
        @Override public void setOn(boolean on) { m.setEnabled(on); }

        @Override
        public List<SettingRef> settings() {
            List<SettingRef> out = new ArrayList<>();
            for (Setting<?> s : m.settings) {
                // Only what the menu shows and whose value can be written as text is offered.
                if (supported(s) && s.visible() && s.stored()) out.add(new SettingAdapter(s));
            }
            return out;
        }
    }

    /**
     * True for the settings that can be given a value as text. The others are set in the menu.
     */
    private static boolean supported(Setting<?> s) {
        return s instanceof BoolSetting || s instanceof IntSetting || s instanceof NumberSetting
                || s instanceof ModeSetting || s instanceof TextSetting;
    }

    /**
     * Writes whole numbers without a fraction: 4 instead of 4.0, but 1.7 stays 1.7.
     */
    private static String plain(double d) {
        return (d == Math.rint(d) && Math.abs(d) < 1e15) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** One typed setting, seen by the registry. */
    private record SettingAdapter(Setting<?> s) implements SettingRef {
        @Override public String id() { return s.id(); }
        @Override public String name() { return s.name; }
        @Override public String description() { return s.description; }

        /** What the user is asked for. */
        @Override
        public String expects() {
            if (s instanceof BoolSetting) return "on or off";
            if (s instanceof IntSetting i) return "a whole number from " + i.min + " to " + i.max;
            if (s instanceof NumberSetting n) return "a number from " + plain(n.min) + " to " + plain(n.max)
                    + " (it is rounded to steps of " + plain(n.step) + ")";
            if (s instanceof ModeSetting m) return "one of: " + String.join(", ", m.modes);
            return "text";
        }

        @Override
        public String current() {
            if (s instanceof BoolSetting b) return b.on() ? "on" : "off";
            if (s instanceof NumberSetting n) return n.text();
            return String.valueOf(s.get());
        }

        /**
         * Says why a value cannot be used, or null when it can, without writing anything.
         */
        @Override
        public String problem(String text) {
            if (s instanceof BoolSetting) return Args.bool(text) == null ? "'" + text + "' is not on or off" : null;
            if (s instanceof IntSetting)
                return Args.isWhole(text) ? (whole(text) == null ? "'" + text + "' is far too large" : null)
                        : "'" + text + "' is not a whole number";
            if (s instanceof NumberSetting)
                return Args.isNumber(text) && Double.isFinite(Double.parseDouble(text)) ? null : "'" + text + "' is not a number";
            if (s instanceof ModeSetting m) return mode(m, text) == null ? "'" + text + "' is not one of the choices" : null;
            return null; // a text setting takes anything
        }

        /** The number as an int, or null when it does not fit: "123456789012345" overflows int. */
        private static Integer whole(String text) {
            try {
                return Integer.parseInt(text.startsWith("+") ? text.substring(1) : text);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The choice that matches, or null. */
        private static String mode(ModeSetting m, String text) {
            for (String o : m.modes) if (o.equalsIgnoreCase(text)) return o;
            return null;
        }

        @Override
        public String apply(String text) {
            String bad = problem(text);
            if (bad != null) return bad;
            if (s instanceof BoolSetting b) return b.trySet(Args.bool(text));
            if (s instanceof IntSetting i) return i.trySet(whole(text));
            if (s instanceof NumberSetting n) return n.trySet(Double.parseDouble(text));
            if (s instanceof ModeSetting m) return m.trySet(mode(m, text));
            return ((TextSetting) s).trySet(text);
        }

        /** Words for completion, only ones that would be accepted. */
        @Override
        public List<String> suggest(String partial) {
            if (s instanceof BoolSetting) return Names.startingWith(partial, List.of("on", "off"));
            if (s instanceof ModeSetting m) return Names.startingWith(partial, m.modes);
            return List.of();
        }

        @Override public void reset() { s.reset(); }
        @Override public boolean isDefault() { return s.isDefault(); }
    }

    /** Hooks up the server chat commands and the built-in commands. */
    public static void register() {
        // Registering happens only once.
        if (GROUP.declared() > 0) return;

        Commands reg = Commands.main();
        reg.setReply(new ChatReply());

        class_310 mc = class_310.method_1551();
        ServerCommands.install(
                text -> mc.field_1724.field_3944.method_45730(text),
                () -> mc.field_1687 != null && mc.field_1724 != null && mc.method_1562() != null);
        GROUP.listen(TickEvent.class, e -> ServerCommands.tick());
        GROUP.listen(WorldLeaveEvent.class, e -> ServerCommands.clear());
        GROUP.attach();

        reg.register(Command.named("help", "List every command, or explain one")
                .arg(Args.oneOf("command", "the command to explain", CoreCommands::commandWords).optional())
                .runs((a, r) -> r.info(a.has(0) ? Help.explain(reg.find(a.get(0))) : Help.listing(reg))));

        reg.register(Command.named("modules", "List the modules with their on/off state")
                .arg(Args.oneOf("category", "only this category", CoreCommands::categories).optional())
                .runs((a, r) -> r.info(moduleList(a.get(0)))));

        reg.register(Command.named("toggle", "Switch a module on or off")
                .arg(Args.module("module", "the module to switch", MODULES))
                .runs((a, r) -> toggle(a.get(0), r)));

        reg.register(Command.named("set", "Change a setting of a module")
                .arg(Args.module("module", "the module the setting belongs to", MODULES))
                .arg(Args.setting("setting", "the setting to change", 0))
                .arg(Args.value("value", "the new value; what fits depends on the setting", 1))
                .note("Names: the stable id always works (storage-esp, menu-size). "
                        + "The display name without spaces works too, in any case (storageesp, StorageESP, MenuSize).")
                .note("Only settings that are shown in the menu and can be typed are offered: on/off, numbers, "
                        + "one of a list, text. Colours, keys and lists are set in the menu.")
                .note("A value that does not fit is refused with the reason, and nothing changes. "
                        + "Numbers outside the range are moved inside it.")
                .runs((a, r) -> set(a.get(0), a.get(1), a.get(2), r)));

        reg.register(Command.named("reset", "Put one setting, or every setting of a module, back to its default")
                .arg(Args.module("module", "the module", MODULES))
                .arg(Args.setting("setting", "the setting; leave it out to reset all of them", 0).optional())
                .note("Module and setting names are written like in the set command: the id, or the name without spaces.")
                .runs((a, r) -> reset(a.get(0), a.get(1), r)));

        reg.register(Command.named("version", "Show the Vantage and Minecraft versions")
                .runs((a, r) -> r.info("Vantage " + versionOf("vantage") + " for Minecraft " + versionOf("minecraft"))));

        reg.register(HudCommand.command());
        reg.register(debugCommand());
        reg.register(Profiles.asCommand());
        reg.register(SeedCheck.asCommand());
    }

    /** Words the debug command takes besides a module or a core source. */
    private static final List<String> DEBUG_WORDS = List.of("list", "off");

    private static Arg<String> debugTarget() {
        return new Arg<String>("source", "a module, a core source such as chunks, or list / off") {
            @Override
            public String expects() {
                return "a module (its id or its name without spaces), a core source (chunks, ...), list or off";
            }

            @Override
            public Parse<String> parse(String text, Parsed before) {
                String lower = text.toLowerCase(Locale.ROOT);
                if (DEBUG_WORDS.contains(lower)) return Parse.ok(lower);

                // A module: the same naming as the rest of the chat commands.
                Parse<ModuleRef> m = Names.find(text, MODULES.modules(), "module", null);
                if (m.ok()) return Parse.ok(m.value().id());

                // A core source: anything the log hub knows.
                if (Log.hub().knows(lower)) return Parse.ok(lower);

                // Name the things debug accepts instead of only the module ones.
                return Parse.fail(m.problem().replace("no module called", "no module or core source called"));
            }

            @Override
            public List<String> suggest(String partial, Parsed before) {
                List<String> out = new ArrayList<>(Names.startingWith(partial, DEBUG_WORDS));
                out.addAll(Names.suggestNamed(partial, MODULES.modules()));
                for (String s : Names.startingWith(partial, Log.hub().sourceNames()))
                    if (!out.contains(s)) out.add(s);
                return out;
            }
        };
    }

    /**
     * Debug logging, switched per module or core source. It is not saved: debug is off again at
     * the next start.
     */
    private static Command debugCommand() {
        return Command.named("debug", "Switch debug logging on or off for one module or core source")
                .arg(debugTarget())
                .arg(Args.onOff("state", "on or off").optional())
                .note("debug <module> on|off  writes that module's debug lines to config/vantage/logs/vantage.log. "
                        + "debug list shows what is on, debug off switches everything off.")
                .note("Not saved: debug is off again at the next start. Core sources: "
                        + String.join(", ", Log.hub().sourceNames()) + ".")
                .runs((a, r) -> {
                    String target = a.get(0);
                    LogHub hub = Log.hub();
                    if (target.equals("list")) {
                        List<String> on = hub.debugSources();
                        r.info(on.isEmpty() ? "Debug is off everywhere" : "Debug is on for: " + String.join(", ", on));
                    } else if (target.equals("off") && !a.has(1)) {
                        // "off" on its own switches everything off.
                        int n = hub.allDebugOff();
                        r.success(n == 0 ? "Debug was already off everywhere"
                                : "Debug is off again for " + n + (n == 1 ? " source" : " sources"));
                    } else if (!a.has(1)) {
                        // A module needs saying which way.
                        r.error("Say on or off: " + dev.vantage.core.command.CommandLine.prefix() + "debug " + target + " on");
                    } else {
                        boolean on = a.get(1);
                        hub.setDebug(target, on);
                        r.success("Debug for " + target + " is now " + (on ? "on" : "off"));
                    }
                });
    }

    private static String versionOf(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    private static List<String> commandWords() {
        List<String> out = new ArrayList<>();
        for (Command c : Commands.main().available()) {
            out.add(c.name);
            out.addAll(c.aliases());
        }
        return out;
    }

    private static List<String> categories() {
        List<String> out = new ArrayList<>();
        for (Category c : Category.values()) out.add(c.title);
        return out;
    }

    private static String moduleList(String category) {
        StringBuilder sb = new StringBuilder();
        for (Category c : Category.values()) {
            if (category != null && !c.title.equals(category)) continue;
            StringBuilder line = new StringBuilder();
            int n = 0;
            for (ModuleRef m : MODULES.modules()) {
                if (!m.category().equals(c.title)) continue;
                line.append(n++ == 0 ? "" : ", ").append(m.name()).append(m.on() ? " [on]" : " [off]");
            }
            if (n > 0) sb.append(sb.length() == 0 ? "" : "\n").append(c.title).append(": ").append(line);
        }
        return sb.length() == 0 ? "No modules" : sb.toString();
    }

    private static void toggle(ModuleRef m, Reply r) {
        boolean was = m.on();
        m.setOn(!was);
        // The state read back decides the answer: a module may refuse to switch.
        if (m.on() == was) r.error(m.name() + " could not be switched " + (was ? "off" : "on"));
        else r.success(m.name() + " is now " + (m.on() ? "on" : "off"));
    }

    private static void set(ModuleRef m, SettingRef s, String text, Reply r) {
        // Say what was actually kept, which can differ from what was typed.
        String why = s.apply(text);
        if (why != null) { r.error(m.name() + " " + s.name() + " was not changed: " + why); return; }
        String now = s.current();
        boolean same = now.equalsIgnoreCase(text)
                || (Args.isNumber(text) && Args.isNumber(now) && Double.parseDouble(text) == Double.parseDouble(now));
        r.success(m.name() + " " + s.name() + " is now " + now + (same ? "" : " (the closest value it accepts)"));
    }

    private static void reset(ModuleRef m, SettingRef s, Reply r) {
        if (s != null) {
            s.reset();
            r.success(m.name() + " " + s.name() + " is back to " + s.current());
            return;
        }
        // The Click GUI's presence and update settings are left as they are.
        int n = 0;
        for (SettingRef each : m.settings()) {
            if (each.isDefault()) continue;
            if (m.name().equalsIgnoreCase("ClickGui") || m.name().equalsIgnoreCase("Click GUI")) {
                String sn = each.name();
                if (sn.equalsIgnoreCase("Presence") || sn.equalsIgnoreCase("Auto update")
                        || sn.equalsIgnoreCase("Check for updates")) continue;
            }
            each.reset();
            n++;
        }
        r.success(n == 0 ? m.name() + " was already on its defaults"
                : "Reset " + n + (n == 1 ? " setting" : " settings") + " of " + m.name() + " to the defaults");
    }
}
