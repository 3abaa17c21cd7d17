// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/** A screen: its size, its buttons, and the input handlers subclasses override. */
public class class_437 {
    public class_310 field_22787;
    public int field_22789, field_22790;
    public class_327 field_22793;
    private final class_2561 title;
    private final List<class_339> buttons = new ArrayList<>();

    protected class_437(class_2561 title) { this.title = title; }

    protected class_437() { this(class_2561.method_43473()); }

    public class_2561 title() { return title; }

    public List<class_339> fabricButtons() { return buttons; }

    /** Host side: sizes the screen and runs its init, then Fabric's after-init listeners. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        buttons.clear();
        method_25426();
        for (var l : ScreenEvents.AFTER_INIT.listeners()) l.afterInit(client, this, width, height);
    }

    protected void method_25426() {}

    public void method_25393() {}

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Only each button's label is drawn, as plain text at its corner; the game renders whole
        // widgets.
        for (class_339 b : buttons) g.method_51439(field_22793, b.message(), b.x, b.y, -1, false);
    }

    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {}

    public void method_47413(class_332 g, int mouseX, int mouseY, float delta) { method_25394(g, mouseX, mouseY, delta); }

    public void method_57728(class_332 g, float delta) {}

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 b : List.copyOf(buttons))
            if (b.contains(click.comp_4798(), click.comp_4799())) {
                b.press();
                return true;
            }
        return false;
    }

    public boolean method_25406(class_11909 click) { return false; }

    public boolean method_25403(class_11909 click, double dx, double dy) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    public boolean method_25404(class_11908 key) {
        // Escape is the only key handled here; the game's screens also move focus with Tab and the
        // arrow keys.
        if (key.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_25400(class_11905 c) { return false; }

    public boolean method_25421() { return true; }

    public boolean method_71842() { return false; }

    public boolean method_25422() { return true; }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {}
}
