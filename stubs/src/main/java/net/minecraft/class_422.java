// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** Adds or edits a server entry: a name field, an address field (Tab moves between them), Done and Cancel. */
public class class_422 extends class_437 {
    private final BooleanConsumer callback;
    private final class_642 server;
    private final StringBuilder[] fields = new StringBuilder[2];
    private int focus;

    public class_422(class_437 parent, class_2561 title, BooleanConsumer callback, class_642 server) {
        super(title);
        this.callback = callback;
        this.server = server;
        fields[0] = new StringBuilder(server.field_3752);
        fields[1] = new StringBuilder(server.field_3761);
    }

    @Override
    protected void method_25426() {
        fabricButtons().add(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> {
            // Both fields are saved even when empty or invalid; the game keeps Done disabled until
            // the name is non-empty and the address parses.
            server.field_3752 = fields[0].toString();
            server.field_3761 = fields[1].toString();
            callback.accept(true);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 96 + 18, 200, 20).method_46431());
        fabricButtons().add(class_4185.method_46430(class_5244.field_24335, b -> callback.accept(false))
            .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 120 + 18, 200, 20).method_46431());
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == 258) focus = 1 - focus; // Tab
        else if (key.comp_4795() == 259 && !fields[focus].isEmpty()) fields[focus].setLength(fields[focus].length() - 1);
        else return super.method_25404(key);
        return true;
    }

    @Override
    public boolean method_25400(class_11905 c) {
        if (c.method_74227()) fields[focus].append(c.method_74226());
        return true;
    }
}
