package dev.vantage.core.hud;

import java.util.Arrays;

/**
 * How a moved panel lands on the screen: the pure core of the HUD layout, separate from the
 * screen that drives it.
 *
 * <p>A dropped panel is not pinned to a raw pixel: it snaps to the nearest of the nine anchored
 * corners, keeping only its offset from that corner. Positions are clamped in, never off-screen.
 */
public final class HudLayout {

    /** Places something at {@code x,y} with size {@code w,h}, writing the result into {@code out}. */
    @FunctionalInterface
    public interface Place {
        void at(float x, float y, float w, float h, float[] out);
    }

    /** A pin: which corner a position hangs off plus its offset from that corner, per axis. */
    public record Pin(Anchor anchor, float dx, float dy) {
    }

    private HudLayout() {
    }

    /** The free-axis coordinate of a leading(0)/centred(1)/trailing(2) slot. */
    private static float axis(int slot, float offset, float screen, float size) {
        // Example on a 100-wide screen with a 20-wide panel and offset 5: leading gives 5, centred
        // gives (100 - 20) / 2 + 5 = 45, and trailing gives 100 - 20 - 5 = 75. A trailing offset
        // is measured from the far edge.
        return switch (slot) {
            case 0 -> offset;
            case 1 -> (screen - size) / 2f + offset;
            default -> screen - size - offset;
        };
    }

    /** The offset a top-left {@code pos} reads against the {@code slot} corner. */
    private static float offsetOf(int slot, float pos, float screen, float size) {
        // This is the inverse of axis for the same slot, so axis(slot, offsetOf(slot, pos, ...),
        // ...) gives pos back.
        return switch (slot) {
            case 0 -> pos;
            case 1 -> pos - (screen - size) / 2f;
            default -> screen - size - pos;
        };
    }

    /**
     * The corner a top-left {@code pos} is nearest to on one axis, compared by where the
     * panel's middle sits. Ties prefer leading, then centred.
     */
    private static int nearest(float pos, float screen, float size) {
        // The panel's centre is compared with 0, the screen middle and the screen edge. Example:
        // screen 100, size 20, pos 70 gives c = 80 and distances 80, 30 and 20, so it picks
        // trailing.
        float c = pos + size / 2f;
        float d0 = Math.abs(c);
        float d1 = Math.abs(c - screen / 2f);
        float d2 = Math.abs(c - screen);
        return d0 <= d1 && d0 <= d2 ? 0 : d1 <= d2 ? 1 : 2;
    }

    /** Keep a panel's position inside the window on one axis — never off-screen. */
    public static float clamp(float pos, float screen, float size) {
        // max is applied last, so a panel larger than the screen (screen - size < 0) lands at 0
        // rather than at a negative position.
        return Math.max(0, Math.min(screen - size, pos));
    }

    /** Where a {@code w}×{@code h} panel pinned to {@code anchor} with {@code dx,dy} margin sits on a {@code screenW}×{@code screenH} window — clamped in-bounds. */
    public static float[] position(Anchor anchor, float dx, float dy, float w, float h, float screenW, float screenH) {
        // Clamping only affects the returned coordinates. The anchor and offsets are not changed,
        // so a panel pushed in by a smaller window goes back when the window grows.
        float x = clamp(axis(anchor.col, dx, screenW, w), screenW, w);
        float y = clamp(axis(anchor.row, dy, screenH, h), screenH, h);
        return new float[]{x, y};
    }

    /** The pin a panel dropped at top-left ({@code x},{@code y}) hangs from: the nearest corner of the nine (ties prefer leading, then centred), with its offset from that corner per axis. */
    public static Pin pinFor(float x, float y, float w, float h, float screenW, float screenH) {
        int col = nearest(x, screenW, w);
        int row = nearest(y, screenH, h);
        return new Pin(Anchor.of(col, row), offsetOf(col, x, screenW, w), offsetOf(row, y, screenH, h));
    }

    /** The left edge of a {@code w}-wide stacked panel, inset 3 from the left or right screen edge. */
    public static float stackX(boolean rightCorner, float w, float screenW) {
        return rightCorner ? screenW - w - 3f : 3f;
    }

    /** The runtime corner stacking: which vertical slot the next panel takes in each corner. */
    public static final class Stacks {
        /**
         * Indexed by corner (0 TL, 1 TR, 2 BL, 3 BR). Each entry is how far that corner is filled
         * from its own edge, including the gap after the last panel.
         */
        private final float[] used = new float[4];
        private float screenH;
        private float gap;

        /**
         * Restart: fill every corner with {@code pad}, start the bottom-left corner at
         * {@code bottomLeftStart}, and remember the screen height and gap for {@link #take}.
         */
        public void reset(float screenH, float pad, float gap, float bottomLeftStart) {
            this.screenH = screenH;
            this.gap = gap;
            Arrays.fill(used, pad);
            // Bottom-left ignores pad and starts at its own value.
            used[2] = bottomLeftStart;
        }

        /** The y a {@code h}-tall panel takes in {@code corner} (0 TL,1 TR,2 BL,3 BR: top corners stack down, bottom ones up from the fill), advancing that corner's fill. */
        public float take(int corner, float h) {
            // Bottom corners count up from the bottom. Example: screenH 200, fill 10, h 20 gives y
            // = 170, then the fill becomes 10 + 20 + gap.
            float y = corner < 2 ? used[corner] : screenH - used[corner] - h;
            used[corner] = used[corner] + h + gap;
            return y;
        }
    }
}
