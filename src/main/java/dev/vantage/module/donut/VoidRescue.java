/*
 * Each tick, checks whether the player is below a set height, moving downward faster than 0.5 and
 * not a spectator. At the start of such a fall it sends the configured command once, and it
 * disconnects if the fall is still going after the wait. firstSeen marks the start of the current
 * fall and returns to 0 whenever the condition lapses or the world, player or connection is
 * missing, so each new fall gets a single command.
 */
package dev.vantage.module.donut;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.command.ServerCommands;
import dev.vantage.core.util.Cooldown;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.TextSetting;

import net.minecraft.class_2561;

/**
 * Sends a command (/rtp by default) once you fall below a set height, and leaves
 * the server if you are still falling after a wait.
 */
public class VoidRescue extends dev.vantage.core.Module {
    /**
     * The default of -75 sits below the -64 floor, so a normal fall onto the floor does not
     * trigger it.
     */
    public final NumberSetting below = add(new NumberSetting("Below Y", "Trigger height; the Overworld floor is -64", -75, -200, 0, 1));
    public final TextSetting command = add(new TextSetting("Command", "Sent once when you fall past the height", "/rtp"));
    public final BoolSetting leave = add(new BoolSetting("Leave if it fails", "Disconnect when you are still falling after the wait", true));
    public final NumberSetting leaveAfter = add(new NumberSetting("Wait", "Seconds between the command and leaving", 4, 1, 15, 0.5));

    /**
     * Start time of the current fall in wall-clock ms; 0 means no fall is in progress.
     */
    private long firstSeen;
    // Lets the command go out at most once every two seconds.
    private final Cooldown sendGate = Cooldown.wall(2_000);
    /**
     * Static counters that span instances and are never reset here.
     */
    public static int sends;
    public static int leaves;

    public VoidRescue() {
        super("Void Rescue", "Falling into the void: /rtp, and leave the game if that fails", Category.DONUT);
        onByDefault();
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null || mc.method_1562() == null) { firstSeen = 0; return; }
        // Below the height, falling, and not a spectator.
        boolean falling = mc.field_1724.method_23318() < below.get() && mc.field_1724.method_18798().field_1351 < -0.5 && !mc.field_1724.method_7325();
        if (!falling) { firstSeen = 0; return; }
        long now = System.currentTimeMillis();
        if (firstSeen == 0) {
            firstSeen = now;
            String cmd = command.text().trim();
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            // An empty command, or a fall starting within 2 s of the last send, sends nothing but
            // still starts the leave timer.
            if (!cmd.isEmpty() && sendGate.tryUse()) {
                ServerCommands.send(this, cmd);
                sends++;
                Chat.info("Void: sent /" + cmd);
            }
            return;
        }
        // For example, a wait of 4 means leaving once the fall has lasted more than 4000 ms.
        if (leave.on() && now - firstSeen > leaveAfter.get() * 1000) {
            leaves++;
            Chat.info("Void: still falling, leaving the server");
            // Cleared so the leave fires once per fall.
            firstSeen = 0;
            mc.method_73360(class_2561.method_43470("Vantage: left before the void got you"));
        }
    }
}
