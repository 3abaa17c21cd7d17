// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();
    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    public interface AfterInit { void afterInit(class_310 client, class_437 screen, int width, int height); }

    public interface AfterRender { void afterRender(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta); }

    /**
     * Listeners persist across re-inits here; Fabric clears them whenever the screen initializes.
     */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>());
    }
}
