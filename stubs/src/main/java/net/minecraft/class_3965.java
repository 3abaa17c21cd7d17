// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A ray hit on a block face, or a miss. */
public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 block;
    private final boolean missed;

    private class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 block) {
        super(pos);
        this.missed = missed;
        this.side = side;
        this.block = block;
    }

    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 block) { return new class_3965(true, pos, side, block); }

    static class_3965 hit(class_243 pos, class_2350 side, class_2338 block) { return new class_3965(false, pos, side, block); }

    public class_2338 method_17777() { return block; }

    public class_2350 method_17780() { return side; }

    @Override
    public class_240 method_17783() { return missed ? class_240.field_1333 : class_240.field_1332; }
}
