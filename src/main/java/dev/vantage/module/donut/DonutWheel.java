package dev.vantage.module.donut;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.vantage.core.Category;
import dev.vantage.core.Config;
import dev.vantage.core.Modules;
import dev.vantage.core.Ui;
import dev.vantage.core.command.ServerCommands;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.Fmt;
import dev.vantage.gui.WheelEditScreen;
import dev.vantage.gui.WheelScreen;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_332;

/**
 * The Donut wheel: a radial menu on a held key that sends Donut SMP commands
 * or toggles modules, with status cards for readiness and a pending RTP.
 */
public class DonutWheel extends dev.vantage.core.Module {

    /** One wheel slice. A folder carries children, an action carries a command
     * or a module toggle, and having neither is an empty folder. */
    public static final class Node {
        public String name;
        public String action;
        public List<Node> kids;

        /**
         * Gson builds nodes through this no-argument constructor when reading the wheel file.
         */
        public Node() {
        }

        public Node(String name, String action) {
            this.name = name;
            this.action = action;
        }

        public Node(String name, Node... kids) {
            this.name = name;
            this.kids = new ArrayList<>(List.of(kids));
        }

        /**
         * Only a null action makes a folder. kids may still be null, which gives an empty folder.
         * A node that has an action is an action even if it also has kids.
         */
        public boolean folder() {
            return action == null;
        }

        /** What selecting this slice does. */
        public String hint() {
            if (folder())
                return "Open  >";
            // 7 is the length of "toggle:". For example, "toggle:Storage ESP" gives "Storage ESP".
            if (action.startsWith("toggle:"))
                return "Toggle " + action.substring(7);
            return action;
        }

        /**
         * A deep copy: the editor can change names, actions and child lists without touching the
         * live wheel until setRoot. A null kids list stays null.
         */
        Node copy() {
            Node n = new Node();
            n.name = name;
            n.action = action;
            if (kids != null) {
                n.kids = new ArrayList<>();
                for (Node k : kids)
                    n.kids.add(k.copy());
            }
            return n;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long RTP_WAIT_MS = 15_000;
    private static final long READY_MS = 5_000;

    public final BoolSetting status = add(new BoolSetting("Status cards",
            "Ready card and the card that waits for an RTP", true));

    private Node root;
    private long readyUntil, rtpSent;
    private String rtpRegion;
    private class_243 rtpFrom;

    public DonutWheel() {
        super("Donut Wheel", "Opens a wheel for Donut SMP commands and actions", Category.DONUT);
        onByDefault();
        bind = org.lwjgl.glfw.GLFW.GLFW_KEY_G;
        add(new ActionSetting("Edit wheel", "Change the wheel's actions and folders",
                () -> mc.method_1507(new WheelEditScreen(mc.field_1755, this))));

        // Ready card, placed left of the screen centre by default.
        hudPanel("wheel-ready", "Wheel: Ready card", "Top Left")
                .when(() -> status.on() && System.currentTimeMillis() < readyUntil)
                .size(s -> {
                    s[0] = 170;
                    s[1] = 58;
                })
                .draw((g, x, y, w, h) -> {
                    Ui.rr(g, x, y, w, h, 6, Ui.GLASS, Ui.BORDER);
                    Ui.text(g, "DONUT WHEEL", x + 9, y + 7, -7695448, 0.85f, false);
                    Ui.text(g, "Ready", x + 9, y + 23, -1512204, 1f, false);
                    Ui.text(g, "Open the wheel to pick an action", x + 9, y + 40, -6050626, 0.85f, false);
                }).element().plain()
                .defaultAt((w, h, sw, sh, out) -> {
                    // Centred on the screen, then moved 165 left. For example, sw = 800 and w =
                    // 170 give x = 150.
                    out[0] = (sw - w) / 2f - 165;
                    out[1] = 13;
                });

        // Shown while a sent RTP command waits for its teleport.
        hudPanel("wheel-rtp", "Wheel: RTP wait card", "Top Left").when(this::waitingForRtp)
                .size(s -> {
                    s[0] = 144;
                    s[1] = 86;
                })
                .draw(this::drawRtp).element().plain();
    }

    /** True while an RTP is pending. Clears itself once the player has moved more
     * than 100 blocks from where the command was sent, or the wait runs out. */
    private boolean waitingForRtp() {
        // rtpSent == 0 is the marker for no pending RTP.
        if (!status.on() || rtpSent == 0 || mc.field_1724 == null)
            return false;
        // 10,000 is 100 squared, matching the 100 blocks above, so the distance is compared
        // squared.
        boolean moved = rtpFrom != null && mc.field_1724.method_73189().method_1025(rtpFrom) > 10_000;
        // Clearing happens inside this query, so the card's visibility check is what ends the
        // wait.
        if (moved || System.currentTimeMillis() - rtpSent > RTP_WAIT_MS)
            rtpSent = 0;
        return rtpSent != 0;
    }

    private void drawRtp(class_332 g, float x, float y, float w, float h) {
        Ui.rr(g, x, y, w, h, 6, Ui.GLASS, Ui.BORDER);
        Ui.text(g, "RTP", x + 10, y + 9, -7695448, 0.85f, false);
        if (rtpRegion != null) {
            // -1 when the slice was renamed to something that is not a region name; the text then
            // falls back to the plain color.
            int i = Arrays.asList(DonutRegions.REGIONS).indexOf(rtpRegion);
            float pw = Ui.width(rtpRegion, 0.9f, false) + 10;
            Ui.rr(g, x + w - pw - 8, y + 6, pw, 16, 4, 0x30FFFFFF, 0);
            Ui.text(g, rtpRegion, x + w - pw - 3, y + 10, i >= 0 ? DonutRegions.COLORS[i] : -1512204, 0.9f,
                    false);
        }
        Ui.text(g, "Waiting for RTP", x + 10, y + 38, -1512204, 1.1f, false);
        Ui.text(g, Fmt.fixed((System.currentTimeMillis() - rtpSent) / 1000f, 1) + "s",
                x + 10, y + 64, -6050626, 1f, false);
    }

    @Override
    public boolean holdKey() {
        return true;
    }

    @Override
    public void onBindPress() {
        mc.method_1507(new WheelScreen(this, false));
    }

    private static Path file() {
        return Config.dir().resolve("wheel.json");
    }

    /** The wheel used when none can be loaded. */
    private static Node defaults() {
        return new Node("Donut",
                new Node("Buy",
                        new Node("Totems", "/ah totem of undying"),
                        new Node("Pearls", "/ah ender pearl"),
                        new Node("Rockets", "/ah firework rocket")),
                new Node("Homes",
                        new Node("Home 1", "/home 1"),
                        new Node("Home 2", "/home 2"),
                        new Node("Home 3", "/home 3")),
                new Node("Auction", "/ah"),
                new Node("Storage ESP", "toggle:Storage ESP"),
                new Node("Base Finder", "toggle:Base Finder"),
                new Node("RTP",
                        new Node("EU Central", "/rtp eu central"),
                        new Node("EU West", "/rtp eu west"),
                        new Node("NA East", "/rtp na east"),
                        new Node("NA West", "/rtp na west"),
                        new Node("Asia", "/rtp asia"),
                        new Node("Oceania", "/rtp oceania")));
    }

    /**
     * The loader throws on a missing root or a root without kids. A failed load then leaves root()
     * to fall back to defaults().
     */
    private final JsonStore store = new JsonStore("wheel", DonutWheel::file, 1,
            () -> GSON.toJsonTree(root),
            (json, v) -> {
                Node n = GSON.fromJson(json, Node.class);
                if (n == null || n.kids == null)
                    throw new IllegalStateException("the wheel has no entries");
                root = n;
            }).pretty();

    public Node root() {
        // Loads lazily on first use. If no wheel can be loaded, the built-in one is used.
        if (root == null && !store.load())
            root = defaults();
        return root;
    }

    /** A deep copy for the editor to work on. */
    public Node copyRoot() {
        return root().copy();
    }

    /** Puts an edited wheel in effect and marks it to be saved. */
    public void setRoot(Node n) {
        root = n;
        store.markDirty();
    }

    /** Selecting a slice: sends its command or toggles its module, and lights
     * the ready card. */
    public void run(Node n) {
        // Folders and calls without a player do nothing, and the ready card is not lit for them.
        if (n.folder() || mc.field_1724 == null)
            return;
        readyUntil = System.currentTimeMillis() + READY_MS;
        if (n.action.startsWith("toggle:")) {
            dev.vantage.core.Module m = Modules.byName(n.action.substring(7));
            if (m != null)
                m.toggle();
        } else {
            // The leading slash is stripped, so "/rtp eu west" is sent as "rtp eu west". An action
            // without a slash is sent unchanged.
            String cmd = n.action.startsWith("/") ? n.action.substring(1) : n.action;
            ServerCommands.send(this, cmd);
            // An RTP command starts the wait card.
            if (cmd.startsWith("rtp")) {
                rtpSent = System.currentTimeMillis();
                // Only a command with an argument names a region; the slice name is shown for it.
                rtpRegion = cmd.length() > 4 ? n.name : null;
                rtpFrom = mc.field_1724.method_73189();
            }
        }
    }

    @Override
    public void onJoinWorld() {
        armForNewWorld();
    }

    @Override
    public void onDimensionChange() {
        armForNewWorld();
    }

    /**
     * A new world or dimension drops any pending RTP, since the start position no longer applies
     * there. It also relights the ready card.
     */
    private void armForNewWorld() {
        readyUntil = System.currentTimeMillis() + READY_MS;
        rtpSent = 0;
    }
}
