// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** A yes/no question: two buttons, each handing its answer to the callback. */
public class class_410 extends class_437 {
    private final BooleanConsumer callback;
    private final class_2561 yes, no;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) { this(callback, title, message, class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no")); }

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.callback = callback;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void method_25426() {
        fabricButtons().add(class_4185.method_46430(yes, b -> callback.accept(true)).method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        fabricButtons().add(class_4185.method_46430(no, b -> callback.accept(false)).method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }
}
