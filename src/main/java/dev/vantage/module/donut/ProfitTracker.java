package dev.vantage.module.donut;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Hud;
import dev.vantage.core.Ui;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.log.DataLogs;
import dev.vantage.core.util.Fmt;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5894;
import net.minecraft.class_9779;

/**
 * Counts money made from the server's sale messages and shows what the session
 * is worth per hour, plus 10 min and 1 h totals from a rolling ledger.
 *
 * The parse is loose: it needs a dollar amount and a word that says something
 * came in. Every line carrying a dollar sign is also written to a log under
 * profit/, whatever the parser made of it.
 */
public class ProfitTracker extends dev.vantage.core.Module {

    /**
     * Panel size in pixels. The rows at offsets 29, 42 and 55 sit inside the height of 74.
     */
    private static final float W = 150, H = 74;

    // "$12,500", "$30.5k", "$2M"
    private static final Pattern MONEY = Pattern.compile("\\$\\s?([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([kKmMbB])?(?![\\w])");
    // a word that means money arrived
    private static final Pattern EARNED = Pattern.compile("(?i)\\b(sold|received|earned|paid you|you got)\\b");
    // an action bar that is nothing but the amount, "+$12.5k", "$891k"
    private static final Pattern BARE = Pattern.compile("^[^0-9A-Za-z$]*(\\$)?\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([kKmMbB])?[^0-9A-Za-z]*$");
    /** Lines that mean money left instead: purchases, tax, withdrawals. */
    private static final Pattern SPENT = Pattern.compile("(?i)\\b(bought|purchased|spent|you paid|withdrew|sent|listed|tax)\\b");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * One counted sale: a millisecond timestamp, the amount, and the line it came from.
     */
    public record Sale(long time, double amount, String text) {}

    public final NumberSetting report = add(new NumberSetting("Report every", "Minutes between chat summaries, 0 = never", 10, 0, 120, 5));
    public final BoolSetting hud = add(new BoolSetting("HUD panel", "Profit panel on screen", true));
    public final ModeSetting corner = add(new ModeSetting("Corner", "Where the panel goes", "Top Left", Hud.CORNERS)).visibleIf(hud::on);
    public final BoolSetting auctions = add(new BoolSetting("Auction sales", "Count items sold on the auction house too", true));
    public final BoolSetting actionBar = add(new BoolSetting("Action bar", "Read receipts from the action bar as well as chat", true));
    public final BoolSetting each = add(new BoolSetting("Chat each sale", "Line in chat for every sale counted", false));

    /**
     * Oldest first. count() appends at the back and onTick drops entries from the front.
     */
    private final ArrayDeque<Sale> sales = new ArrayDeque<>();
    /**
     * 0 means the tracker is not running; onMessage, info, onTick and the panel all test it.
     */
    private long started;
    private long lastReport;
    private long lastSaleAt;
    private double lastSale;
    private double session;

    static {
        HudElements.declare("profit", "Profit", "Top Left", ProfitTracker.class);
    }

    public ProfitTracker() {
        super("Profit Tracker", "Money per hour from the server's sale messages, with 10 min / 1 h / session totals", Category.DONUT);
        listen(PacketHandledEvent.class, e -> {
            // Lines from this listener are flagged as overlay, so they depend on the Action bar
            // setting and can take the bare-amount path.
            if (e.packet instanceof class_5894 p) onMessage(p.comp_2279().getString(), true);
        });
    }

    @Override
    public String info() {
        return started == 0 ? null : money(perHour()) + "/h";
    }

    public double session() {
        return session;
    }

    public double last(long ms) {
        long cut = System.currentTimeMillis() - ms;
        double sum = 0;
        for (Sale s : sales) if (s.time() >= cut) sum += s.amount();
        return sum;
    }

    /** Session money scaled to an hour; nothing to say until a minute has passed. */
    public double perHour() {
        long elapsed = System.currentTimeMillis() - started;
        // With 500,000 earned in 30 min, this gives 500000 / 0.5 = 1,000,000 per hour.
        if (elapsed < 60000) return 0;
        return session / (elapsed / 3_600_000.0);
    }

    public List<Sale> sales() {
        // Returns a copy, so callers cannot change the ledger.
        return new ArrayList<>(sales);
    }

    public static String money(double v) {
        return Fmt.money(v);
    }

    /**
     * Group 1 is the digits with commas, group 2 an optional suffix. "$30.5k" gives 30,500,
     * "$12,500" gives 12,500, and any b suffix multiplies by 1e9.
     */
    private static double parse(Matcher m) {
        double v = Double.parseDouble(m.group(1).replace(",", ""));
        String s = m.group(2);
        if (s != null) v *= switch (Character.toLowerCase(s.charAt(0))) {
            case 'k' -> 1e3;
            case 'm' -> 1e6;
            default -> 1e9;
        };
        return v;
    }

    /**
     * Finds a sale in one incoming line and counts it. Returns what it counted,
     * 0 for anything that is not a sale.
     */
    public double onMessage(String raw, boolean overlay) {
        if (started == 0 || raw == null) return 0;
        // action bar lines only count when asked for
        if (overlay && !actionBar.on()) return 0;
        String text = class_124.method_539(raw);
        // A null result ends processing, so the line is neither logged nor counted.
        if (text == null) return 0;
        // every line carrying a dollar sign goes to the message log, whatever the parser makes of it
        if (text.indexOf('$') >= 0 && !text.startsWith("[Vantage]")) note(text, overlay);

        // an action bar that is only the amount counts as it stands
        Matcher bare = BARE.matcher(text.trim());
        // Needs a dollar sign or a suffix, so a plain "42" on the action bar is ignored. "+$12.5k"
        // counts as 12,500.
        if (overlay && bare.matches()) {
            boolean money = bare.group(1) != null || bare.group(3) != null;
            if (money) {
                double v = Double.parseDouble(bare.group(2).replace(",", ""));
                if (bare.group(3) != null) v *= switch (Character.toLowerCase(bare.group(3).charAt(0))) {
                    case 'k' -> 1e3;
                    case 'm' -> 1e6;
                    default -> 1e9;
                };
                // Duplicate window of 3000 ms, against 1500 ms for chat lines.
                return count(v, text, 3000);
            }
        }

        // the words before the earning word must point at this player: "you",
        // "your ...", nothing at all, or a name ending in ours
        Matcher e = EARNED.matcher(text);
        if (!e.find()) return 0;
        // Text before the first earning word, used to decide whose sale it is.
        String who = text.substring(0, e.start()).trim();
        // drop leading symbols (">> Name")
        who = who.replaceFirst("^[^A-Za-z0-9]+", "");
        // a public shout, "name » you sold" or "name: you sold", is not income
        if (who.contains(":") || who.contains("»") || who.contains(">")) return 0;
        // With no player the name is empty, and matching by name is switched off.
        String me = mc.field_1724 == null ? "" : mc.field_1724.method_7334().name();
        boolean ours = who.equalsIgnoreCase("you") || who.toLowerCase(Locale.ROOT).startsWith("your ")
            || who.toLowerCase(Locale.ROOT).startsWith("you ") || who.isEmpty()
            || (!me.isEmpty() && who.endsWith(me));
        if (!ours) return 0;

        // lines that name money leaving don't count, unless they also say sold
        if (SPENT.matcher(text).find() && !text.toLowerCase(Locale.ROOT).contains("sold")) return 0;
        if (!auctions.on() && text.toLowerCase(Locale.ROOT).contains(" sold to ")) return 0;
        // The largest amount on the line wins. "you sold 3 for $1,200 (tax $60)" counts 1,200,
        // since "sold" overrides the tax word.
        Matcher m = MONEY.matcher(text);
        double amount = 0;
        while (m.find()) amount = Math.max(amount, parse(m));
        if (amount <= 0) return 0;
        return count(amount, text, 1500);
    }

    /** One sale's worth of bookkeeping, with the shared double-count guard. */
    private double count(double amount, String text, long window) {
        long now = System.currentTimeMillis();
        // Matches the exact amount only; a different amount inside the window still counts. This
        // state is shared by both paths, so the same sum from chat and the action bar counts once.
        if (amount == lastSale && now - lastSaleAt < window) return 0; // the same amount twice within the window counts once
        lastSale = amount; lastSaleAt = now;

        sales.add(new Sale(now, amount, text));
        session += amount;
        if (each.on()) Chat.send(class_2561.method_43470("+" + money(amount)).method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470("  session " + money(session) + "  " + money(perHour()) + "/h").method_27692(class_124.field_1080)));
        // Only counted sales go to the .log file. note() writes every dollar line to
        // -messages.log.
        log(amount, text);
        return amount;
    }

    /** Everything carrying a '$', whatever the parser made of it, source-tagged. */
    private void note(String text, boolean overlay) {
        DataLogs.appendServer("profit", "-messages.log",
            TIME.format(java.time.LocalDateTime.now()) + (overlay ? " [bar] " : " [chat] ") + text);
    }

    private void log(double amount, String text) {
        DataLogs.appendServer("profit", ".log",
            TIME.format(java.time.LocalDateTime.now()) + " +" + String.format(Locale.ROOT, "%.0f", amount) + " " + text);
    }

    private String elapsed() {
        return Fmt.duration(System.currentTimeMillis() - started);
    }

    private void summary() {
        Chat.send(class_2561.method_43470("Profit ").method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(money(last(600_000)) + " last 10 min  ·  " + money(last(3_600_000)) + " last hour  ·  " + money(perHour()) + "/h  ·  " + money(session) + " in " + elapsed() + " (" + sales.size() + " sales)").method_27692(class_124.field_1080)));
    }

    @Override
    protected void onEnable() {
        // lastReport starts now, so the first summary comes one full interval after enabling.
        started = lastReport = System.currentTimeMillis();
        sales.clear();
        session = 0;
        Chat.info("Profit Tracker started: sell something and it counts");
    }

    @Override
    protected void onDisable() {
        // Runs before started is cleared, because elapsed() and perHour() read it.
        if (started != 0 && session > 0) summary();
        started = 0;
    }

    @Override
    public void onTick() {
        if (started == 0 || report.i() <= 0) return;
        long now = System.currentTimeMillis();
        // Long multiplication: 10 minutes gives 600,000 ms.
        if (now - lastReport >= report.i() * 60_000L) {
            lastReport = now;
            summary();
        }
        // sales older than a day fall out of the ledger; no window shown reaches that far
        while (!sales.isEmpty() && now - sales.peekFirst().time() > 86_400_000L) sales.pollFirst();
    }

    @Override
    public void onRender2D(class_332 g, class_9779 partialTick) {
        // While the HUD is being edited, the panel is drawn even when the tracker is off, so it
        // can be placed.
        if (!hud.on() || (started == 0 && !Hud.editing()) || Hud.hidden()) return;
        float[] at = Hud.slot("profit", corner.get(), W, H);
        // A null slot means there is nowhere to draw the panel, so nothing is drawn.
        if (at == null) return;
        float x = at[0], y = at[1];
        Ui.begin(g);
        Ui.panel(g, x, y, W, H);
        Ui.text(g, "PROFIT", x + 10, y + 8, 0xFF8A93A8, 0.85f, false);
        Ui.right(g, money(perHour()) + "/h", x + W - 10, y + 7, 0xFFB1D069, 1.1f, true);
        Ui.hline(g, x + 10, y + 23, W - 20, 0x24FFFFFF);

        row(g, x, y + 29, "10 min", money(last(600_000)));
        row(g, x, y + 42, "1 hour", money(last(3_600_000)));
        row(g, x, y + 55, elapsed() + "  ·  " + sales.size() + " sales", money(session));
        Ui.end(g);
    }

    private static void row(class_332 g, float x, float y, String label, String value) {
        Ui.text(g, label, x + 10, y, 0xFFA3ACBE, 0.88f, false);
        Ui.right(g, value, x + W - 10, y, 0xFFE8ECF4, 0.92f, false);
    }
}
