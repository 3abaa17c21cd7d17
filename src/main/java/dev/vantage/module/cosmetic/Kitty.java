package dev.vantage.module.cosmetic;

import dev.vantage.core.Panic;
import dev.vantage.core.Terms;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * Kitty: the forced cosmetic, a little cat loafing on top of the local player's head and
 * turned with the body. Not a module: VantageClient draws it every world frame, between the
 * modules' Render3D pass and the flush, so it only adds quads to the frame's R3. Hidden in
 * first person, where it would sit in the camera.
 */
public final class Kitty {
    private Kitty() {}

    /** Quads added in the last frame. */
    public static int drawn;

    private static final int FUR = 0xFFE39B4B, CREAM = 0xFFF3E2C6, PINK = 0xFFFF9EB0, EYE = 0xFF3FBF5F, DARK = 0xFF2A1E18;

    public static void render(R3 r) {
        int q0 = r.quadCount();
        try {
            if (!Panic.active() && !Terms.off()) draw(r);
        } finally {
            drawn = r.quadCount() - q0;
        }
    }

    private static void draw(R3 r) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        if (p == null || mc.field_1690.method_31044().method_31034()) return;
        class_243 at = p.method_30950(r.partial);
        float yaw = p.field_6220 + class_3532.method_15393(p.field_6283 - p.field_6220) * r.partial;
        double s = p.method_55693();
        double y = at.field_1351 + p.method_17682();
        double sin = Math.sin(Math.toRadians(yaw)), cos = Math.cos(Math.toRadians(yaw));
        Place f = new Place(r, at.field_1352, y, at.field_1350, sin, cos, s);

        f.cube(FUR, -0.11, 0, -0.2, 0.11, 0.17, 0.12);          // loaf body
        f.cube(CREAM, -0.08, 0, 0.08, 0.08, 0.1, 0.15);        // chest
        f.cube(CREAM, -0.09, 0, 0.12, -0.03, 0.05, 0.2);       // paws
        f.cube(CREAM, 0.03, 0, 0.12, 0.09, 0.05, 0.2);
        f.cube(FUR, -0.1, 0.08, 0.1, 0.1, 0.25, 0.27);         // head
        f.cube(CREAM, -0.05, 0.09, 0.27, 0.05, 0.15, 0.31);    // muzzle
        f.cube(PINK, -0.015, 0.14, 0.31, 0.015, 0.16, 0.315);  // nose
        f.cube(EYE, -0.075, 0.17, 0.27, -0.035, 0.21, 0.275);  // eyes
        f.cube(EYE, 0.035, 0.17, 0.27, 0.075, 0.21, 0.275);
        f.cube(DARK, -0.06, 0.18, 0.275, -0.05, 0.2, 0.278);   // pupils
        f.cube(DARK, 0.05, 0.18, 0.275, 0.06, 0.2, 0.278);
        f.cube(FUR, -0.095, 0.25, 0.15, -0.035, 0.32, 0.2);    // ears
        f.cube(FUR, 0.035, 0.25, 0.15, 0.095, 0.32, 0.2);
        f.cube(PINK, -0.08, 0.25, 0.2, -0.05, 0.3, 0.205);
        f.cube(PINK, 0.05, 0.25, 0.2, 0.08, 0.3, 0.205);
        // the tail hangs down the back of the head and sways
        double t = System.currentTimeMillis() / 1000.0;
        for (int i = 0; i < 5; i++) {
            double sx = Math.sin(t * 2.2 - i * 0.7) * 0.012 * i;
            double z = -0.2 - 0.035 * i, ty = 0.03 - 0.05 * i;
            f.cube(i == 4 ? CREAM : FUR, sx - 0.03, ty, z - 0.05, sx + 0.03, ty + 0.06, z);
        }
    }

    /**
     * A figure's frame: x to its right, y up, z ahead along the yaw, scaled and placed at an
     * origin. Boxes given in it come out as six shaded quads, top lit and bottom dark.
     */
    record Place(R3 r, double ox, double oy, double oz, double sin, double cos, double s) {

        void cube(int c, double x0, double y0, double z0, double x1, double y1, double z1) {
            float[][] v = new float[8][];
            for (int i = 0; i < 8; i++) {
                double x = ((i & 1) == 0 ? x0 : x1) * s, y = ((i & 2) == 0 ? y0 : y1) * s, z = ((i & 4) == 0 ? z0 : z1) * s;
                // yaw 0 faces +z: right is (-cos, -sin), ahead is (-sin, cos)
                v[i] = new float[]{(float) (ox - cos * x - sin * z), (float) (oy + y), (float) (oz - sin * x + cos * z)};
            }
            int side = Colors.scale(c, 0.82f), low = Colors.scale(c, 0.6f);
            face(low, v, 0, 1, 5, 4);
            face(c, v, 2, 3, 7, 6);
            face(side, v, 0, 1, 3, 2);
            face(side, v, 4, 5, 7, 6);
            face(side, v, 0, 2, 6, 4);
            face(side, v, 1, 3, 7, 5);
        }

        private void face(int c, float[][] v, int a, int b, int d, int e) {
            r.quad(c, false, v[a][0], v[a][1], v[a][2], v[b][0], v[b][1], v[b][2],
                    v[d][0], v[d][1], v[d][2], v[e][0], v[e][1], v[e][2]);
        }
    }
}
