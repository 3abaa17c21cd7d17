package dev.vantage.core.hud;

import java.util.function.BooleanSupplier;

/**
 * One movable HUD panel, addressed by its id. The config, the commands and the hidden flag are
 * all keyed by it.
 *
 * <p>A panel is pinned to an anchor, stacked in a corner, given an old-format absolute position
 * that is converted to a pin once its size is known, or left in its default place.</p>
 */
public final class HudElement {

    /**
     * defaultCorner is a corner name such as "Top Left", as Anchor.corner() gives, not an anchor
     * key.
     */
    private final String id, title, defaultCorner;

    /** The panel's size, as last set. */
    private float w, h;
    private boolean hidden;
    /** Whether it was placed during the last finished frame, and during the current one. */
    private boolean shown, placedNow;

    private HudLayout.Pin pin;
    /** Non-null: the panel is stacking in this corner with the others there. */
    private String stackCorner;
    /** The owner's declaration of where the panel sits by default, or null. */
    private HudLayout.Place defaultPlace;

    /** Whether the panel's module is on, or null for a panel without a module. */
    private java.util.function.BooleanSupplier moduleOn;

    /** Whether this panel is brought in by an intro the first time it is drawn; see {@link #plain()}. */
    private boolean intro = true;

    /** A position in the old format, kept until {@link #convert} turns it into a pin. */
    private float[] absolute;

    HudElement(String id, String title, String defaultCorner) {
        this.id = id;
        this.title = title;
        this.defaultCorner = defaultCorner;
    }

    public String id() { return id; }
    public String title() { return title; }
    public String defaultCorner() { return defaultCorner; }
    public float w() { return w; }
    public float h() { return h; }
    public boolean hidden() { return hidden; }
    public boolean shown() { return shown; }
    /** Whether it has a pin or an unconverted old position. */
    public boolean pinned() { return pin != null || absolute != null; }
    public HudLayout.Pin pin() { return pin; }
    /** The unconverted position of a legacy panel, or null. Its own copy, so it cannot be mutated out of here. */
    public float[] absolute() { return absolute == null ? null : absolute.clone(); }

    void setHidden(boolean hidden) { this.hidden = hidden; }

    public HudLayout.Place defaultPlace() { return defaultPlace; }

    /** Declare where the panel sits by default. */
    public HudElement defaultAt(HudLayout.Place place) {
        this.defaultPlace = place;
        return this;
    }

    public boolean intro() { return intro; }

    /** Turn the intro off for this panel. */
    public HudElement plain() {
        this.intro = false;
        return this;
    }

    public HudElement ownedBy(BooleanSupplier moduleOn) {
        this.moduleOn = moduleOn;
        return this;
    }

    public Boolean moduleState() { return moduleOn == null ? null : moduleOn.getAsBoolean(); }

    /** The corner it stacks in, or null. */
    public String stackCorner() { return stackCorner; }
    /**
     * A panel in its declared default place does not count as moved, and so is not saved.
     */
    public boolean moved() { return pinned() || stackCorner != null; }

    /**
     * Each of these setters clears the other two, so at most one of pin, absolute and stackCorner
     * is set at a time.
     */
    public void stackIn(String corner) { stackCorner = corner; pin = null; absolute = null; }

    public void setSize(float w, float h) { this.w = w; this.h = h; }

    public void pinTo(HudLayout.Pin pin) { this.pin = pin; absolute = null; stackCorner = null; }

    /** An absolute position, converted to a pin by {@link #convert} once the size is known. */
    public void pinAbsolute(float x, float y) { absolute = new float[]{x, y}; pin = null; stackCorner = null; }

    public void unpin() { pin = null; absolute = null; stackCorner = null; }

    /**
     * Turn an absolute position into a pin at the anchor that fits where the panel lands.
     */
    public void convert(float screenW, float screenH) {
        // w and h are the size last set; before setSize() they are 0.
        if (absolute == null) return;
        pin = HudLayout.pinFor(absolute[0], absolute[1], w, h, screenW, screenH);
        absolute = null;
    }

    public float[] position(float screenW, float screenH) {
        // Only for a panel with a pin; pin is dereferenced without a check.
        return HudLayout.position(pin.anchor(), pin.dx(), pin.dy(), w, h, screenW, screenH);
    }

    /** Called when the panel is drawn in the current frame. */
    public void placed() { placedNow = true; }

    void endFrame() { shown = placedNow; placedNow = false; }

    /**
     * Only placement and the hidden flag go back; size, default place, intro and owner stay.
     */
    void reset() { unpin(); hidden = false; }
}
