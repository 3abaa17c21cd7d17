// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.nio.file.Path;
import java.util.function.Consumer;

/** The resource pack screen. */
public class class_5375 extends class_437 {
    /**
     * Only the title is kept here; the game uses the other arguments too.
     */
    public class_5375(class_3283 packs, Consumer<class_3283> apply, Path dir, class_2561 title) { super(title); }
}
