// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/** Biome lookup; keeps the hashed world seed the server sends at login. */
public class class_4543 implements dev.vantage.mixin.BiomeManagerAccessor {
    public long field_20641;

    public class_4543(long hashedSeed) { field_20641 = hashedSeed; }

    /** What the mod's accessor mixin adds to this class in the woven game. */
    @Override
    public long vantage$biomeZoomSeed() { return field_20641; }

    /** SHA-256 of the seed's 8 little-endian bytes; the first 8 bytes of the digest, little-endian. */
    public static long method_27984(long seed) {
        try {
            byte[] in = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array();
            byte[] d = MessageDigest.getInstance("SHA-256").digest(in);
            return ByteBuffer.wrap(d, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
