// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The create-world screen: a world name to type (backspace deletes), Create and Cancel. */
public class class_525 extends class_437 {
    private final Runnable onClose;
    private String name = "New World";

    private class_525(Runnable onClose) {
        super(class_2561.method_43470("Create New World"));
        this.onClose = onClose;
    }

    /** Opens the creator. */
    public static void method_31130(class_310 client, Runnable onClose) { client.method_1507(new class_525(onClose)); }

    @Override
    protected void method_25426() {
        // Every stand-in world is the same flat world, so Create hands over only the name.
        fabricButtons().add(class_4185.method_46430(class_2561.method_43470("Create New World"),
            b -> field_22787.method_41735().method_41895(name.isBlank() ? "World" : name.strip(), null, null, null, this))
            .method_46434(field_22789 / 2 - 155, field_22790 - 28, 150, 20).method_46431());
        fabricButtons().add(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
            .method_46434(field_22789 / 2 + 5, field_22790 - 28, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_51439(field_22793, class_2561.method_43470("World name: " + name), field_22789 / 2 - 100, 60, -1, false);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25400(class_11905 c) {
        name += c.method_74226();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() != 259) return super.method_25404(key);
        if (!name.isEmpty()) name = name.substring(0, name.length() - 1);
        return true;
    }

    @Override
    public void method_25419() { onClose.run(); }
}
