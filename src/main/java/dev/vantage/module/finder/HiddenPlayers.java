package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Toasts;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.event.PacketInEvent;
import dev.vantage.core.util.ChunkMath;
import dev.vantage.core.util.Cooldown;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2675;
import net.minecraft.class_2767;
import net.minecraft.class_2775;
import net.minecraft.class_8143;

/**
 * Signs of players the client can't see: damage naming an attacker the client
 * never spawned, item pickups by an unseen entity, containers opening with nobody
 * near them, sweep and damage particles with nobody near them, and players with
 * the invisible flag. Each one is a suspect worth a look.
 */
public class HiddenPlayers extends dev.vantage.core.Module {

	public final BoolSetting unseen = add(new BoolSetting("Unseen entities",
			"Damage and item pickups naming someone you can't see", true));
	public final BoolSetting containers = add(new BoolSetting("Containers",
			"Chests and barrels opening with nobody there", true));
	public final BoolSetting attacks = add(new BoolSetting("Attack particles",
			"Sweep and damage particles with nobody there", true));
	public final BoolSetting invisible = add(new BoolSetting("Invisible",
			"Players with the invisible flag", true));
	public final BoolSetting toast = add(new BoolSetting("Toast", "Card for each new signal", true));

	/** One suspicion, clustered by kind and chunk so a repeated hit updates it. */
	public record Signal(String kind, String text, class_243 pos, long last, int count) {}

	private static final long KEEP_MS = 60_000;
	private final Map<String, Signal> signals = new HashMap<>();
	private final Cooldown toastGate = Cooldown.wall(3000);

	public HiddenPlayers() {
		super("Hidden Players", "Signs of players the server hides from you", Category.FINDER);

		listen(PacketHandledEvent.class, e -> {
			if (e.packet instanceof class_8143 p)
				onDamage(p);
			else if (e.packet instanceof class_2767 p)
				onSound(p);
			else if (e.packet instanceof class_2675 p)
				onParticle(p);
		});
		listen(PacketInEvent.class, e -> {
			if (e.packet instanceof class_2775 p)
				onTake(p);
		});
	}

	@Override
	public String info() {
		return String.valueOf(signals.size());
	}

	public List<Signal> signals() {
		return new ArrayList<>(signals.values());
	}

	private void mark(String kind, String text, class_243 pos) {
		String k = kind + " " + ChunkMath.chunk(pos.field_1352) + " " + ChunkMath.chunk(pos.field_1350);
		Signal old = signals.get(k);
		long now = System.currentTimeMillis();
		signals.put(k, new Signal(kind, text, pos, now, old == null ? 1 : old.count() + 1));
		LeakLog.add("PLAYER-" + kind, (int) pos.field_1352, (int) pos.field_1351, (int) pos.field_1350, text);
		if (old == null && toast.on() && toastGate.tryUse())
			Toasts.warn("Hidden Players", text + " at " + (int) pos.field_1352 + " " + (int) pos.field_1351
					+ " " + (int) pos.field_1350);
	}

	/** Is any loaded player within r blocks of this spot? */
	private boolean someoneNear(class_243 at, double r) {
		for (var p : mc.field_1687.method_18456())
			if (p.method_73189().method_1025(at) <= r * r)
				return true;
		return false;
	}

	// Damage: an attacker id with no entity behind it is somebody the client
	// can't see.
	public void onDamage(class_8143 p) {
		if (!unseen.on())
			return;
		if (p.comp_1269() < 0 || mc.field_1687.method_8469(p.comp_1269()) != null)
			return;
		class_1297 victim = mc.field_1687.method_8469(p.comp_1267());
		if (victim == null)
			return; // the victim has to be real for the report to mean anything
		mark("attacker", "Unseen attacker hit " + victim.method_5477().getString(),
				p.comp_1271().orElse(victim.method_73189()));
	}

	public void onTake(class_2775 p) {
		if (!unseen.on())
			return;
		if (mc.field_1687.method_8469(p.method_11912()) != null)
			return;
		class_1297 item = mc.field_1687.method_8469(p.method_11915());
		if (item != null)
			mark("pickup", "Unseen pickup", item.method_73189());
	}

	// If the sound is a container opening and no loaded player is within
	// 6 blocks of it, somebody unseen opened it.
	public void onSound(class_2767 p) {
		if (!containers.on())
			return;
		String id = p.method_11894().comp_349().comp_3319().method_12832();
		if (!id.endsWith(".open") || !(id.contains("chest") || id.contains("barrel") || id.contains("shulker_box")))
			return;
		class_243 at = new class_243(p.method_11890(), p.method_11889(), p.method_11893());
		if (someoneNear(at, 6))
			return;
		mark("container", "Container opened, nobody there", at);
	}

	// Sweep or damage particles with no loaded player within 6 blocks.
	public void onParticle(class_2675 p) {
		if (!attacks.on())
			return;
		var type = p.method_11551().method_10295();
		if (type != net.minecraft.class_2398.field_11227 && type != net.minecraft.class_2398.field_11209)
			return;
		class_243 at = new class_243(p.method_11544(), p.method_11547(), p.method_11546());
		if (someoneNear(at, 6))
			return;
		mark("attack", "Attack, nobody there", at);
	}

	@Override
	public void onTick() {
		long now = System.currentTimeMillis();
		signals.values().removeIf(s -> now - s.last() > KEEP_MS);

		if (invisible.on()) {
			for (var p : mc.field_1687.method_18456())
				if (p != mc.field_1724 && p.method_5767() && !dev.vantage.core.Friends.is(p))
					mark("invisible", p.method_5477().getString() + " is invisible", p.method_73189());
		}
	}

	@Override
	protected void onEnable() {
		signals.clear();
	}

	@Override
	public void onLeaveWorld() {
		signals.clear();
	}

	@Override
	public void onDimensionChange() {
		signals.clear();
	}

	@Override
	public void onRender3D(R3 r) {
		long now = System.currentTimeMillis();
		for (Signal s : signals.values()) {
			int col = 0xFF60A8FF;
			class_238 b = new class_238(s.pos.field_1352 - 0.3, s.pos.field_1351, s.pos.field_1350 - 0.3,
					s.pos.field_1352 + 0.3, s.pos.field_1351 + 1.8, s.pos.field_1350 + 0.3);
			dev.vantage.module.render.EspStyle.box(r, b, col, true);
			r.label(s.pos.method_1031(0, 2.1, 0),
					s.text + "  " + (now - s.last) / 1000 + "s", col);
		}
	}

	@Override
	public int labelClass() {
		return 0;
	}
}
