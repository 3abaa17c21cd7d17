/*
 * Adds a waypoint, opens the waypoint screen and draws one frame. It then finds that waypoint's
 * row and the "hide" label on the same line, and clicks the label's last pixel. The checks are
 * that the waypoint is hidden but still in the list.
 */
package dev.vantage.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.vantage.Host;
import dev.vantage.core.Ui;
import dev.vantage.module.finder.Waypoints;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class WaypointScreenTest {
    @Test
    void clickingTheEndOfHideHidesAndKeepsTheWaypoint() {
        var mc = Host.start();
        var w = Waypoints.get().add("Hide end", 1, 2, 3, Waypoints.PALETTE[0]);
        // The size is read after the add, so an equal size after the click shows that the click
        // removed nothing.
        int n = Waypoints.get().list().size();
        mc.method_1507(new WaypointScreen(null));
        try {
            Main.frame();
            var row = Main.lastScreen().stream().filter(d -> d.text().equals("Hide end")).findFirst().orElseThrow();
            // Only a "hide" label whose y is within 3 of the row's y is taken, so another
            // waypoint's label on a different row is never picked.
            var hide = Main.lastScreen().stream()
                .filter(d -> d.text().equals("hide") && Math.abs(d.y() - row.y()) <= 3).findFirst().orElseThrow();
            // The label's text width at size 0.86 is multiplied by the UI scale to turn it into
            // screen pixels, so the click lands on the label's right edge, not its middle.
            int end = (int) (hide.x() + Ui.width("hide", 0.86f, false) * Ui.scale()); // its last pixel
            Host.say(":click " + end + " " + (hide.y() + 3));
            assertEquals(n, Waypoints.get().list().size());
            assertFalse(w.visible);
        } finally {
            // The finally block always removes the waypoint and passes null to method_1507, so
            // later tests start with no screen open.
            Waypoints.get().remove(w);
            mc.method_1507(null);
        }
    }
}
