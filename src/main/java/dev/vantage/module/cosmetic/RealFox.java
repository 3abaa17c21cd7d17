package dev.vantage.module.cosmetic;

import dev.vantage.render.R3;

import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Real Fox: Pet's default kind, a smooth fox drawn whole from shaded boxes instead of the
 * vanilla model. Its gait, leg swing, sitting and yaw advance per tick in {@link #tick} and
 * are blended per frame, so it moves without tick steps; the mob only carries its position.
 */
final class RealFox {
    private RealFox() {}

    private static final int FUR = 0xFFE37B2E, WHITE = 0xFFF4EFE8, SOCK = 0xFF3A2A22, EYE = 0xFF1A1A1A;
    private static final int SHELL = 0x50F0934A; // soft outer fur

    private static double walk, walkPrev; // gait phase, radians
    private static float amp, ampPrev;    // leg swing, 0..1
    private static float sit, sitPrev;    // 0 standing, 1 sitting
    private static float yaw, yawPrev;
    private static int age;
    private static boolean fresh = true;

    /** One tick of animation; {@code moved} is 0 after a snap, so the jump is not walked. */
    static void tick(double moved, boolean sitting, float bodyYaw) {
        if (fresh) { yaw = bodyYaw; fresh = false; }
        yawPrev = yaw; yaw = bodyYaw;
        walkPrev = walk; walk += moved * 5.5;
        ampPrev = amp; amp += (Math.min(1f, (float) moved * 5) - amp) * 0.35f;
        sitPrev = sit; sit += ((sitting ? 1 : 0) - sit) * 0.2f;
        age++;
    }

    static void reset() {
        fresh = true;
        walk = walkPrev = 0;
        amp = ampPrev = sit = sitPrev = 0;
        age = 0;
    }

    static void render(R3 r, class_1308 pet, double scale) {
        float pt = r.partial;
        class_243 at = pet.method_30950(pt);
        double yw = Math.toRadians(yawPrev + class_3532.method_15393(yaw - yawPrev) * pt);
        double ph = walkPrev + (walk - walkPrev) * pt;
        float a = ampPrev + (amp - ampPrev) * pt, s = sitPrev + (sit - sitPrev) * pt;
        Pet owner = Pet.active();
        boolean air = owner != null && (owner.isAirborne() || owner.hopHeight() > 0);
        Kitty.Place f = new Kitty.Place(r, at.field_1352, at.field_1351, at.field_1350, Math.sin(yw), Math.cos(yw), scale);

        // legs: a trot, diagonal pairs together; in the air they stretch out front and back
        double sw = Math.sin(ph) * 0.07 * a, lift = Math.max(0, Math.cos(ph)) * 0.03 * a;
        double reach = air ? 0.05 : 0, hind = 0.24 * (1 - 0.6 * s);
        leg(f, -1, 0.11 + sw + reach, lift, 0.24);
        leg(f, 1, 0.11 - sw + reach, 0, 0.24);
        leg(f, -1, -0.17 - sw - reach + 0.05 * s, 0, hind);
        leg(f, 1, -0.17 + sw - reach + 0.05 * s, lift, hind);

        // body in two halves, so sitting drops the rear and lifts the chest
        double up = 0.04 * s, bob = Math.abs(Math.sin(ph)) * 0.015 * a;
        f.cube(FUR, -0.12, 0.22 + up + bob, -0.02, 0.12, 0.42 + up + bob, 0.2);
        f.cube(FUR, -0.12, 0.22 - 0.18 * s + bob, -0.25 + 0.05 * s, 0.12, 0.42 - 0.12 * s + bob, -0.02);
        f.cube(SHELL, -0.14, 0.2 - 0.1 * s + bob, -0.27 + 0.05 * s, 0.14, 0.44 + bob, 0.22);
        f.cube(WHITE, -0.09, 0.2 + up, 0.16, 0.09, 0.36 + up, 0.23);

        // head: follows the chest up when it sits
        double hy = 0.06 * s + bob;
        f.cube(FUR, -0.13, 0.34 + hy, 0.18, 0.13, 0.56 + hy, 0.4);
        f.cube(WHITE, -0.06, 0.34 + hy, 0.4, 0.06, 0.44 + hy, 0.52);
        f.cube(EYE, -0.025, 0.4 + hy, 0.52, 0.025, 0.44 + hy, 0.545);
        f.cube(EYE, -0.09, 0.47 + hy, 0.4, -0.05, 0.5 + hy, 0.405);
        f.cube(EYE, 0.05, 0.47 + hy, 0.4, 0.09, 0.5 + hy, 0.405);
        for (int side = -1; side <= 1; side += 2) {
            f.cube(FUR, side < 0 ? -0.11 : 0.04, 0.56 + hy, 0.25, side < 0 ? -0.04 : 0.11, 0.63 + hy, 0.31);
            f.cube(SOCK, side < 0 ? -0.1 : 0.05, 0.63 + hy, 0.26, side < 0 ? -0.05 : 0.1, 0.66 + hy, 0.3);
        }

        // bushy tail, swaying less as it runs; sitting it lies on the ground curled aside
        double t = (age + pt) * 0.12;
        for (int i = 0; i < 5; i++) {
            double w = 0.07 + 0.025 * Math.sin(Math.PI * i / 4);
            double x = Math.sin(t + i * 0.5) * 0.02 * i * (1 - 0.5 * a) + 0.06 * i * s;
            double z = -0.25 + 0.05 * s - 0.07 * i * (1 - 0.3 * s);
            double y = (0.36 - 0.03 * i) * (1 - s) + w * s;
            f.cube(i == 4 ? WHITE : FUR, x - w, y - w, z - 0.08, x + w, y + w, z);
        }
    }

    /** One leg with a dark sock, {@code side} -1 left or 1 right, lifted off the ground by {@code lift}. */
    private static void leg(Kitty.Place f, int side, double z, double lift, double h) {
        double x0 = side < 0 ? -0.1 : 0.04, x1 = side < 0 ? -0.04 : 0.1;
        f.cube(SOCK, x0, lift, z - 0.03, x1, lift + h * 0.45, z + 0.03);
        f.cube(FUR, x0, lift + h * 0.45, z - 0.03, x1, lift + h, z + 0.03);
    }
}
