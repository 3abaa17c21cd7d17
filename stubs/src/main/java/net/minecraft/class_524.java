// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** The edit-world screen; closing it hands "not changed" to its callback, which picks the next screen. */
public class class_524 extends class_437 {
    private final BooleanConsumer done;

    private class_524(BooleanConsumer done) { this.done = done; }

    /**
     * The client and session are ignored here and nothing is read from the save, unlike the game.
     */
    public static class_524 method_54599(class_310 client, class_32.class_5143 session, BooleanConsumer done) throws java.io.IOException { return new class_524(done); }

    @Override
    public void method_25419() { done.accept(false); }
}
