// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** A yes/no question. */
public class class_410 extends class_437 {
    private final BooleanConsumer callback;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) { this(callback, title, message, class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no")); }

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.callback = callback;
    }
}
