package dev.vantage.module.cosmetic;

import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.joml.Vector3fc;

/**
 * Spirit Fox: the fire on Pet's blocky fox. The vanilla fox is still drawn by the game; this
 * adds flame tongues licking along its back and loose flames it sheds, more of them while it
 * runs, which rise and die where they were left.
 */
final class SpiritFox {
    private SpiritFox() {}

    private static final int HOT = 0xFFFFE27A, MID = 0xFFFF9A2E, EMBER = 0xFFD8401A;
    private static final int MAX = 48;

    private static final class Flame {
        double x, y, z, px, py, pz, vy, size;
        int age, life;
    }

    private static final List<Flame> flames = new ArrayList<>();
    private static final Random rnd = new Random();
    private static long time;

    /** One tick at the fox's position: old flames rise and fade, new ones are shed. */
    static void tick(double x, double y, double z, double moved, boolean running, long gameTime) {
        time = gameTime;
        for (int i = flames.size() - 1; i >= 0; i--) {
            Flame f = flames.get(i);
            f.px = f.x; f.py = f.y; f.pz = f.z;
            f.y += f.vy; f.vy *= 0.94;
            f.x += (rnd.nextDouble() - 0.5) * 0.02;
            f.z += (rnd.nextDouble() - 0.5) * 0.02;
            if (++f.age > f.life) flames.remove(i);
        }
        int n = running ? 3 : moved > 0.03 ? 2 : rnd.nextInt(3) == 0 ? 1 : 0;
        for (int i = 0; i < n && flames.size() < MAX; i++) {
            Flame f = new Flame();
            f.px = f.x = x + (rnd.nextDouble() - 0.5) * 0.35;
            f.py = f.y = y + 0.25 + rnd.nextDouble() * 0.25;
            f.pz = f.z = z + (rnd.nextDouble() - 0.5) * 0.35;
            f.vy = 0.03 + rnd.nextDouble() * 0.03;
            f.size = 0.1 + rnd.nextDouble() * 0.08;
            f.life = 10 + rnd.nextInt(9);
            flames.add(f);
        }
    }

    static void reset() {
        flames.clear();
        time = 0;
    }

    static void render(R3 r, class_1308 pet, double scale, boolean sitting) {
        float pt = r.partial;
        Vector3fc up = r.camera.method_19336(), left = r.camera.method_35689();
        class_243 at = pet.method_30950(pt);
        double yw = Math.toRadians(pet.field_6220 + class_3532.method_15393(pet.field_6283 - pet.field_6220) * pt);
        double ax = -Math.sin(yw), az = Math.cos(yw);
        double back = (sitting ? 0.5 : 0.42) * scale, clock = time + pt;
        // tongues along the back, from the neck to the tail, each flickering on its own beat
        for (int i = 0; i < 5; i++) {
            double k = (0.2 - i * 0.13) * scale;
            double h = (0.22 + 0.08 * Math.sin(clock * 0.7 + i * 1.3)) * scale;
            double x = at.field_1352 + ax * k, z = at.field_1350 + az * k, y = at.field_1351 + back - 0.03 * i * scale;
            tongue(r, up, left, x, y, z, 0.09 * scale, h, MID);
            tongue(r, up, left, x, y, z, 0.05 * scale, h * 0.6, HOT);
        }
        for (Flame f : flames) {
            float life = 1 - (f.age + pt) / (f.life + 1f);
            if (life <= 0) continue;
            double x = f.px + (f.x - f.px) * pt, y = f.py + (f.y - f.py) * pt, z = f.pz + (f.z - f.pz) * pt;
            int c = Colors.fade(Colors.mix(HOT, EMBER, 1 - life), life * 0.9f);
            tongue(r, up, left, x, y, z, f.size * scale * life, f.size * scale * 2.2 * life, c);
        }
    }

    /** A flame facing the camera: a kite from its base, widest low, tapering to its tip. */
    private static void tongue(R3 r, Vector3fc up, Vector3fc left, double x, double y, double z, double w, double h, int c) {
        r.quad(c, false,
                (float) (x - up.x() * h * 0.2), (float) (y - up.y() * h * 0.2), (float) (z - up.z() * h * 0.2),
                (float) (x + left.x() * w + up.x() * h * 0.15), (float) (y + left.y() * w + up.y() * h * 0.15), (float) (z + left.z() * w + up.z() * h * 0.15),
                (float) (x + up.x() * h), (float) (y + up.y() * h), (float) (z + up.z() * h),
                (float) (x - left.x() * w + up.x() * h * 0.15), (float) (y - left.y() * w + up.y() * h * 0.15), (float) (z - left.z() * w + up.z() * h * 0.15));
    }
}
