package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.mixin.OverlayTextureAccessor;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;

/**
 * Tints whatever you hit. Vanilla flashes a mob red when it takes damage; this
 * swaps that red for your colour by rewriting the shared overlay texture.
 */
public class HitColor extends Module {

    /** The vanilla overlay, so turning us off gives the game its flash back. */
    private static final int VANILLA = 0xB2FF0000;

    /**
     * The colour's own alpha is ignored; apply() keeps only its RGB and takes the alpha from
     * Strength.
     */
    public final ColorSetting color     = add(new ColorSetting("Colour", "Tint of a mob that was just hit", 0xFF7B6BFF));
    public final NumberSetting strength = add(new NumberSetting("Strength", "How strong the tint is", 0.7, 0.1, 1.0, 0.05));
    public final BoolSetting armour     = add(new BoolSetting("Armour too", "Armour, trims and the cape flash with the body instead of keeping their own colour (vanilla leaves them untinted)", true));

    /** What the overlay was last written as. */
    private int applied;

    public static int wearerOverlay = -1;
    private static HitColor self;
    private boolean calmApplied;

    public HitColor() {
        super("Hit Colour", "Mobs flash your colour instead of red when hit", Category.COSMETIC);
        self = this;
        // While the module is off, setting changes are not written; onEnable applies whatever the
        // settings are then.
        color.onChange(() -> { if (on()) apply(); });
        strength.onChange(() -> { if (on()) apply(); });
    }

    /** Whether armour, trims and the cape should flash with the body. */
    public static boolean armourFlash() {
        // False until a HitColor has been constructed, and whenever the module or the Armour
        // setting is off.
        return self != null && self.on() && self.armour.on();
    }

    /** The overlay for worn layers: wearerOverlay when set, otherwise the given fallback. */
    public static int overlayFor(int none) {
        // -1 marks "no wearer overlay set", so that exact value can never be handed back as an
        // overlay.
        return wearerOverlay == -1 ? none : wearerOverlay;
    }

    /** The colour currently in the overlay texture, or 0 when it has no image. */
    public static int current() {
        class_310 mc = class_310.method_1551();
        class_1043 t =
            ((OverlayTextureAccessor) mc.field_1773.method_22975()).vantage$texture();
        class_1011 img = t.method_4525();
        return img == null ? 0 : img.method_61940(0, 0);
    }

    @Override protected void onEnable() { apply(); }

    @Override protected void onDisable() { write(VANILLA); }

    @Override
    public void onTick() {
        // re-apply when the calm state changes, since it scales the alpha
        if (calmApplied != Cos.calm()) apply();
    }

    private void apply() {
        calmApplied = Cos.calm();
        // With Strength 0.7 and a calm factor of 1, this is round(0.7 * 255) = round(178.5) = 179.
        int a = Math.round(strength.f() * 255f * Cos.calmAlpha());
        int argb = (a << 24) | (color.argb() & 0xFFFFFF);
        write(argb);
        // Not written yet (no renderer or image): leave the calm state unrecorded so onTick retries.
        if (applied != argb) calmApplied = !calmApplied;
    }

    /** Overwrite the hurt part of the overlay image and upload it to the GPU. */
    private void write(int argb) {
        // Before the renderer exists nothing is written and applied keeps its old value.
        if (mc.field_1773 == null) return;

        class_1043 t =
            ((OverlayTextureAccessor) mc.field_1773.method_22975()).vantage$texture();
        class_1011 img = t.method_4525();
        if (img == null) return;

        // Only rows 0-7 across 16 columns are rewritten; the rest of the image is left as it is.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 16; x++)
                img.method_61941(x, y, argb);

        // Pixel edits need this upload before they take effect.
        t.method_4524();
        applied = argb;
    }
}
