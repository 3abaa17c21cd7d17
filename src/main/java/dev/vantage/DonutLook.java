/*
 * Builds a fake server look in the capture lobby entirely on the client: a sidebar made with
 * scoreboard commands, a gradient tab header and footer, fake tab-list players and randomly timed
 * fake chat lines. Callers run setup() first, which creates the objective and sets built, then
 * call tick() every client tick and tab() whenever the list should be filled. tick() and update()
 * do nothing until built is true, and every entry point returns early when on() is false. All
 * randomness comes from one fixed-seed generator and the static queues and counters are shared
 * across calls, so the output depends on how many random draws happened before.
 */
package dev.vantage;

import dev.vantage.core.Vantage;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Cosmetic DonutSMP look for the capture lobby: a sidebar, fake players in tab,
 * a gradient tab header and drip-fed fake chat. Only touches the client's
 * scoreboard, tab list and chat. Driven from PromoTest.
 */
final class DonutLook {
	/**
	 * Static-only holder; never instantiated.
	 */
	private DonutLook() {
	}

	/**
	 * Objective name used by every scoreboard command, so setup() and update() always address the
	 * same sidebar.
	 */
	private static final String OBJ = "donutlook";
    private static final String SMALL = "";
    /**
     * Counts ticks seen by tick() while on and built; it drives the sidebar refresh and the chat
     * schedule.
     */
    private static long ticks;

    /** capture runs default the lobby to DonutSMP (opt out with PROMO_DONUT=0) */
    static boolean on() {
        // An unset variable or any value other than exactly "0" keeps the look on.
        var v = System.getenv("PROMO_DONUT");
        return v == null || !v.equals("0");
    }

    /** fixed seed: every grab shows the same names and chat */
    private static final java.util.Random RND = new java.util.Random(1110L);
    /** tick at which the next chat line may appear */
    private static long nextChat = 60;
    /**
     * Pool of 30 names; tab() makes one player entry per name, and chat picks senders from it at
     * random, with repeats allowed.
     */
    private static final String[] NAMES = {
            "Kestrel_88", "MossyCrab", "TidalFox", "PixelOwl", "NovaWren", "BrickSage", "LumaPeak",
            "OtterRun", "CinderMoth", "Halcyon_7", "RiverQuill", "AshenPine", "VelvetHawk", "Quartz_Fern",
            "DuskLantern", "MapleDrift", "IronMoss", "SolarWisp", "BerryTrail", "GrimBadger",
            "PaleComet", "Tumbleweed_9", "NickelFox", "EmberLark", "CopperFinch", "WillowByte",
            "StoneHarbor", "JadeSparrow", "LoneBasil", "Mistral_21"};
    /**
     * Ambient chat lines, handed out through a shuffled queue that is refilled when it runs dry,
     * so no line repeats until all have been used.
     */
    private static final String[] SAY = {
            "anyone selling shards?", "rtp'd into a desert again lol", "gg", "who has spare netherite",
            "keyall soon!!", "my farm just broke", "lf team, can build + farm", "ah has cheap diamonds rn",
            "wheres everyone rtping", "just hit 1m", "nice base lol", "",
            "how do i find bases here", "selling spawners dm", "what's a good price for elytra", "is the keyall every hour?",
            "got a stack of shulkers for sale", "anyone near eu west?", "my iron farm makes like 2k an hour",
            "ty for the trade!", "need 20 more shards for the crate", "who wants to trade obsidian", "lol i died to a creeper again",
            "rtp is so random", "trying to find a spot to build", "buying gold blocks, paying well", "does anyone know how /ah sorting works",
            "just found a huge cave", "my team needs one more builder", "selling bulk wheat cheap",
            "nobody has seen my base for days lol", "any spawner chunks around here?", "found a village but it's empty",
            "ez money from the sugar cane farm", "how much for 3 totems?", "i keep getting lost", "gm everyone",
            "that auction price is crazy", "need a stack of cobble, who sells", "afk farm is working finally",
            "anyone want to team up for the keyall", "sold my pickaxe by mistake lol", "this lava lake is huge", ""};
    /**
     * Announcement lines; their queue is not refilled, so each shows at most once per take.
     */
    private static final String[] BROADCAST = {
            "KEYALL in 5 minutes, stay online for your crate key!", "Vote for 3 free shards at /vote",
            "Next shard event in 30 minutes", "Trade safe, nobody from staff asks for your items",
            "Weekend event: double shards for the next hour", "New crate keys are live at spawn",
            "Reminder: /rtp is free every 10 minutes", "Join the community team contest, details at /team"};
    /**
     * Paired by index with PRICES in startTake(), so PRICES needs at least as many entries as
     * ITEMS.
     */
    private static final String[] ITEMS = {
            "Netherite Ingot x4", "Diamond Block x16", "Shulker Box x1", "Elytra x1",
            "Totem of Undying x2", "Enchanted Golden Apple x3", "Spawner x1", "Beacon x1"};
    private static final String[] PRICES = {
            "", "", "", "",
            "", "", "", ""};

    /**
     * Null until startTake() runs; tick() starts a take lazily on its first chat line.
     */
    private static ArrayDeque<String> sayQ, bcQ, auQ;
    static final String DEMO_NAME = "Pebblewick_42";
    /**
     * When set, chat favours payment and shard lines, the first line comes after 12 ticks instead
     * of 30, and only two lines are shown per take.
     */
    static boolean newStyle;

    /** a pick always empties before it repeats */
    private static ArrayDeque<String> shuffled(String[] pool) {
        // List.of is immutable, so it is copied into an ArrayList before the in-place shuffle.
        List<String> l = new ArrayList<>(List.of(pool));
        Collections.shuffle(l, RND);
        return new ArrayDeque<>(l);
    }

    /** fresh shuffles for a new take: same content, new order */
    static void startTake() {
        sayQ = shuffled(SAY);
        bcQ = shuffled(BROADCAST);
        List<String> au = new ArrayList<>();
        // Builds one auction line per item, each with a random seller, then shuffles the whole
        // list so the order is not the item order.
        for (int i = 0; i < ITEMS.length; i++) au.add(NAMES[RND.nextInt(NAMES.length)]
                        + " listed " + ITEMS[i] + " for " + PRICES[i]);
        Collections.shuffle(au, RND);
        auQ = new ArrayDeque<>(au);
        nextChat = ticks + (newStyle ? 12 : 30);
        // MAX_VALUE leaves the old style effectively unlimited.
        chatLeft = newStyle ? 2 : Integer.MAX_VALUE;
    }

    /** maps lowercase letters through the SMALL table, everything else unchanged */
    static String small(String s) {
        var b = new StringBuilder();
        for (char c : s.toCharArray())
            if (c >= 'a' && c <= 'z') b.append(SMALL.charAt(c - 'a'));
            else b.append(c);
        return b.toString();
    }

    private static String j(String text, String color) {
        // Backslashes are escaped before quotes; in the other order the backslash added to \"
        // would be doubled again. For example a"b becomes a\"b. The colour is inserted without
        // escaping.
        return "{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"color\":\"" + color + "\"}";
    }

    /** linear blend of two RGB colours */
    private static int lerpRgb(int a, int b, double u) {
        // Each channel is blended on its own. Blending 0x000000 and 0xFF0000 at u=0.5 gives red
        // round(127.5)=128, so the result is 0x800000.
        int r = (int) Math.round(((a >> 16) & 255) * (1 - u) + ((b >> 16) & 255) * u);
        int g = (int) Math.round(((a >> 8) & 255) * (1 - u) + ((b >> 8) & 255) * u);
        int bl = (int) Math.round((a & 255) * (1 - u) + (b & 255) * u);
        return (r << 16) | (g << 8) | bl;
    }

    /** bold blue->cyan letter gradient */
    static net.minecraft.class_5250 gradientTitle() {
        String t = "DonutSMP";
        var c = net.minecraft.class_2561.method_43473();
        for (int i = 0; i < t.length(); i++) {
            // Spreads u evenly from 0 to 1 over the 8 letters: i=0 gives 0, i=7 gives 1 and i=1
            // gives 1/7.
            double u = (double) i / (t.length() - 1);
            // Each letter is appended as its own bold child component with its blended colour, so
            // the colour steps letter by letter.
            c.method_10852(net.minecraft.class_2561.method_43470(String.valueOf(t.charAt(i)))
                    .method_27696(net.minecraft.class_2583.field_24360.method_10982(true)
                            .method_36139(lerpRgb(0x7DFC, 0xE8FC, u))));
        }
        return c;
    }

    private static String jb(String text, String color, boolean bold) {
        return "{\"text\":\"" + text + "\",\"color\":\"" + color + "\""
                + (bold ? ",\"bold\":true" : "") + "}";
    }

    static void setup() {
        if (!on()) return;
        // sidebar objective with blank numbers, titled with the demo name
        PromoTest.cmd("scoreboard objectives remove " + OBJ);
        PromoTest.cmd("scoreboard objectives add " + OBJ + " dummy " + j("Pebblewick_42", "white"));
        PromoTest.cmd("scoreboard objectives modify " + OBJ + " numberformat blank");
        PromoTest.cmd("scoreboard objectives setdisplay sidebar " + OBJ);
        // Must be set before update(), which returns immediately while built is false.
        built = true;
        update();
    }

    private static boolean built;

    private static int chatLeft = Integer.MAX_VALUE;

    static final String
            ICON_MONEY = "$", ICON_SHARD = "", ICON_KILLS = "", ICON_TIME = "";

    /**
     * Wraps the icon, in its own colour, and the value, in white with a leading space, as children
     * of an empty parent so each part keeps its own colour.
     */
    private static String hudLine(String icon, String color, String value) {
        return "{\"text\":\"\",\"extra\":["
                + j(icon, color) + "," + j(" " + value, "white") + "]}";
    }

    static void update() {
        if (!on() || !built) return;
        String[] holders = {"", "", "", ""};
        String[] comps = {
                hudLine(ICON_MONEY, "", ""), hudLine(ICON_SHARD, "", ""),
                hudLine(ICON_KILLS, "", "419"),
                hudLine(ICON_TIME, "", "")};
        for (int i = 0; i < holders.length; i++) {
            // Scores count down from 4 to 1, so the rows stay in array order from top to bottom of
            // the sidebar; the display name replaces each row's text, and setup() has already
            // blanked the numbers.
            PromoTest.cmd("scoreboard players set " + holders[i] + " " + OBJ + " " + (holders.length - i));
            PromoTest.cmd("scoreboard players display name " + holders[i] + " " + OBJ + " " + comps[i]);
        }
    }

    static void tab(net.minecraft.class_310 mc) {
        if (!on() || mc.field_1724 == null) return;
        // gradient header and footer on the tab list overlay
        try {
            Object overlay = null;
            // Finds the tab-list overlay by field type rather than by name and uses the first
            // match; if none exists, the header step is skipped.
            for (var f : net.minecraft.class_329.class.getDeclaredFields())
                if (f.getType() == net.minecraft.class_355.class) {
                    f.setAccessible(true);
                    overlay = f.get(mc.field_1705);
                    break;
                }
            if (overlay != null) {
                var cls = overlay.getClass();
                var header = cls.getDeclaredField("field_2153");
                var footer = cls.getDeclaredField("field_2154");
                header.setAccessible(true);
                footer.setAccessible(true);
                header.set(overlay,
                        net.minecraft.class_2561.method_43470("\n").method_10852(gradientTitle()).method_27693("\n"));
                footer.set(overlay,
                        net.minecraft.class_2561.method_43470("\n").method_10852(net.minecraft.class_2561
                                .method_43470("EU West  \u00b7  214 online").method_54663(0xAAAAAA))
                        .method_27693("\n"));
            }
        } catch (Throwable t) {
            // Failures are logged and swallowed, so the fake-player step below still runs.
            Vantage.LOG.info("PROMO donut tab header failed {}", t.toString());
        }
        // fake players in the list: player-info entries built reflectively and fed
        // to the client as an update packet. No entities spawn.
        try {
            var entryCls = net.minecraft.class_2703.class_2705.class;
            var rc = entryCls.getRecordComponents();
            List<Object> entries = new ArrayList<>();
            for (int i = 0; i < NAMES.length; i++) {
                // A name-based UUID, so every call gives each name the same id and repeated tab()
                // calls resend the same players.
                var id = UUID.nameUUIDFromBytes(("donutlook-" + NAMES[i]).getBytes());
                var profile = new com.mojang.authlib.GameProfile(id, NAMES[i]);
                var args = new Object[rc.length];
                // Fills the entry record's constructor arguments by component name; unmatched
                // boolean components get false, int components 0 and anything else null. Latency
                // is drawn from 30 to 119.
                for (int k = 0; k < rc.length; k++) {
                    String n = rc[k].getName();
                    Class<?> t = rc[k].getType();
                    if (n.equals("comp_1106")) args[k] = id;
                    else if (n.equals("comp_1107")) args[k] = profile;
                    else if (n.equals("comp_1108")) args[k] = true;
                    else if (n.equals("comp_1109")) args[k] = 30 + RND.nextInt(90);
                    else if (n.equals("comp_1110")) args[k] = net.minecraft.class_1934.field_9215;
                    else if (n.equals("")) args[k] = true;
                    else if (n.equals("listOrder")) args[k] = 0;
                    else if (t == boolean.class) args[k] = false;
                    else if (t == int.class) args[k] = 0;
                    else args[k] = null;
                }
                // Takes the last declared constructor whose parameter count equals the component
                // count; if none matches, ctor stays null and the failure ends in the catch below.
                Constructor<?> ctor = null;
                for (Constructor<?> cc : entryCls.getDeclaredConstructors())
                    if (cc.getParameterCount() == rc.length) ctor = cc;
                ctor.setAccessible(true);
                entries.add(ctor.newInstance(args));
            }
            EnumSet<net.minecraft.class_2703.class_5893> acts = EnumSet.of(
                    net.minecraft.class_2703.class_5893.field_29136,
                    net.minecraft.class_2703.class_5893.field_40700,
                    net.minecraft.class_2703.class_5893.field_29138,
                    net.minecraft.class_2703.class_5893.field_29137);
            // The packet is made with an empty list, and every List-typed field is then
            // overwritten with the built entries, so it carries the chosen actions for all the
            // fake players.
            var pkt = new net.minecraft.class_2703(acts, List.of());
            for (var ef : net.minecraft.class_2703.class.getDeclaredFields())
                if (ef.getType() == List.class) {
                    ef.setAccessible(true);
                    ef.set(pkt, entries);
                }
            // Handles the packet locally as if it had arrived from the server; no player entities
            // are created.
            mc.method_1562().method_11113(pkt);
        } catch (Throwable t) {
            Vantage.LOG.info("PROMO donut tab players failed {}", t.toString());
        }
    }

    static void tick(net.minecraft.class_310 mc, boolean dripChat) {
        if (!on() || !built) return;
        ticks++;
        // Refreshes the sidebar once every 20 ticks.
        if (ticks % 20 == 0) update();
        if (dripChat && ticks >= nextChat && chatLeft > 0 && mc.field_1705 != null) {
            chatLeft--;
            nextChat = ticks + 45 + RND.nextInt(100);
            if (sayQ == null) startTake();
            net.minecraft.class_5250 c;
            // In the new style, two draws out of three become payment or shard lines; the rest
            // fall through to the same announcement, auction and chat choices as the old style.
            if (newStyle && RND.nextInt(3) != 0) {
                // new style: mostly payment and shard lines
                String who = NAMES[RND.nextInt(NAMES.length)];
                if (RND.nextBoolean()) {
                    String[] amt = {"", "", "", "", ""};
                    c = net.minecraft.class_2561.method_43470(who + " paid you ")
                            .method_54663(0xFFFFFF)
                            .method_10852(net.minecraft.class_2561.method_43470("$").method_54663(0x00FF00))
                            .method_10852(net.minecraft.class_2561.method_43470(" " + amt[RND.nextInt(amt.length)]).method_54663(0xFFFFFF));
                } else {
                    String[] amt = {"", "250", "", "80", ""};
                    c = net.minecraft.class_2561.method_43470("You received ").method_54663(0xFFFFFF)
                            .method_10852(net.minecraft.class_2561.method_43470("").method_54663(0xA503FC))
                            .method_10852(net.minecraft.class_2561.method_43470(" " + amt[RND.nextInt(amt.length)] + " shards!").method_54663(0xFFFFFF));
                }
            } else if (RND.nextInt(6) == 0 && !bcQ.isEmpty()) {
                c = (newStyle
                        ? net.minecraft.class_2561.method_43470("Announcement").method_54663(0xFFAA00)
                        : gradientTitle())
                        .method_10852(net.minecraft.class_2561.method_43470("").method_54663(0x555555))
                        .method_10852(net.minecraft.class_2561.method_43470(bcQ.poll()).method_54663(0xFFFFFF));
            } else if (RND.nextInt(5) == 0 && !auQ.isEmpty()) {
                c = net.minecraft.class_2561.method_43470("Auction \u00bb ").method_54663(0x55FF55)
                        .method_10852(net.minecraft.class_2561.method_43470(auQ.poll()).method_54663(0xFFFFFF));
            } else {
                // Refilled from a fresh shuffle so ordinary chat never runs out, unlike the
                // announcement and auction queues.
                if (sayQ.isEmpty()) sayQ = shuffled(SAY);
                String who = NAMES[RND.nextInt(NAMES.length)];
                c = net.minecraft.class_2561.method_43470(who).method_54663(0xAAAAAA)
                        .method_10852(net.minecraft.class_2561.method_43470("").method_54663(0x555555))
                        .method_10852(net.minecraft.class_2561.method_43470(sayQ.poll()).method_54663(0xFFFFFF));
            }
            // Appends the line to the local chat view only; nothing is sent.
            mc.field_1705.method_1743().method_1812(c);
        }
    }
}
