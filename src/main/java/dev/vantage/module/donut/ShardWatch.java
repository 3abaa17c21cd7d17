package dev.vantage.module.donut;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Friends;
import dev.vantage.core.Hud;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Presence;
import dev.vantage.core.Streamer;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.hud.HudElements;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_332;
import net.minecraft.class_5900;
import net.minecraft.class_9779;

/** Lists the players known to share your shard, from team and game-mode packets
 *  and the players in view. */
public class ShardWatch extends dev.vantage.core.Module {
    static { HudElements.declare("shard", "Shard", "Top Left", ShardWatch.class); }

    public final BoolSetting alerts = add(new BoolSetting("Chat", "Line when someone new is on your shard", true));
    public final BoolSetting rtpToast = add(new BoolSetting("RTP summary", "Card after /rtp with how many share the shard", true));
    public final BoolSetting hud = add(new BoolSetting("HUD panel", "Names on screen", true));
    public final ModeSetting corner = add(new ModeSetting("Corner", "Where the panel goes", "Top Left", Hud.CORNERS)).visibleIf(hud::on);
    public final BoolSetting mediaOnly = add(new BoolSetting("Media only", "Only list media accounts", false));

    /** A name, the evidence it arrived with, whether it is media, and when last seen. */
    public record Seen(String name, String proof, boolean media, long time) {}

    /**
     * Insertion order is kept and re-putting an existing name keeps its place, so lists show names
     * in order of first sighting.
     */
    private final Map<String, Seen> seen = new LinkedHashMap<>();
    /** The team each name is on, from team packets and the scoreboard. */
    private final Map<String, String> teamOf = new HashMap<>();
    /** When the last /rtp went out; the summary card follows a few seconds later. */
    private long rtpAt;
    /**
     * Starts at zero, so the first tick in a world scans at once.
     */
    private int timer;

    public ShardWatch() {
        super("Shard Watch",
                "Who shares your Donut shard: team and game-mode packets only come for players on your goliath", Category.DONUT);
        listen(PacketHandledEvent.class, e -> {
            if (e.packet instanceof class_2703 p) onInfo(p);
            else if (e.packet instanceof class_5900 p) onTeam(p);
        });
    }

    @Override
    public String info() { return seen.isEmpty() ? null : String.valueOf(count()); }

    /**
     * A copy, so callers cannot change the map.
     */
    public List<Seen> seen() { return new ArrayList<>(seen.values()); }
    public int count() {
        int n = 0;
        // With Media only off, every name counts.
        for (Seen s : seen.values()) if (!mediaOnly.on() || s.media()) n++;
        return n;
    }

    /**
     * Your own name is never recorded; with no player, no name counts as yours.
     */
    private boolean me(String name) { return mc.field_1724 != null && mc.field_1724.method_7334().name().equals(name); }

    /**
     * Media accounts on Donut: a team named 09-something, or a 📹 in that team's prefix.
     */
    public static boolean mediaTeam(String teamName, String prefix) {
        // Either test alone marks media; both arguments may be null.
        return (teamName != null && teamName.startsWith("09-"))
                || (prefix != null && prefix.contains("📹"));
    }

    private boolean isMedia(String name) {
        String team = teamOf.get(name);
        if (team == null) return false;
        // The scoreboard team supplies the prefix; with no world or no such team only the team
        // name is tested.
        var t = mc.field_1687 == null ? null : mc.field_1687.method_8428().method_1153(team);
        return mediaTeam(team, t == null ? null : t.method_1144().getString());
    }

    /** Proof received: the server just told us about them, which it only does for
     *  players in your world. */
    public void prove(String name, String proof) {
        // A repeat sighting refreshes proof, media and time but returns before the log and chat
        // line, so each name is announced once until forgotten.
        if (name == null || name.isEmpty() || me(name)) return;
        long now = System.currentTimeMillis();
        Seen old = seen.get(name);
        // Worked out again on each sighting, so a later team packet can change it.
        boolean media = isMedia(name);
        seen.put(name, new Seen(name, proof, media, now));
        if (old != null) return;
        LeakLog.note("SHARD", name + " " + proof + (media ? " media" : ""));
        // With the media filter on, only media accounts get a line.
        if (alerts.on() && (!mediaOnly.on() || media))
            Chat.send(class_2561.method_43470(name).method_27692(media ? class_124.field_1076 : Friends.is(name) ? class_124.field_1060 : class_124.field_1054)
                    .method_10852(class_2561.method_43470((media ? " (media)" : "") + " is on your shard: " + proof).method_27692(class_124.field_1080)));
    }

    public void onInfo(class_2703 p) {
        var flags = p.method_46327();
        // A game-mode update for a player already listed, not a fresh add, marks them as here.
        if (flags.contains(class_2703.class_5893.field_29136)) return;
        if (!flags.contains(class_2703.class_5893.field_29137)) return;
        var conn = mc.method_1562();
        if (conn == null) return;
        for (var e : p.method_46329()) {
            // Entries the connection cannot resolve are skipped.
            var ple = conn.method_2871(e.comp_1106());
            if (ple != null) prove(ple.method_2966().name(), "game mode update");
        }
    }

    public void onTeam(class_5900 p) {
        // Packets of this kind are skipped; every other kind records its listed names on the team.
        if (p.method_34174() == class_5900.class_5901.field_29156) return;
        for (String n : p.method_34178()) {
            teamOf.put(n, p.method_34177());
            prove(n, "team " + p.method_34177());
        }
    }

    /** Notes when an /rtp goes out, for the summary card. */
    public void onCommand(String command) {
        String c = command.trim().toLowerCase();
        // Only "rtp" alone or followed by a space counts, in any case; "rtpx" does not.
        if (c.equals("rtp") || c.startsWith("rtp ")) rtpAt = System.currentTimeMillis();
    }

    @Override
    public void onTick() {
        if (mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // Fires once, more than 3 s after the last /rtp; a later /rtp pushes it back.
        if (rtpAt != 0 && now - rtpAt > 3_000) {
            rtpAt = 0;
            if (rtpToast.on()) Toasts.ok("Shard Watch", count() == 0 ? "Nobody else on this shard" : count() + " on this shard: " + names(4));
        }
        // Every 20 ticks, go through the players in view and the scoreboard teams.
        if (--timer > 0) return;
        timer = 20;
        for (var e : mc.field_1687.method_18456()) {
            if (e != mc.field_1724) prove(e.method_7334().name(), "in view");
        }
        for (var team : mc.field_1687.method_8428().method_1159()) {
            for (String n : team.method_1204()) {
                teamOf.put(n, team.method_1197());
                prove(n, "team " + team.method_1197());
            }
        }
        // Forget names not seen for 15 minutes.
        seen.values().removeIf(s -> now - s.time() > 15 * 60_000L);
    }

    /** The first max names, then "+N" for the rest. */
    private String names(int max) {
        List<String> out = new ArrayList<>();
        for (Seen s : seen.values()) if (!mediaOnly.on() || s.media()) out.add(s.name() + (s.media() ? " (media)" : ""));
        // Example: six names with max 4 gives "a, b, c, d +2".
        if (out.size() > max) return String.join(", ", out.subList(0, max)) + " +" + (out.size() - max);
        return String.join(", ", out);
    }

    @Override public void onLeaveWorld() { forgetWorld(); }
    @Override public void onDimensionChange() { forgetWorld(); }
    /**
     * Leaving or changing dimension drops every name and team and any pending summary.
     */
    private void forgetWorld() { seen.clear(); teamOf.clear(); rtpAt = 0; }

    // ===== HUD panel =====

    @Override
    public void onRender2D(class_332 ctx, class_9779 delta) {
        if (!hud.on() || Hud.hidden()) return;
        List<Seen> list = new ArrayList<>();
        for (Seen s : seen.values()) if (!mediaOnly.on() || s.media()) list.add(s);
        // At most 8 rows plus one "+N more" row. Example: 11 names gives h = 30 + 96 + 12 = 138.
        int shown = Math.min(8, list.size());
        float w = 170f, h = 30 + shown * 12 + (list.size() > shown ? 12 : 0);
        Ui.scale();
        String cornerName = corner.get();
        float[] at = Hud.slot("shard", cornerName, w, h);
        // A null slot means nothing is drawn this frame.
        if (at == null) return;
        Ui.begin(ctx);
        float x = at[0], y = at[1];
        Ui.panel(ctx, x, y, w, h);
        Ui.text(ctx, "ON YOUR SHARD", x + 10, y + 8, 0xFF8A93A8, 0.85f, false);
        Ui.right(ctx, String.valueOf(list.size()), x + w - 10, y + 7, 0xFFE8ECF4, 1.2f, false);
        // Presence badge with its count.
        int viewers = Presence.count();
        if (viewers > 0 && Presence.badgeOn()) {
            float bx = x + 10 + Ui.width("ON YOUR SHARD", 0.85f, false) + 10;
            Presence.badge(ctx, bx, y + 8, 8);
            Ui.text(ctx, String.valueOf(viewers), bx + 10, y + 8, Ui.ACCENT, 0.85f, false);
        }
        Ui.hline(ctx, x + 10, y + 23, w - 20, 0x24FFFFFF);

        long now = System.currentTimeMillis();
        float row = y + 28;
        for (int i = 0; i < shown; i++) {
            var s = list.get(i);
            int c = s.media() ? 0xFFD98BFF : Friends.is(s.name()) ? 0xFFB1D069 : 0xFFE8ECF4;
            float nx = x + 10;
            if (Presence.isName(s.name())) {
                Presence.badge(ctx, nx, row + 0.5f, 8);
                // The name moves right 11 px and its fit width shrinks by the same, so names stay
                // within 100 px.
                nx += 11;
            }
            // Media accounts show a tag instead of the minutes since last seen.
            Ui.text(ctx, Ui.fit((Friends.is(s.name()) ? "\u2605 " : "") + Streamer.name(s.name()), 100 - (nx - x - 10), 0.9f), nx, row, c, 0.9f, false);
            // Whole minutes, so anything under 60 s shows "now".
            long ago = (now - s.time()) / 60_000L;
            Ui.right(ctx, s.media() ? "media" : ago == 0 ? "now" : ago + "m", x + w - 10, row, 0xFF8A93A8, 0.8f, false);
            row += 12;
        }
        if (list.size() > shown) Ui.text(ctx, "+" + (list.size() - shown) + " more", x + 10, row, 0xFF8A93A8, 0.8f, false);
        Ui.end(ctx);
    }
}
