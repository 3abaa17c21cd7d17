// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** Direct connect: an address field, Join and Cancel. */
public class class_420 extends class_437 {
    private final BooleanConsumer callback;
    private final class_642 server;
    private String address = "";

    public class_420(class_437 parent, BooleanConsumer callback, class_642 server) {
        super(class_2561.method_43471("selectServer.direct"));
        this.callback = callback;
        this.server = server;
    }

    @Override
    protected void method_25426() {
        fabricButtons().add(class_4185.method_46430(class_2561.method_43471("selectServer.select"), b -> {
            // Any address, even an empty one, is saved and accepted here; the game keeps Join
            // disabled until the address parses.
            server.field_3761 = address;
            callback.accept(true);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 96, 200, 20).method_46431());
        fabricButtons().add(class_4185.method_46430(class_5244.field_24335, b -> callback.accept(false))
            .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 120, 200, 20).method_46431());
    }

    @Override
    public boolean method_25400(class_11905 c) {
        if (c.method_74227()) address += c.method_74226();
        return true;
    }
}
