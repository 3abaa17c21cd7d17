// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.BitSet;
import java.util.List;

/** Light data of a chunk packet. */
public record class_6606(BitSet method_38601, BitSet method_38608, BitSet method_38604, BitSet method_38609, List<byte[]> method_38606, List<byte[]> method_38610) {
    public static class_6606 empty() { return new class_6606(new BitSet(), new BitSet(), new BitSet(), new BitSet(), List.of(), List.of()); }
}
