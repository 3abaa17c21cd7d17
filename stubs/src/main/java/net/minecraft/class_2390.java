// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A coloured dust particle. */
public record class_2390(int color, float scale) implements class_2394 {
    @Override
    public class_2396<?> method_10295() { return TYPE; }

    /**
     * A type private to this class here; the game returns the shared dust type.
     */
    private static final class_2400 TYPE = new class_2400();
}
