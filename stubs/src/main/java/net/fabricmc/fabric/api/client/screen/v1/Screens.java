// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    public static List<class_339> getButtons(class_437 screen) { return screen.fabricButtons(); }
}
