/*
 * Sends one configured command over and over, with onTick as the clock: when the time passes
 * nextAt it sends, then either picks the next wait or switches off once the tries are used up.
 * onEnable resets the run and sets nextAt to now, so the first send happens on the next tick that
 * passes the checks. A run also ends on a world join, leave or dimension change, on a position
 * jump after a send, or when the command becomes empty. The static command method backs the .macro
 * chat command and acts on the registered instance through Modules.get.
 */
package dev.vantage.module.donut;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Keys;
import dev.vantage.core.Modules;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.command.ServerCommands;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.TextSetting;

import java.util.Random;

/**
 * Repeats one command with a random delay between two configured values. The
 * delay gets re-rolled for every send and never drops below one second.
 */
public class Macro extends dev.vantage.core.Module {

    /** No delay can be set below this, in milliseconds. */
    public static final long MIN_GAP_MS = 1000;

    /**
     * One unseeded generator is shared by every instance, so the waits differ from run to run.
     */
    private static final Random RNG = new Random();

    public final TextSetting command = add(new TextSetting("Command", "The command to send, e.g. /tpa Name", "/tpa "));
    /**
     * Min and max may be set in either order, because pickWait and range sort them; Min 5 with Max
     * 2 gives waits between 2 and 5 s.
     */
    public final NumberSetting minDelay = add(new NumberSetting("Min delay", "Shortest wait between two sends, in seconds", 1, 1, 120, 0.1));
    public final NumberSetting maxDelay = add(new NumberSetting("Max delay", "Longest wait between two sends, in seconds; each wait is a random time between Min and Max", 2, 1, 120, 0.1));
    /**
     * Read through i(); with 0, the stop check in onTick never fires.
     */
    public final NumberSetting tries = add(new NumberSetting("Tries", "Stop after this many sends (0 = until you stop it)", 20, 0, 500, 1));
    public final BoolSetting stopOnTeleport = add(new BoolSetting("Stop on teleport", "Switch off as soon as you get teleported (the /tpa went through)", true));
    public final BoolSetting chat = add(new BoolSetting("Chat", "A line per send with the next wait", false));

    /**
     * Wall-clock time in milliseconds at which the next send is allowed; onEnable sets it to now,
     * and each send sets it to that tick's time plus a fresh wait.
     */
    private long nextAt;
    /**
     * Sends in the current run only: it is reset in onEnable, and it gates both the teleport check
     * and the closing message.
     */
    private int sent;
    /**
     * Position seen on the previous tick; null at the start so that the first tick cannot look
     * like a jump.
     */
    private net.minecraft.class_243 lastPos;

    /** The last command sent by any run. */
    public static String lastCommand;
    /** Sends over the client's whole life, not just the current run. */
    public static int totalSent;
    /** Every wait picked so far, in milliseconds. */
    public static final java.util.List<Long> waits = new java.util.ArrayList<>();

    public Macro() {
        super("Macro", "Repeats one command with a random delay between two values", Category.DONUT);
        // usableWhileOff lets `.macro start` reach a module that is switched off.
        command(Command.named("macro", "Set the command to repeat and start or stop it; no argument shows its state").usableWhileOff()
            .arg(Args.text("args", "/command, delay MIN [MAX], tries N, start or stop",
                java.util.List.of("start", "stop", "delay", "tries")).optional())
            .runs((p, r) -> {
                // With no argument the empty string goes through, and command() treats that as a
                // request for the status line.
                r.info(command(p.has(0) ? (String) p.get(0) : ""));
            }));
    }

    @Override
    public String info() {
        if (!on()) return null;
        // Clamped at zero so an overdue send shows 0.0 s; with 3 sent of 20 and 1.5 s left, this
        // gives "3/20  ·  next 1.5 s".
        long left = Math.max(0, nextAt - System.currentTimeMillis());
        return sent + (tries.i() > 0 ? "/" + tries.i() : "") + "  ·  next " + dev.vantage.core.util.Fmt.fixed(left / 1000.0, 1) + " s";
    }

    /** The command to send, trimmed and without a leading slash; null when empty or too long. */
    public String cleaned() {
        // Leading slashes are stripped one at a time with trims between them, so " //tpa Bob "
        // becomes "tpa Bob"; a command that is only slashes ends up empty and returns null.
        String c = command.text() == null ? "" : command.text().trim();
        while (c.startsWith("/")) c = c.substring(1).trim();
        return c.isEmpty() || c.length() > 200 ? null : c;
    }

    /** A fresh wait, in milliseconds, between min and max, never below the floor. */
    public long pickWait() {
        double lo = Math.min(minDelay.get().doubleValue(), maxDelay.get().doubleValue());
        double hi = Math.max(minDelay.get().doubleValue(), maxDelay.get().doubleValue());
        // With lo 1 and hi 2, a draw of 0.25 gives 1.25 s, which rounds to 1250 ms.
        double secs = lo + RNG.nextDouble() * (hi - lo);
        // Keeps the result at 1000 ms or more, whatever values the settings hold.
        return Math.max(MIN_GAP_MS, Math.round(secs * 1000.0));
    }

    @Override
    protected void onEnable() {
        // Counters are reset before the checks, so a refused start keeps no count or position from
        // an earlier run.
        sent = 0;
        lastPos = null;
        // an unset command must fail at the toggle, with words for it
        if (cleaned() == null) {
            Chat.info("Macro not started: no command set (type one in the Command box or use .macro /tpa Name)");
            // Switching off from inside onEnable is what makes the start subcommand report "did
            // not start".
            setEnabled(false);
            return;
        }
        if (mc.field_1724 == null || mc.method_1562() == null) {
            Chat.info("Macro needs a server");
            setEnabled(false);
            return;
        }
        // first send goes out immediately
        nextAt = System.currentTimeMillis();
        Chat.info("Macro on: /" + cleaned() + " every " + range()
            + (tries.i() > 0 ? ", " + tries.i() + " tries" : ", until stopped")
            + (bind == -1 ? ". No key set: .macro stop ends it" : ", key " + Keys.name(bind) + " stops it"));
    }

    private String range() {
        double lo = Math.min(minDelay.get().doubleValue(), maxDelay.get().doubleValue());
        double hi = Math.max(minDelay.get().doubleValue(), maxDelay.get().doubleValue());
        // Equal ends are shown once: "2.0 s" rather than "2.0 to 2.0 s".
        return lo == hi ? dev.vantage.core.util.Fmt.fixed(lo, 1) + " s" : dev.vantage.core.util.Fmt.fixed(lo, 1) + " to " + dev.vantage.core.util.Fmt.fixed(hi, 1) + " s";
    }

    @Override
    protected void onDisable() {
        // Silent when nothing was sent, so a refused start prints only its own reason.
        if (sent > 0) Chat.info("Macro off after " + sent + (sent == 1 ? " send" : " sends"));
    }

    @Override
    public void onJoinWorld() {
        switchOffForNewWorld();
    }

    @Override
    public void onLeaveWorld() {
        switchOffForNewWorld();
    }

    @Override
    public void onDimensionChange() {
        switchOffForNewWorld();
    }

    private void switchOffForNewWorld() {
        // The on() guard avoids disabling a module that is already off.
        if (on()) setEnabled(false);
    }

    @Override
    public void onTick() {
        // While either of these is null the tick is skipped and the module stays on.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Unlike the check above, a null here switches the run off.
        if (mc.method_1562() == null) {
            setEnabled(false);
            return;
        }

        net.minecraft.class_243 pos = mc.field_1724.method_73189();
        // Positions are compared between consecutive ticks, and only after the first send; a
        // method_1025 value above 1024 (32*32) ends the run.
        if (stopOnTeleport.on() && sent > 0 && lastPos != null && pos.method_1025(lastPos) > 32 * 32) {
            Chat.info("Macro: you were teleported, stopping");
            setEnabled(false);
            return;
        }
        lastPos = pos;

        long now = System.currentTimeMillis();
        // Waiting ticks return here, after the position update, so lastPos stays current between
        // sends.
        if (now < nextAt) return;

        String cmd = cleaned();
        // The command can be cleared mid-run, which ends the run rather than sending nothing.
        if (cmd == null) {
            setEnabled(false);
            return;
        }
        ServerCommands.send(this, cmd);
        lastCommand = cmd;
        totalSent++;
        sent++;
        // The stop check comes before a wait is picked, so with 20 tries the 20th send switches
        // off and only 19 waits are recorded.
        if (tries.i() > 0 && sent >= tries.i()) {
            setEnabled(false);
            return;
        }

        long gap = pickWait();
        waits.add(gap);
        // The wait counts from the tick that sent, so the real gap is rounded up to tick timing.
        nextAt = now + gap;
        if (chat.on()) {
            Chat.info("Macro " + sent + (tries.i() > 0 ? "/" + tries.i() : "") + ": next in " + dev.vantage.core.util.Fmt.fixed(gap / 1000.0, 1) + " s");
        }
    }

    /**
     * Everything `.macro` does, as one string for the chat: a bare call
     * reports state, start, stop, delay and tries are subcommands, and a line
     * starting with a slash becomes the command to repeat.
     */
    public static String command(String args) {
        // Static so the command lambda can call it; every branch works on the instance that
        // Modules holds.
        Macro m = Modules.get(Macro.class);
        if (m == null) return "Macro is not loaded";
        String a = args.trim();
        String[] p = a.isEmpty() ? new String[0] : a.split("\\s+");
        try {
            if (p.length == 0) {
                return "Macro " + (m.on() ? "on (" + m.sent + " sent)" : "off") + ": "
                    + (m.cleaned() == null ? "no command" : "/" + m.cleaned())
                    + ", every " + m.range() + (m.tries.i() > 0 ? ", " + m.tries.i() + " tries" : ", until stopped")
                    + ". .macro /command · .macro delay MIN MAX · .macro tries N · .macro start · .macro stop";
            }
            switch (p[0].toLowerCase()) {
                case "start", "on", "go" -> {
                    if (m.on()) return "Macro is already on";
                    m.setEnabled(true);
                    return m.on() ? "Macro started" : "Macro did not start";
                }
                case "stop", "off" -> {
                    if (!m.on()) return "Macro is already off";
                    m.setEnabled(false);
                    return "Macro stopped";
                }
                case "delay" -> {
                    if (p.length < 2) return "Usage: .macro delay MIN [MAX] (seconds)";
                    double min = Args.number(p[1]);
                    // A single value gives a fixed delay: "delay 3" stores 3 and 3 and replies
                    // "Delay 3.0 s".
                    double max = p.length >= 3 ? Args.number(p[2]) : min;
                    // The accepted range matches the bounds of the two delay settings.
                    if (min < 1 || max < 1 || min > 120 || max > 120) return "Delays must be 1 to 120 seconds";
                    // The values are stored sorted, so "delay 5 2" sets Min 2 and Max 5.
                    m.minDelay.set(Math.min(min, max));
                    m.maxDelay.set(Math.max(min, max));
                    return "Delay " + m.range();
                }
                case "tries" -> {
                    if (p.length < 2) return "Usage: .macro tries N (0 = until stopped)";
                    // A value that is not an integer throws NumberFormatException, which the catch
                    // turns into "That's not a number".
                    int n = Integer.parseInt(p[1]);
                    if (n < 0 || n > 500) return "Tries must be 0 to 500";
                    m.tries.set((double) n);
                    return n == 0 ? "Runs until you stop it" : n + " tries";
                }
                default -> {
                    // Any word that is not a subcommand lands here, so "foo" gets the slash hint.
                    if (!a.startsWith("/")) return "Commands start with a slash: .macro /tpa Name";
                    if (a.length() > 200) return "That command is too long";
                    // The text is stored with its slash and spaces; cleaned() strips them when the
                    // command is sent.
                    m.command.set(a);
                    return "Macro command set to " + a + ". .macro start when ready";
                }
            }
        } catch (NumberFormatException e) {
            return "That's not a number";
        }
    }
}
