/*
 * Sends a randomly chosen teleport command at a set interval until the player's horizontal
 * distance to a target X/Z is within a radius, then switches itself off. onEnable clears the
 * counters and refuses to start on bad settings, with no server, or when the target is already
 * reached. onTick then checks for arrival, the interval gate and a settle wait before asking pick
 * for the next command. pick tries the target's region first, then a periodic hop to a random
 * ticked region, and otherwise one of the comma-separated commands. The static command method
 * parses the rtp chat command. The leave and join hooks keep the loop running across a quick
 * rejoin of the same server.
 */
package dev.vantage.module.donut;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Config;
import dev.vantage.core.Keys;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;
import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.command.ServerCommands;
import dev.vantage.core.util.Fmt;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.Header;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_243;
import org.lwjgl.glfw.GLFW;

/**
 * Repeats a random /rtp every few seconds until you are within a radius of a
 * target point, then stops.
 */
public class RtpLoop extends dev.vantage.core.Module {
    /**
     * Lower bound on the gap between two sends, applied in onTick whatever the interval setting
     * gives.
     */
    private static final long MIN_GAP_MS = 1000L;
    private static final Random RNG = new Random();

    /**
     * The ±300000 range is the same bound that command checks before setting a target.
     */
    public final NumberSetting targetX = add(new NumberSetting("Target X", "Where you want to end up (block X)", 0, -300_000, 300_000, 100));
    public final NumberSetting targetZ = add(new NumberSetting("Target Z", "Where you want to end up (block Z)", 0, -300_000, 300_000, 100));
    /**
     * The 50 to 25000 bounds match the checks in problem and in both radius paths of command.
     */
    public final NumberSetting radius = add(new NumberSetting("Radius", "Done when you are this close, horizontally", 1_000, 50, 25_000, 50));
    /**
     * Seconds; onTick multiplies by 1000, so the default 4 waits 4000 ms between sends.
     */
    public final NumberSetting interval = add(new NumberSetting("Interval", "Seconds between commands", 4, 1, 60, 0.5));
    /**
     * Parsed again by commandList on every call, so edits take effect at the next send.
     */
    public final TextSetting commands = add(new TextSetting("Commands", "One is picked at random each time; separate with commas", "/rtp"));
    public final BoolSetting chat = add(new BoolSetting("Chat", "A line per teleport with the distance left", true));

    public final Header regionsHead = add(new Header("Regions"));
    public final BoolSetting regionFirst = add(new BoolSetting("Target region first",
            "If the target lies in another server region, /rtp there before anything else", true));
    /**
     * Compared with sinceHop in pick; 0 switches hopping off.
     */
    public final NumberSetting hopEvery = add(new NumberSetting("Hop every",
            "After this many teleports, /rtp to a random ticked region so the spot picker starts over (0 = never)",
            0, 0, 50, 1));
    /**
     * One toggle per DonutRegions.REGIONS entry, in the same order, so index i here is the region
     * index passed to regionCommand.
     */
    public final List<BoolSetting> regions = new ArrayList<>();

    /**
     * Wall-clock ms of the last send; 0 means nothing sent yet, so the first eligible tick sends
     * at once.
     */
    private long lastSent;
    /**
     * Sends in the current run, reset in onEnable; sinceHop counts plain picks since the last
     * region hop.
     */
    private int sent;
    private int sinceHop;

    public RtpLoop() {
        super("RTP Loop", "Repeats /rtp until you are within a radius of a target, then stops", Category.DONUT);
        // The single optional text argument, or an empty string, goes to the static command
        // method, and its return value is the reply.
        command(Command.named("rtp", "Set the target and start or stop the RTP loop; no argument shows its state")
                .usableWhileOff()
                .arg(Args.text("args", "X Z [radius], radius R, here, start or stop",
                        List.of("start", "stop", "radius", "here")).optional())
                .runs((args, reply) -> reply.info(command(args.has(0) ? (String) args.get(0) : ""))));
        // Default key; the start message names it as the key that stops the loop.
        bind = GLFW.GLFW_KEY_0;
        for (String region : DonutRegions.REGIONS) {
            regions.add(add(new BoolSetting(region, "May hop to " + region, true)));
        }
    }

    @Override
    public String info() {
        // No player means no distance to show.
        if (mc.field_1724 == null) return null;
        // The sent count is appended only once at least one command has gone out.
        return Fmt.distance(distance()) + (sent > 0 ? "  \u00b7  " + sent + " sent" : "");
    }

    /**
     * Horizontal distance only, ignoring height. For example, standing at 300, 400 with the target
     * at 0, 0 gives 500.
     */
    private double distance() {
        double dx = mc.field_1724.method_23317() - targetX.get();
        double dz = mc.field_1724.method_23321() - targetZ.get();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * For example, " /rtp , home,/" gives ["rtp", "home"]: a lone "/" trims to empty and is
     * dropped, as is anything longer than 100 characters.
     */
    private List<String> commandList() {
        List<String> out = new ArrayList<>();
        for (String c : commands.text().split(",")) {
            c = c.trim();
            if (c.startsWith("/")) c = c.substring(1);
            if (!c.isEmpty() && c.length() <= 100) out.add(c);
        }
        return out;
    }

    /** Null when the loop can run; the reason otherwise. */
    public String problem() {
        // The radius and interval checks catch values below the settings' own minimums.
        if (commandList().isEmpty()) return "no command set";
        if (radius.get() < 50) return "radius under 50";
        if (interval.get() < 1) return "interval under 1 s";
        return null;
    }

    @Override
    protected void onEnable() {
        // The reset runs before the checks, so a refused start leaves the counters at zero and the
        // off message in onDisable stays silent.
        sent = 0;
        sinceHop = 0;
        sentFrom = null;
        // Zeroing lastSent makes the interval gate pass on the first tick.
        lastSent = 0;
        String problem = problem();
        if (problem != null) {
            Chat.info("RTP loop not started: " + problem);
            setEnabled(false);
            return;
        }
        // Starting requires both a player and a server connection.
        if (mc.field_1724 == null || mc.method_1562() == null) {
            Chat.info("RTP loop needs a server");
            setEnabled(false);
            return;
        }
        // If the target is already reached, the loop switches straight back off rather than
        // sending.
        if (distance() <= radius.get()) {
            Chat.info("Already within " + Fmt.distance(radius.get()) + " of the target");
            setEnabled(false);
            return;
        }
        Chat.info("RTP loop on: heading for " + targetX.i() + " " + targetZ.i()
                + ", radius " + Fmt.distance(radius.get()) + ", key " + Keys.name(bind) + " stops it");
    }

    @Override
    protected void onDisable() {
        // Reports only if the run sent something; the distance part is left out when there is no
        // player.
        if (sent > 0) {
            Chat.info("RTP loop off after " + sent + " teleports, "
                    + (mc.field_1724 == null ? "" : Fmt.distance(distance()) + " from the target"));
        }
    }

    // Where the player stood when the last command went out.
    private class_243 sentFrom;

    /**
     * Window within which a rejoin of the same server counts as a hop; leftAt is 0 when no leave
     * is recorded.
     */
    private static final long HOP_MS = 60_000L;
    private long leftAt;

    /** The server key at the last leave, to tell whether the next join is the same server. */
    private String leftKey = "";

    @Override
    public void onLeaveWorld() {
        // A leave is recorded only while the loop runs, so stale leaves never affect a later
        // start.
        if (!isEnabled()) return;
        leftAt = System.currentTimeMillis();
        leftKey = Config.serverKey();
    }

    @Override
    public void onJoinWorld() {
        if (!isEnabled()) return;
        // Lets the toast show only for a join that follows a recorded leave, not for any other
        // join while running.
        boolean hadLeft = leftAt > 0;
        // Rejoining the same server within a minute counts as a hop and keeps the
        // loop running; any other join switches it off.
        boolean hop = leftAt > 0
                && System.currentTimeMillis() - leftAt < HOP_MS
                && leftKey.equals(Config.serverKey());
        // Cleared before the decision so one leave never counts for two joins. For example, a
        // rejoin of the same server 30 s after leaving keeps the loop running, while a rejoin
        // after 90 s switches it off with a toast.
        leftAt = 0;
        if (hop) return;
        setEnabled(false);
        if (hadLeft) Toasts.ok("RTP loop", "RTP loop switched off after rejoining");
    }

    @Override
    public void onTick() {
        // Losing the player, the world or the connection ends the run.
        if (mc.field_1724 == null || mc.field_1687 == null || mc.method_1562() == null) {
            setEnabled(false);
            return;
        }
        double left = distance();
        // Arrival is tested before the interval gate, so the loop stops on the first tick inside
        // the radius even between sends.
        if (left <= radius.get()) {
            Toasts.ok("RTP loop", "Arrived: " + Fmt.distance(left) + " from the target after " + sent + " teleports");
            Chat.info("RTP loop: arrived, " + Fmt.distance(left) + " from the target after " + sent + " teleports");
            setEnabled(false);
            return;
        }

        long now = System.currentTimeMillis();
        // For example, an interval of 4 gives a 4000 ms wait; any value under 1 s is raised to
        // MIN_GAP_MS.
        if (now - lastSent < Math.max(MIN_GAP_MS, (long) (interval.get() * 1000))) return;

        // Still near where the last command went out, in the air and within 8 s:
        // wait for that teleport to settle before sending another.
        if (sentFrom != null && mc.field_1724.method_73189().method_1025(sentFrom) < 64 * 64
                && now - lastSent < 8000 && !mc.field_1724.method_24828()) return;

        // pick returns null when no usable command is left, which can happen if the commands
        // setting is edited mid-run.
        String cmd = pick();
        if (cmd == null) { setEnabled(false); return; }
        // lastCommand and totalSent are static, so they span runs and are never reset here.
        ServerCommands.send(this, cmd);
        lastCommand = cmd;
        totalSent++;
        lastSent = now;
        sent++;
        // This position feeds the settle check on later ticks.
        sentFrom = mc.field_1724.method_73189();
        // The distance shown is the one measured before this send.
        if (chat.on()) Chat.info("RTP " + sent + ": /" + cmd + "  \u00b7  " + Fmt.distance(left) + " to go");
    }

    // ===== regions =====

    /** The region holding a point, or -1 off the ticked map. */
    private int regionOf(double x, double z) {
        // A negative cell on either axis puts the point off the map.
        int col = DonutRegions.cell(x), row = DonutRegions.cell(z);
        return col < 0 || row < 0 ? -1 : DonutRegions.region(col, row);
    }

    /** The /rtp command for a region. */
    private static String regionCommand(int region) {
        // The region name is lowercased, so a region named Xyz gives "rtp xyz".
        return "rtp " + DonutRegions.REGIONS[region].toLowerCase();
    }

    /** Null to stop the loop. */
    private String pick() {
        // The target's region first, while you are not in it.
        if (regionFirst.on()) {
            // want is the target's region and have is the player's current region.
            int want = regionOf(targetX.get(), targetZ.get());
            int have = regionOf(mc.field_1724.method_23317(), mc.field_1724.method_23321());
            // This repeats on every send until the player stands in the target region, and it does
            // not advance sinceHop. A target off the map skips the step.
            if (want >= 0 && have != want) return regionCommand(want);
        }
        // Every few teleports, hop to a random ticked region so the spot picker starts over.
        if (hopEvery.i() > 0 && sinceHop >= hopEvery.i()) {
            // Collects the indexes of ticked regions. If none are ticked, sinceHop is not reset,
            // so every later pick tries again. For example, with hopEvery 3, the first three plain
            // picks raise sinceHop to 3 and the fourth pick hops.
            List<Integer> allowed = new ArrayList<>();
            for (int i = 0; i < regions.size(); i++) if (regions.get(i).on()) allowed.add(i);
            if (!allowed.isEmpty()) {
                sinceHop = 0;
                return regionCommand(allowed.get(RNG.nextInt(allowed.size())));
            }
        }
        // Only plain command picks count toward the next hop.
        sinceHop++;
        List<String> list = commandList();
        return list.isEmpty() ? null : list.get(RNG.nextInt(list.size()));
    }

    // ===== command =====

    // Counters kept on the class, readable without the module instance.
    public static String lastCommand;
    public static int totalSent;

    /** Handles the .rtp command and returns the reply. */
    public static String command(String args) {
        // Works on the loaded module instance, so the command can be used whether or not the loop
        // is on.
        RtpLoop rtp = Modules.get(RtpLoop.class);
        if (rtp == null) return "RTP loop is not loaded";
        // Splits on runs of whitespace; blank input gives no parts and shows the state summary.
        String[] parts = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
        try {
            if (parts.length == 0) {
                return "RTP loop " + (rtp.on() ? "on" : "off") + ": target "
                        + rtp.targetX.i() + " " + rtp.targetZ.i()
                        + ", radius " + Fmt.distance(rtp.radius.get())
                        + (rtp.mc.field_1724 == null ? "" : ", " + Fmt.distance(rtp.distance()) + " away")
                        + ". .rtp X Z [radius] · .rtp radius R · .rtp here · .rtp start · .rtp stop";
            }
            // Keywords are matched case-insensitively; anything else is treated as coordinates.
            switch (parts[0].toLowerCase()) {
                case "start", "on", "go":
                    if (rtp.on()) return "RTP loop is already on";
                    rtp.setEnabled(true);
                    // Checks on() again because onEnable may have switched the loop straight back
                    // off.
                    return rtp.on() ? "RTP loop started" : "RTP loop did not start";
                case "stop", "off":
                    if (!rtp.on()) return "RTP loop is already off";
                    rtp.setEnabled(false);
                    return "RTP loop stopped";
                case "here":
                    if (rtp.mc.field_1724 == null) return "No player";
                    // The player's block position is floored before the setting stores it.
                    rtp.targetX.set(Math.floor(rtp.mc.field_1724.method_23317()));
                    rtp.targetZ.set(Math.floor(rtp.mc.field_1724.method_23321()));
                    return "Target set to " + rtp.targetX.i() + " " + rtp.targetZ.i();
                case "radius":
                    if (parts.length < 2) return "Usage: .rtp radius R";
                    // A NumberFormatException here reaches the catch at the end.
                    double r = Args.number(parts[1]);
                    if (r < 50 || r > 25_000) return "Radius must be 50 to 25000";
                    rtp.radius.set(r);
                    return "Radius " + Fmt.distance(r);
                default:
                    break;
            }
            // Two parts are needed, read as X then Z, with an optional radius third.
            if (parts.length < 2) return "Usage: .rtp X Z [radius]";
            double x = Args.number(parts[0]);
            double z = Args.number(parts[1]);
            if (Math.abs(x) > 300_000 || Math.abs(z) > 300_000)
                return "Coordinates must be within \u00b1300000";
            // The radius is validated and stored before the target, so a bad radius returns early
            // and leaves the old target unchanged.
            if (parts.length >= 3) {
                double r2 = Args.number(parts[2]);
                if (r2 < 50 || r2 > 25_000) return "Radius must be 50 to 25000";
                rtp.radius.set(r2);
            }
            rtp.targetX.set(x);
            rtp.targetZ.set(z);
            // The target as kept: the settings snap to their step of 100, so 1234 is kept as 1200.
            return "Target " + rtp.targetX.i() + " " + rtp.targetZ.i() + ", radius "
                    + Fmt.distance(rtp.radius.get()) + ". .rtp start when ready";
        } catch (NumberFormatException e) {
            // Any NumberFormatException from Args.number in the parsing above ends up here.
            return "That's not a number: .rtp X Z [radius]";
        }
    }
}
