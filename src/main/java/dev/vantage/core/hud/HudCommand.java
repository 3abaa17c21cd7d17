/*
 * Implements the hud chat command: command() declares the action, an optional panel id and an
 * optional anchor key, and passes them to run. run dispatches on the action, calls HudElements to
 * change the panel state, and answers through the Reply. place and listing turn a panel's stored
 * placement into text for both the list output and the move confirmation.
 */
package dev.vantage.core.hud;

import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.core.command.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code .hud}: lists, hides, shows, moves and resets the HUD panels by id and anchor.
 */
public final class HudCommand {

    /**
     * Used both as the allowed values of the action argument and in the error text of run's
     * default branch, so the two always name the same actions.
     */
    private static final List<String> ACTIONS = List.of("list", "hide", "show", "move", "reset");

    private HudCommand() {}

    public static Command command() {
        return Command.named("hud", "List, hide, show, move or reset the HUD panels")
            .arg(Args.oneOf("action", "list, hide, show, move or reset", ACTIONS))
            .arg(Args.oneOf("panel", "the panel's id (hud list shows them)", HudElements::ids).optional())
            .arg(Args.oneOf("anchor", "where to move it: top-left, top, top-right, left, center, right, bottom-left, bottom, bottom-right", HudCommand::anchorKeys).optional())
            .note("hud list: every panel with its place, whether it is hidden and whether its module is on. A hidden panel stays hidden when its module is switched on.")
            .note("hud move <panel> <corner>: the panel stacks in that corner with the others, so nothing overlaps. The other anchors (top, left, center, right, bottom) pin it at that spot.")
            .note("hud reset [panel]: back to the default place, and shown again; without a panel, all of them.")
            .runs((a, r) -> run(a.get(0), a.get(1), a.get(2), r));
    }

    /**
     * Keys come out in Anchor declaration order, and they are exactly the strings Anchor.byKey
     * accepts in the move branch.
     */
    private static List<String> anchorKeys() {
        List<String> out = new ArrayList<>();
        for (Anchor a : Anchor.values()) out.add(a.key);
        return out;
    }

    public static void run(String action, String id, String anchorKey, Reply r) {
        switch (action) {
            case "list" -> r.info(listing());
            // With no panel id every panel is reset; with an id that is not declared, reset
            // returns false and the unknown-panel error is sent instead.
            case "reset" -> {
                if (id == null) {
                    HudElements.resetAll();
                    r.success("Every HUD panel is back in its default place and shown");
                } else if (HudElements.reset(id)) {
                    r.success(title(id) + " is back in its default place and shown");
                } else r.error(unknown(id));
            }
            case "hide", "show" -> {
                if (id == null) {
                    r.error("Say which panel: " + hud() + " " + action + " <panel>. " + hud() + " list shows them");
                    return;
                }
                boolean hide = action.equals("hide");
                if (!HudElements.setHidden(id, hide)) {
                    r.error(unknown(id));
                    return;
                }
                // Only showing appends the module note, since a hidden panel draws nothing
                // whatever its module's state.
                r.success(title(id) + " is now " + (hide ? "hidden" : "shown") + (hide ? "" : moduleNote(id)));
            }
            case "move" -> {
                // Both arguments are optional in the declaration, so move has to check that it got
                // them itself.
                if (id == null || anchorKey == null) {
                    r.error("Say which panel and where: " + hud() + " move <panel> <anchor>. " + hud() + " list shows the panels");
                    return;
                }
                // byKey returns null for any string that is not one of the nine keys, for example
                // "middle".
                Anchor anchor = Anchor.byKey(anchorKey);
                if (anchor == null) {
                    r.error("'" + anchorKey + "' is not an anchor");
                    return;
                }
                // moveTo stacks the four corner anchors and pins the other five; it returns false
                // only when the id is not declared.
                if (!HudElements.moveTo(id, anchor)) {
                    r.error(unknown(id));
                    return;
                }
                // The element is read back after the move, so the reply shows what was stored:
                // move to "top-left" gives corner "Top Left", which place turns back into "in the
                // top-left stack".
                r.success(title(id) + " is now " + place(HudElements.get(id)));
            }
            default -> r.error("'" + action + "' is not one of: " + String.join(", ", ACTIONS));
        }
    }

    private static String title(String id) {
        return HudElements.title(id);
    }

    private static String unknown(String id) {
        return "There is no HUD panel called '" + id + "'. " + hud() + " list shows them";
    }

    private static String hud() {
        return dev.vantage.core.command.CommandLine.prefix() + "hud";
    }

    /** Explains why a panel that was just shown still draws nothing while its module is off. */
    private static String moduleNote(String id) {
        // get cannot be null here, because setHidden has just found the id; a null Boolean means
        // the panel has no module, so only an explicit false adds the note.
        Boolean on = HudElements.get(id).moduleState();
        return on != null && !on ? " (its module is off, so nothing is drawn yet)" : "";
    }

    /**
     * The checks follow the placement precedence: pin, then an unconverted old position, then a
     * stack corner, then the declared default place, and last the default corner.
     */
    public static String place(HudElement e) {
        if (e.pin() != null) return "pinned at " + e.pin().anchor().key;
        if (e.absolute() != null) return "pinned (old position, becomes an anchor when first drawn)";
        if (e.stackCorner() != null) return "in the " + Anchor.byCorner(e.stackCorner()).key + " stack";
        if (e.defaultPlace() != null) return "in its own default place";
        return "in the " + Anchor.byCorner(e.defaultCorner()).key + " stack (default)";
    }

    public static String listing() {
        StringBuilder sb = new StringBuilder();
        for (HudElement e : HudElements.all()) {
            Boolean on = e.moduleState();
            // The newline goes only between entries, and a panel without a module reads "module
            // unknown".
            sb.append(sb.length() == 0 ? "" : "\n")
                .append(e.id()).append(": ").append(e.title()).append(", ")
                .append(place(e)).append(", ")
                .append(e.hidden() ? "hidden" : "shown").append(", module ")
                .append(on == null ? "unknown" : on ? "on" : "off");
        }
        // An empty registry gives "No HUD panels" rather than an empty reply.
        return sb.length() == 0 ? "No HUD panels" : sb.toString();
    }
}
