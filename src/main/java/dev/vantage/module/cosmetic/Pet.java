package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.core.Vantage;
import dev.vantage.core.util.Dist;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.Random;

/**
 * A small mob that follows the owner. Ground pets walk to a spot beside the owner, hop up steps
 * and sit when the owner stands still; Allay and Bee fly around the owner instead. When walking
 * cannot keep up it snaps to its spot, and it hides while the owner flies, rides or has no
 * ground under them.
 *
 * <p>Real Fox and Spirit Fox are drawn by their own renderers; the other types are vanilla mobs
 * added to the entity render state in {@link #extract}.
 */
public class Pet extends dev.vantage.core.Module {

	public final ModeSetting type = add(new ModeSetting("Type", "Which little mob walks with you. Real Fox is a smooth furry fox with its own animation, Spirit Fox is the blocky fox on fire", "Real Fox", "Real Fox", "Spirit Fox", "Fox", "Cat", "Wolf", "Allay", "Bee", "Axolotl"));
	public final NumberSetting size = add(new NumberSetting("Size", "How big it is next to the real mob", 0.7, 0.3, 1.5, 0.05));
	public final ModeSetting side = add(new ModeSetting("Side", "Which side of you it keeps to", "Right", "Right", "Left", "Behind"));
	public final NumberSetting distance = add(new NumberSetting("Distance", "How far from you it stays, in blocks", 1.8, 1.0, 5.0, 0.1));
	public final ModeSetting energy = add(new ModeSetting("Energy", "How lively it is: Calm walks slowly, Lively trots and runs faster", "Normal", "Calm", "Normal", "Lively"));
	public final BoolSetting baby = add(new BoolSetting("Baby", "The baby version of the mob, even smaller", false));
	public final BoolSetting sit = add(new BoolSetting("Sit when idle", "Foxes, cats and wolves sit down while you stand still", true));
	public final BoolSetting look = add(new BoolSetting("Look at you", "Its head follows you", true));

	public static int rendered;
	public static int snaps;      // times it gave up walking and teleported to catch up
	public static int hops;
	public static double maxStep;           // biggest single horizontal move ever made, in blocks
	public static double walked;          // total horizontal distance it has walked
	public static double snapJump;          // how far the last catch-up teleport moved it
	public static double snapOldGap = -1. ;  // gap, old centre to new centre, across that snap

	private static final double V_WALK = 0.24, V_TROT = 0.34, V_RUN = 0.42; // blocks/tick by gear

	// Lowest walking top speed, whatever the energy setting.
	private static final double WALK_FLOOR = 0.23;

	private static final double ACC = 0.012, DEC = 0.022; // speed change per tick - a push, not a switch

	// How far past the set distance the owner may get before it starts to follow.
	private static final double LEASH_SLACK = 0.8;
	/**
	 * The side spot is 0.9·distance to the side and 0.35·distance ahead.
	 */
	private static final double SIDE_FRAC = 0.9, AHEAD_FRAC = 0.35;

	private static final float HEADING_RATE = 5f;            // degrees a tick it can turn its course
	private static final float TURN_WALK = 9f, TURN_FAST = 14f; // how fast it turns the body
	private static final float HEAD_RATE = 12f;             // and the head

	private static final int SIT_AFTER = 80;               // ~4s still before it settles
	private static final double STEP_GLIDE = 0.18;             // smooths a small step up
	private static final double HOP_ABOVE = 0.55;              // a rise this tall gets a hop
	private static final double STEP_MAX = 1.1;                // highest rise it walks onto
	private static final double DROP_MAX = 2.5;                // deepest drop it walks off

	// The box it has to fit, and how many ticks before it hides or shows again.
	private static final double HALF = 0.25, BODY_H = 0.6;
	/**
	 * About 1 second to hide and half a second to show again.
	 */
	private static final int HIDE_AFTER = 20, SHOW_AFTER = 10;

	private static final double TELEPORT = 8; // owner moves further than this in a tick: a teleport

	private static final int TELEPORT_DELAY = 10; // ticks after an owner teleport before it snaps after them

	private net.minecraft.class_1308 pet;
	private String built = "";

	private Object builtLevel; // the world pet was built in
	private double px, py, pz, vy;
	private double spd; // its own speed, chasing ownerSm - the two run independently
	private boolean airborne, follow, hidden;
	private int gear; // 0 walk, 1 trot, 2 run
	private double hopY, hopV;
	private float bodyYaw, headYaw;
	private float heading; // the direction it is gliding along, turned to tend toward the owner's
	private double ownerSm, ownerSmPrev; // ownerSmPrev: last tick's, so it can tell a speed-up from a slow-down
	private double prevX, prevY, prevZ;
	private double ownerVx, ownerVy, ownerVz; // the owner's motion last tick, for flight to match
	private boolean havePrev;
	private int tpTicks, runTicks, stuck, idle, hideCount, showCount;
	private boolean sitting;
	private double fvx, fvy, fvz, tx, ty, tz; // flight state: real velocity, and the spot it drifts to
	private double lastGround = Double.NaN;   // spot under it, so a probe over a hole does not lose the floor
	private boolean gapCheck;                 // set on the snap that measures how far it jumped
	private float lastStride = -1f;
	private double lastScale = -1;
	private double lastMoved;                 // how far it moved last tick, for the head
	private int glanceIn = SIT_AFTER, glanceLeft;
	private float glanceOff;
	private final Random rng = new Random();

	private final net.minecraft.class_2338.class_2339 probe = new net.minecraft.class_2338.class_2339();

	public Pet() {
		super("Pet", "A small vanilla mob walks calmly next to you and sits when you stop", Category.COSMETIC);
		beta();
	}

	/** The Pet, or null - lets other modules put their trail where it is standing. */
	public static Pet active() {
		Pet p = Modules.get(Pet.class);
		return p != null && p.on() ? p : null;
	}

	@Override
	protected void onDisable() { drop(); }

	@Override
	public void onLeaveWorld() { drop(); }

	@Override
	public void onDimensionChange() { drop(); }

	@Override
	public void onRender3D(R3 r) {
		if (pet == null || hidden) return;
		// Real Fox scale is size ·1.25, times 0.6 as a baby. Spirit Fox uses 0.55 as a baby.
		if (type.is("Real Fox")) { RealFox.render(r, pet, size.get() * 1.25 * (baby.on() ? 0.6 : 1)); rendered++; }
		else if (type.is("Spirit Fox")) SpiritFox.render(r, pet, size.get() * (baby.on() ? 0.55 : 1), sitting);
	}

	/**
	 * Clearing pet and built makes the next tick build afresh.
	 */
	private void drop() { SpiritFox.reset(); RealFox.reset(); pet = null; built = ""; builtLevel = null; hidden = false; havePrev = false; lastGround = Double.NaN; }

	private boolean flier() { return type.is("Allay") || type.is("Bee"); }

	private boolean canSit() {
		return type.is("Real Fox") || type.is("Spirit Fox") || type.is("Fox") || type.is("Cat") || type.is("Wolf");
	}

	private double energyFactor() {
		return energy.is("Calm") ? 0.85 : energy.is("Lively") ? 1.2 : 1.0;
	}

	public double[] pos() {
		// A new array on each call.
		return pet == null ? null : new double[]{px, py, pz};
	}

	public net.minecraft.class_1297 object() { return pet; }

	public boolean isSitting() { return sitting; }

	public boolean isHidden() { return hidden; }

	public boolean isAirborne() { return airborne; }

	public double hopHeight() { return hopY; }

	public float legPhase() {
		return pet == null ? 0 : pet.field_42108.method_48569();
	}

	public float strideNow() { return stride(); }

	/** A little jump on request; flying pets bob up less. */
	public void hop() {
		if (pet == null || hidden || Cos.calm()) return;
		hopV = flier() ? 0.2 : 0.42;
		sitting = false;
		idle = 0;
		hops++;
	}

	@SuppressWarnings("unchecked")
	private net.minecraft.class_1308 build() {
		net.minecraft.class_1299<? extends net.minecraft.class_1308> type = switch (this.type.get()) {
			case "Cat" -> net.minecraft.class_1299.field_16281;
			case "Wolf" -> net.minecraft.class_1299.field_6055;
			case "Allay" -> net.minecraft.class_1299.field_38384;
			case "Bee" -> net.minecraft.class_1299.field_20346;
			case "Axolotl" -> net.minecraft.class_1299.field_28315;
			// The default covers Real Fox, Spirit Fox and Fox.
			default -> net.minecraft.class_1299.field_17943;
		};
		net.minecraft.class_1308 mob = type.method_5883(mc.field_1687, net.minecraft.class_3730.field_52444);
		if (mob == null) return null;
		mob.method_5803(true);
		mob.method_5875(true);
		if (baby.on()) mob.method_7217(true);
		if (mob instanceof net.minecraft.class_1493 furry) {
			try { furry.method_6173(true, false); } catch (Throwable ignored) {} // tamed, like a pet wolf
		}
		return mob;
	}

	private void ensure() {
		String key = type.get() + "|" + baby.on();
		// It is rebuilt when type, baby or world changes. A failed build leaves pet null, so it is
		// retried every tick.
		if (pet != null && key.equals(built) && builtLevel == mc.field_1687) return;
		try { pet = build(); } catch (Throwable t) {
			log().once("build-failed", t, () -> "Pet could not be built (ensure() retries every tick; later failures are only counted)");
			pet = null;
		}
		built = key;
		builtLevel = mc.field_1687;
		if (pet == null) return;
		net.minecraft.class_1657 player = mc.field_1724;
		heading = player.field_6283;
		// Starting from the owner's current position means the first tick reads no motion.
		prevX = player.method_23317(); prevY = player.method_23318(); prevZ = player.method_23321(); havePrev = true;
		ownerVx = ownerVy = ownerVz = ownerSm = ownerSmPrev = 0;
		fvx = fvy = fvz = 0;
		hopY = hopV = 0;
		vy = spd = 0;
		gear = 0;
		showCount = hideCount = tpTicks = stuck = runTicks = idle = 0;
		sitting = hidden = follow = airborne = false;
		lastGround = Double.NaN; // the land under the old world means nothing in the new one
		snapToTarget(false, false, false); // placed at its spot without puffs
		bodyYaw = headYaw = heading;
		// Posed and copied so the first frame does not blend from an old position.
		pose(0, true);
		copyOld();
	}

	/** Where the mob should be, from the player alone. Leaves py alone. */
	private void spot(net.minecraft.class_1657 player) {
		double rad = Math.toRadians(heading);
		// Yaw 0 faces +z, so ahead is (-sin, cos) and right is (-cos, -sin).
		double dx = -Math.sin(rad), dz = Math.cos(rad);   // ahead
		double rx = -Math.cos(rad), rz = -Math.sin(rad);  // right
		double d = distance.get();
		if (side.is("Behind")) {
			tx = player.method_23317() - dx * d;
			tz = player.method_23321() - dz * d;
		} else {
			double s = side.is("Right") ? 1 : -1;
			// At distance 1.8 on the Right, that is 1.62 to the side and 0.63 ahead.
			tx = player.method_23317() + rx * d * SIDE_FRAC * s + dx * d * AHEAD_FRAC;
			tz = player.method_23321() + rz * d * SIDE_FRAC * s + dz * d * AHEAD_FRAC;
		}
		if (flier()) return;
		// no place to stand there: fall back to just behind the owner
		if (!standable(tx, tz, player)) {
			// This fallback is not checked for footing.
			tx = player.method_23317() - dx * 0.9;
			tz = player.method_23321() - dz * 0.9;
		}
	}

	/** Whether a mob can stand there: firm ground near the player's height, empty air, not in water. */
	private boolean standable(double x, double z, net.minecraft.class_1657 player) {
		double g = groundAt(x, z, player.method_23318() + 1.1);
		// The ground must be no more than 1.05 above and 3 below the owner's feet.
		if (Double.isNaN(g) || g > player.method_23318() + 1.05 || g < player.method_23318() - 3) return false;
		if (wet(x, g, z)) return false;
		// The box starts 0.05 above the ground so the floor itself does not count as a collision.
		return mc.field_1687.method_18026(new net.minecraft.class_238(x - HALF, g + 0.05, z - HALF,
			x + HALF, g + 0.05 + BODY_H, z + HALF));
	}

	/** Top of the solid block at a column, probing down from startY. NaN if nothing solid near. */
	private double groundAt(double x, double z, double startY) {
		int bx = net.minecraft.class_3532.method_15357(x), bz = net.minecraft.class_3532.method_15357(z);
		int y0 = net.minecraft.class_3532.method_15357(startY);
		// Nine block rows are checked, from y0 down to y0 - 8.
		for (int y = y0; y >= y0 - 8; y--) {
			probe.method_10103(bx, y, bz);
			net.minecraft.class_2680 s = mc.field_1687.method_8320(probe);
			net.minecraft.class_265 sh = s.method_26220(mc.field_1687, probe);
			// Adds the shape's top within the block, so a partial block gives a fractional height.
			if (!sh.method_1110()) return y + sh.method_1105(net.minecraft.class_2350.class_2351.field_11052);
		}
		return Double.NaN;
	}

	/** Highest ground under the centre and the four corners of its box. */
	private double footGround(double x, double z, double startY) {
		double g = groundAt(x, z, startY);
		// A centre over a hole gives NaN even if the corners have ground.
		if (Double.isNaN(g)) return g;
		for (int i = 0; i < 4; i++) {
			double c = groundAt(x + ((i & 1) == 0 ? -HALF : HALF), z + ((i & 2) == 0 ? -HALF : HALF), startY);
			// The highest corner wins, so the box never sinks into an edge.
			if (!Double.isNaN(c) && c > g) g = c;
		}
		return g;
	}

	private boolean wet(double x, double g, double z) {
		probe.method_10103(net.minecraft.class_3532.method_15357(x), net.minecraft.class_3532.method_15357(g + 0.01),
			net.minecraft.class_3532.method_15357(z));
		// Checks the block its feet would stand in.
		return !mc.field_1687.method_8320(probe).method_26227().method_15769();
	}

	/** The position it belongs in, standing on the ground under it. */
	private void snapToTarget(boolean puffs, boolean puffOld, boolean count) {
		net.minecraft.class_1657 player = mc.field_1724;
		double ox = px, oy = py, oz = pz;
		if (flier()) {
			spot(player);
			flierHeight(player);
			px = tx; py = ty; pz = tz;
		} else {
			spot(player);
			px = tx; pz = tz;
			// Probing from above both its own and the owner's height finds ground whether it was
			// higher or lower.
			double g = groundAt(px, pz, Math.max(py, player.method_23318()) + 1.1);
			if (Double.isNaN(g)) g = Double.isNaN(lastGround) ? player.method_23318() : lastGround;
			lastGround = py = g;
		}
		fvx = fvy = fvz = spd = vy = 0;
		follow = airborne = false;
		gear = 0;
		tpTicks = runTicks = stuck = 0;
		if (puffs) {
			int n = Cos.calmCount(5);
			for (int i = 0; i < n; i++) {
				if (puffOld) mc.field_1687.method_8406(net.minecraft.class_2398.field_11204, ox, oy + 0.2, oz, 0, 0.02, 0);
				mc.field_1687.method_8406(net.minecraft.class_2398.field_11204, px, py + 0.2, pz, 0, 0.02, 0);
			}
			// Only catch-up snaps are counted. Building and showing again pass false.
			if (count) {
				snaps++;
				snapJump = Math.sqrt((px - ox) * (px - ox) + (pz - oz) * (pz - oz));
				gapCheck = true;
			}
		}
	}

	/** The owner is fall-flying, riding, spectating, dead, flying, or has no ground under them. */
	private boolean wantHidden(net.minecraft.class_1657 player) {
		if (player.method_6128() || player.method_5765() || player.method_7325() || !player.method_5805()) return true;
		if (flier()) return false; // a flying pet can keep up with a flying owner
		// owner flying off the ground
		if (player.method_31549().field_7479 && !player.method_24828()) return true;
		return Double.isNaN(groundAt(player.method_23317(), player.method_23321(), player.method_23318() + 0.1));
	}

	/** True when the walk has no way out: after an owner teleport, too far away, or stuck. */
	private boolean shouldSnap(net.minecraft.class_1657 player, double toPlayer) {
		// tpTicks only counts down after an owner teleport. It snaps only on the tick the count
		// reaches 0, and only if the owner is still more than TELEPORT away.
		if (tpTicks > 0 && --tpTicks == 0 && toPlayer > TELEPORT) return true;
		// It also snaps when more than 16 blocks away, 40 apart in height, running over 90 ticks
		// while beyond 9, or stuck over 50 ticks while beyond 3.
		return toPlayer > TELEPORT * 2 || Math.abs(player.method_23318() - py) > 40
			|| (runTicks > 90 && toPlayer > 9) || (stuck > 50 && toPlayer > 3);
	}

	/** Reads the owner into its velocity and heading. */
	private void trackOwner(net.minecraft.class_1657 player) {
		double vx = havePrev ? player.method_23317() - prevX : 0;
		double vy = havePrev ? player.method_23318() - prevY : 0;
		double vz = havePrev ? player.method_23321() - prevZ : 0;
		havePrev = true;
		prevX = player.method_23317(); prevY = player.method_23318(); prevZ = player.method_23321();

		// More than 8 blocks in one tick counts as a teleport. It is zeroed so it cannot spike
		// ownerSm or flight speed, and it starts the snap delay.
		if (Math.sqrt(vx * vx + vy * vy + vz * vz) > TELEPORT) {
			vx = vy = vz = 0; // a teleport is not speed
			tpTicks = TELEPORT_DELAY;
		}
		ownerVx = vx; ownerVy = vy; ownerVz = vz;
		ownerSmPrev = ownerSm;
		// Smoothed with a factor of 0.25. An owner going from 0 to 0.2 a tick reads 0.05, then
		// 0.0875, then about 0.116.
		ownerSm += (Math.sqrt(vx * vx + vz * vz) - ownerSm) * 0.25;

		// The heading turns only while the owner really moves, so the spot does not swing round
		// while they stand and turn.
		if (ownerSm > 0.06) heading = net.minecraft.class_3532.method_15388(heading, player.field_6283, HEADING_RATE);
	}

	@Override
	public void onTick() {
		net.minecraft.class_1657 player = mc.field_1724;
		if (mc.field_1687 == null || player == null) return;
		ensure();
		if (pet == null) return;
		trackOwner(player);

		if (!hidden) {
			// Hiding needs 20 ticks in a row; any tick without a reason resets the count.
			hideCount = wantHidden(player) ? hideCount + 1 : 0;
			if (hideCount >= HIDE_AFTER) {
				hidden = true;
				showCount = hideCount = 0;
				int n = Cos.calmCount(5);
				for (int i = 0; i < n; i++) mc.field_1687.method_8406(net.minecraft.class_2398.field_11204, px, py + 0.2, pz, 0, 0.02, 0);
				// The tick it hides does no movement or pose.
				return;
			}

			boolean fresh = flier() ? flierMove(player) : groundMove(player);
			double moved = lastMoved;

			// The hop is an offset on top of py and never touches it.
			if (hopY > 0 || hopV > 0) {
				// A ground hop of 0.42 with 0.08 of gravity peaks about 1.32 up and lands after 12
				// ticks.
				hopY = Math.max(0, hopY + hopV);
				hopV -= flier() ? 0.03 : 0.08;
				if (hopY <= 0) { hopY = hopV = 0; }
			}

			// Only ground pets idle, and only once all motion and any hop have ended.
			boolean still = ownerSm < 0.03 && !follow && !airborne && hopY == 0 && hopV == 0 && !flier();
			idle = still ? idle + 1 : 0;
			sitting = still && idle > SIT_AFTER && sit.on() && canSit();

			// On a normal tick the old pose is copied before the move, so rendering blends between
			// last tick and this one. After a snap it is copied after the move, so nothing slides
			// across the jump, and the jump is not counted in walked or maxStep.
			if (!fresh) { copyOld(); maxStep = Math.max(maxStep, moved); walked += moved; }
			head(player, moved > 0.03);
			pose(moved, fresh);
			if (fresh) {
				copyOld();
				if (gapCheck) {
					snapOldGap = Math.sqrt((pet.field_6038 - pet.method_23317()) * (pet.field_6038 - pet.method_23317())
						+ (pet.field_5989 - pet.method_23321()) * (pet.field_5989 - pet.method_23321()));
					gapCheck = false;
				}
			}
			return;
		}

		// Shows again once the owner has been back on their feet for a while.
		showCount = (wantHidden(player) || !(flier() || player.method_24828())) ? 0 : showCount + 1;
		if (showCount >= SHOW_AFTER) {
			hidden = false;
			showCount = hideCount = 0;
			snapToTarget(true, false, false);
			bodyYaw = headYaw = heading;
			hopV = hopY = 0;
			pose(0, true);
			copyOld();
		}
	}

	/** Makes the previous-tick position and rotations match the current ones. */
	private void copyOld() {
		pet.method_22862();
		pet.field_6220 = pet.field_6283;
		pet.field_6259 = pet.field_6241;
		pet.field_6004 = pet.method_36455();
	}

	private static float yawTo(double dx, double dz) {
		return (float) Dist.bearing(dx, dz);
	}

	private double topSpeed(int g) {
		double e = energyFactor();
		// WALK_FLOOR only raises Calm: 0.24·0.85 = 0.204 becomes 0.23. Lively gives 0.288, 0.408
		// and 0.504.
		return g == 0 ? Math.max(WALK_FLOOR, V_WALK * e) : g == 1 ? V_TROT * e : V_RUN * e;
	}

	private boolean groundMove(net.minecraft.class_1657 player) {
		lastMoved = 0;
		spot(player);
		double ex = player.method_23317(), ez = player.method_23321();
		double toPlayer = Math.sqrt((ex - px) * (ex - px) + (ez - pz) * (ez - pz));
		runTicks = toPlayer > 5 ? runTicks + 1 : 0;

		if (shouldSnap(player, toPlayer)) { snapToTarget(true, true, true); return true; }

		double d = distance.get();
		double sp = Math.sqrt((tx - px) * (tx - px) + (tz - pz) * (tz - pz));
		// the owner counts as standing still
		boolean still = ownerSm < 0.03;
		// Starts following once the owner leaves the leash, comes too close, or walks off from the spot.
		if (!follow && (toPlayer > d + LEASH_SLACK || toPlayer < 0.8 || ownerSm > 0.08 && sp > 1.0)) follow = true;

		if (follow) {
			// With the owner standing still and not too close, it walks back to the owner rather than to the spot.
			boolean toOwner = still && toPlayer >= Math.max(1, d * 0.6);
			double gap = toOwner ? toPlayer - d : sp;
			double gx = toOwner ? ex : tx, gz = toOwner ? ez : tz;

			// Gears switch with a hysteresis gap so they do not flicker.
			if (gear == 0 && gap > (ownerSm < 0.3 ? 3.2 : 2.4)) gear = 1;
			else if (gear == 1 && gap < 1.8) gear = 0;
			// Trot to run above 5.5, back to trot below 4.2.
			if (gear == 1 && gap > 5.5) gear = 2;
			else if (gear == 2 && gap < 4.2) gear = 1;

			// The owner's pace plus a pull towards the gap, capped by the gear and by what it can still brake from.
			double top = Math.max(topSpeed(gear), Math.min(ownerSm + 0.03, topSpeed(2)));
			double vDes = ownerSm + 0.06 * gap;
			// It keeps at least 0.12 while more than 0.3 off, so the last stretch does not crawl.
			if (gap > 0.3) vDes = Math.max(vDes, 0.12);
			vDes = Math.min(vDes, top);
			// Cap at the speed it can still brake from at DEC a tick and stop 0.1 short, plus the
			// owner's pace. With a gap of 1.0 that is √(2·0.022·0.9) ≈ 0.20 above ownerSm.
			vDes = Math.min(vDes, Math.sqrt(2 * DEC * Math.max(gap - 0.1, 0)) + ownerSm);
			// The owner is slowing down near the spot: ease off instead of overshooting.
			if (ownerSm < 0.12 && ownerSm < ownerSmPrev && sp < 1) vDes = Math.min(vDes, Math.max(spd - DEC, 0));

			// Close to the spot while the owner walks, it faces the owner's course.
			float goal = toOwner || ownerSm <= 0.06 || sp >= 0.6 ? yawTo(gx - px, gz - pz) : heading;
			if (Math.abs(net.minecraft.class_3532.method_15393(goal - bodyYaw)) > 60) vDes *= 0.25; // turning on the spot is not moving
			bodyYaw = net.minecraft.class_3532.method_15388(bodyYaw, goal, gear > 0 || spd > 0.3 ? TURN_FAST : TURN_WALK);

			// Speed rises by at most ACC and falls by at most DEC a tick. From rest to a 0.24 walk
			// takes 20 ticks.
			spd = Math.max(0, spd + net.minecraft.class_3532.method_15350(vDes - spd, -DEC, ACC));
			double r = Math.toRadians(bodyYaw);
			move(-Math.sin(r) * spd, Math.cos(r) * spd);

			// Stops once it has reached the spot or the owner, or has been stuck a while next to a still owner.
			boolean arrived = (toOwner && gap <= 0.15) || (!toOwner && sp < 0.35 && !still)
				|| (toOwner && toPlayer <= d)
				|| (still && toPlayer >= 0.8 && (sp < 0.35 || toPlayer <= d + 0.3));
			// Parsed as (spd < 0.03 && arrived) || (still && stuck > 40).
			if (spd < 0.03 && arrived || still && stuck > 40) { follow = false; spd = 0; stuck = 0; }
		} else { spd = 0; stuck = 0; }

		return settle(player);
	}

	/**
	 * Walks by (mx, mz). When the diagonal is blocked it tries each axis on its own, so it slides
	 * along a wall instead of stopping at it. Moving much less than its speed slows it down and
	 * counts as being stuck.
	 */
	private void move(double mx, double mz) {
		if (spd < 0.0001) return;
		double ox = px, oz = pz;
		// A diagonal HOLD (2) is final; only a BLOCKED (0) tries x alone, then z alone.
		int r = stepTo(px + mx, pz + mz);
		if (r == 0) r = stepTo(px + mx, pz);
		if (r == 0) r = stepTo(px, pz + mz);
		double m = Math.sqrt((px - ox) * (px - ox) + (pz - oz) * (pz - oz));
		lastMoved = m;
		if (r == 2) return; // holding at an edge is waiting, not being stuck on a wall
		// Covering under 40% of its speed halves the speed and counts a stuck tick. A good step
		// takes 2 off the count.
		if (m < spd * 0.4) { spd *= 0.5; stuck++; } else stuck = Math.max(0, stuck - 2);
	}

	/** Tries to step to (nx, nz): moves there, is blocked, or holds while it hops up a rise. */
	private int stepTo(double nx, double nz) {
		// Probing from 1.3 above the feet finds any rise up to STEP_MAX.
		double g = footGround(nx, nz, py + 1.3);
		final int BLOCKED = 0, MOVED = 1, HOLD = 2;
		if (Double.isNaN(g)) return BLOCKED;
		double h = g - py;
		if (h > STEP_MAX || -h > DROP_MAX) return BLOCKED;
		if (wet(nx, g, nz)) return BLOCKED;
		// The box starts at the higher of its feet and the ground ahead, so a step down is checked
		// at its current height.
		double base = Math.max(py, g) + 0.05;
		if (!mc.field_1687.method_18026(new net.minecraft.class_238(nx - HALF, base, nz - HALF,
			nx + HALF, base + BODY_H, nz + HALF))) return BLOCKED;

		if (!airborne && h > HOP_ABOVE) {
			// Returning HOLD leaves px and pz where they are, so the hop goes straight up first
			// and the move is tried again on later ticks.
			airborne = true; // py stays here; settle() carries it up
			// Launch speed from v² = 2·g·h with 0.08 a tick of gravity and 0.1 of clearance, held
			// between 0.30 and 0.46. A 1.0 rise gives √(0.16·1.1) ≈ 0.42, and a 0.6 rise gives
			// about 0.33.
			vy = net.minecraft.class_3532.method_15350(Math.sqrt(2 * 0.08 * (h + 0.1)), 0.30, 0.46);
			return HOLD;
		}
		// While in the air it keeps holding until it is within 0.3 of the ground ahead, so it does
		// not walk into the face of the rise.
		if (airborne && h > 0.3) return HOLD;

		px = nx; pz = nz;
		return MOVED;
	}

	/** Gravity, steps and hops onto the ground under it. Returns true if it had to snap instead. */
	private boolean settle(net.minecraft.class_1657 player) {
		double g = footGround(px, pz, py + 1.3);
		// If nothing solid is found, it keeps the last ground, or the owner's feet if there is
		// none yet.
		if (Double.isNaN(g)) g = Double.isNaN(lastGround) ? player.method_23318() : lastGround;
		lastGround = g;

		if (airborne) {
			py += vy; vy = (vy - 0.08) * 0.98;
			// It lands only on the way down, so a hop clears the edge before it settles.
			if (py <= g && vy < 0) { py = g; vy = 0; airborne = false; }
		} else if (g > py + 0.001) {
			double rise = g - py;
			// A rise taller than it can walk onto under its own box cannot be climbed, so it snaps
			// and reports the snap.
			if (rise > STEP_MAX) { snapToTarget(true, true, true); return true; }
			if (rise > HOP_ABOVE) { airborne = true; vy = net.minecraft.class_3532.method_15350(Math.sqrt(2 * 0.08 * (rise + 0.1)), 0.30, 0.46); }
			else py = Math.min(g, py + STEP_GLIDE);
		} else if (g < py - 0.001) { airborne = true; vy = 0; }
		else py = g;
		return false;
	}

	/** Allay and Bee follow the eye height, with a little bob so they never lock in. */
	private void flierHeight(net.minecraft.class_1657 player) {
		double t = pet == null ? 0 : pet.field_6012;
		double bob = type.is("Allay") ? 0.1 * Math.sin(t * 0.12) : 0.05 * Math.sin(t * 0.45);
		ty = player.method_23318() + player.method_5751() - 0.3 + bob;
	}

	private boolean freeCube(double x, double y, double z) {
		return mc.field_1687.method_18026(new net.minecraft.class_238(x - 0.2, y, z - 0.2, x + 0.2, y + 0.4, z + 0.2));
	}

	/**
	 * Drifts toward a spot that circles slowly beside the owner and lets the owner's motion carry it.
	 * Each axis is moved on its own so it slides along blocks instead of stopping at them.
	 */
	private boolean flierMove(net.minecraft.class_1657 player) {
		lastMoved = 0;
		double ex = player.method_23317(), ez = player.method_23321();
		double dx = ex - px, dy = player.method_23318() + 1.3 - py, dz = ez - pz;
		double toPlayer = Math.sqrt(dx * dx + dz * dz);
		runTicks = toPlayer > 5 ? runTicks + 1 : 0;
		if (shouldSnap(player, toPlayer)) { snapToTarget(true, true, true); return true; }

		double t = pet.field_6012;
		double d = distance.get();
		// The angle is 50° to the chosen side of ahead, or 180° behind, swinging about ±26°.
		double a = Math.toRadians(side.is("Right") ? 50 : side.is("Left") ? -50 : 180) + 0.45 * Math.sin(t * 0.035);
		// The radius breathes between 0.95 and 1.07 of the distance.
		double r = d * (0.95 + 0.12 * Math.sin(t * 0.05));
		double rad = Math.toRadians(heading);
		double ax = -Math.sin(rad), az = Math.cos(rad);
		double bx = -Math.cos(rad), bz = -Math.sin(rad);
		double wob = type.is("Bee") ? 0.18 * Math.sin(t * 0.15) : 0;
		tx = ex + (ax * Math.cos(a) + bx * Math.sin(a)) * r + bx * wob;
		tz = ez + (az * Math.cos(a) + bz * Math.sin(a)) * r + bz * wob;
		flierHeight(player);
		// Fallback 0.9 behind the owner and 1.3 up when the circling spot is inside a block.
		if (!freeCube(tx, ty, tz)) { tx = ex - ax * 0.9; tz = ez - az * 0.9; ty = player.method_23318() + 1.3; }

		// A spring toward the spot, damped toward the owner's own motion.
		fvx += 0.025 * (tx - px) - 0.22 * (fvx - ownerVx);
		fvy += 0.025 * (ty - py) - 0.22 * (fvy - ownerVy);
		fvz += 0.025 * (tz - pz) - 0.22 * (fvz - ownerVz);
		// Allay 0.40 and Bee 0.46 times energy, or the owner's speed ·1.15 + 0.12 if larger, never
		// above 0.9. An owner at 0.28 gives 0.442.
		double cap = Math.min(0.9, Math.max((type.is("Allay") ? 0.40 : 0.46) * energyFactor(), ownerSm * 1.15 + 0.12));
		double v = Math.sqrt(fvx * fvx + fvy * fvy + fvz * fvz);
		if (v > cap) { fvx *= cap / v; fvy *= cap / v; fvz *= cap / v; }

		double ox = px, oz = pz;
		boolean hit = false;
		// Each axis is tried on its own; a blocked axis loses its velocity.
		if (freeCube(px + fvx, py, pz)) px += fvx; else { fvx = 0; hit = true; }
		if (freeCube(px, py + fvy, pz)) py += fvy; else { fvy = 0; hit = true; }
		if (freeCube(px, py, pz + fvz)) pz += fvz; else { fvz = 0; hit = true; }
		double far = Math.sqrt((tx - px) * (tx - px) + (tz - pz) * (tz - pz));
		// Counts as stuck only when blocked and more than 0.8 from the spot.
		stuck = hit && far > 0.8 ? stuck + 1 : Math.max(0, stuck - 1);
		lastMoved = Math.sqrt((px - ox) * (px - ox) + (pz - oz) * (pz - oz));
		// Only real horizontal motion turns the body, so hovering does not spin it.
		if (Math.sqrt(fvx * fvx + fvz * fvz) > 0.04) bodyYaw = net.minecraft.class_3532.method_15388(bodyYaw, yawTo(fvx, fvz), 10);
		return false;
	}

	private void head(net.minecraft.class_1657 player, boolean moving) {
		double dx = player.method_23317() - px, dz = player.method_23321() - pz;
		double dist = Math.sqrt(dx * dx + dz * dz);
		// It watches only within 6 blocks.
		boolean watch = look.on() && dist < 6;

		float wanted = bodyYaw;
		if (watch) {
			float rel = net.minecraft.class_3532.method_15363(net.minecraft.class_3532.method_15393(yawTo(dx, dz) - bodyYaw), -70, 70);
			wanted = bodyYaw + (moving ? rel * 0.4f : rel); // turns the head less while walking
		}
		// standing still it glances aside now and then
		if (look.on() && !moving) {
			// A glance lasts 30 to 50 ticks at 35° to 60° either way. The next comes 60 to 140
			// ticks later, counted only while still.
			if (glanceLeft > 0) { glanceLeft--; wanted = bodyYaw + glanceOff; }
			else if (--glanceIn <= 0) {
				glanceLeft = 30 + rng.nextInt(21);
				glanceOff = (35 + rng.nextInt(26)) * (rng.nextBoolean() ? 1 : -1);
				glanceIn = 60 + rng.nextInt(81);
			}
		}
		headYaw = net.minecraft.class_3532.method_15388(headYaw, wanted, HEAD_RATE);

		float pitch = 0;
		if (watch) pitch = net.minecraft.class_3532.method_15363((float) -Math.toDegrees(Math.atan2(
			player.method_23320() - (py + pet.method_17682() * 0.7), dist + 0.01)), -30, 30);
		// Pitch eases 20% a tick toward the goal, held within ±30.
		pet.method_36457(net.minecraft.class_3532.method_15363(pet.method_36455() + (pitch - pet.method_36455()) * 0.2f, -30, 30));
	}

	private float stride() {
		// At size 0.7 the stride is 1.43, and 2.29 as a baby.
		return (float) net.minecraft.class_3532.method_15350(1.0 / size.get(), 0.8, 2.2) * (baby.on() ? 1.6f : 1);
	}

	private void pose(double moved, boolean fresh) {
		net.minecraft.class_1308 mob = pet;
		// A snap passes 0 so the jump is not walked.
		if (type.is("Real Fox")) RealFox.tick(fresh ? 0 : moved, sitting, bodyYaw);
		if (type.is("Spirit Fox")) {
			SpiritFox.tick(px, py + hopY, pz, moved, gear == 2 || mc.field_1724 != null && mc.field_1724.method_5624(),
				mc.field_1687.method_75260());
		}

		mob.method_5814(px, py + hopY, pz);
		mob.method_36456(bodyYaw);
		mob.field_6283 = bodyYaw;
		mob.field_6241 = headYaw;
		// Only counted while shown, so flight angles and bob pause while hidden.
		mob.field_6012++; // its clock - drives flight and the bob
		mob.method_24830(!flier() && !airborne && hopY <= 0);

		float st = stride();
		double scNow = size.get();
		// The leg swing restarts only when stride or size changes.
		if (st != lastStride || scNow != lastScale) {
			lastStride = st;
			lastScale = scNow;
			mob.field_42108.method_61433(); // restart the leg swing when its timing changes
		}

		if (fresh) mob.field_42108.method_61433();
		else if (flier()) mob.field_42108.method_48568((float) Math.min(moved * 3, 1), 0.4f, 1);
		else mob.field_42108.method_48568(airborne ? 0.3f : (float) (moved * 4), 0.4f, st);

		// Size goes through the scale attribute.
		double sc = size.get();
		net.minecraft.class_1324 attr = mob.method_5996(net.minecraft.class_5134.field_47760);
		// Set only when it differs by more than 0.0001.
		if (attr != null && Math.abs(attr.method_6201() - sc) > 0.0001) attr.method_6192(sc);

		if (mob instanceof net.minecraft.class_4019 sitter) sitter.method_18294(sitting);
		if (mob instanceof net.minecraft.class_1321 tamable) tamable.method_6179(sitting);

		if (mob instanceof net.minecraft.class_5762 axolotl) {
			axolotl.field_52480.method_61340(true);
			axolotl.field_52479.method_61340(false);
			axolotl.field_52481.method_61340(moved > 0.03);
			axolotl.field_52478.method_61340(false);
		}
	}

	/**
	 * Adds the pet's render state to the frame's entity states. Real Fox draws itself and is
	 * skipped. If the render state cannot be made, the pet is dropped and the module turned off.
	 */
	public static void extract(net.minecraft.class_11658 state, float partial) {
		Pet m = active();
		// Only Real Fox is skipped; Spirit Fox is added here as well as drawn by its own renderer.
		if (m == null || m.pet == null || m.hidden || m.type.is("Real Fox")) return;
		try {
			net.minecraft.class_10017 es = net.minecraft.class_310.method_1551().method_1561()
				.method_72977(m.pet, partial);
			state.field_61735.add(es);
			rendered++;
		} catch (Throwable t) {
			Vantage.LOG.error("Pet could not be drawn, turning it off", t);
			m.pet = null; m.setEnabled(false);
		}
	}
}
