// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The edit-world screen. */
public class class_524 extends class_437 {
    public static class_524 method_54599(class_310 client, class_32.class_5143 session, it.unimi.dsi.fastutil.booleans.BooleanConsumer done) throws java.io.IOException { return new class_524(); }
}
