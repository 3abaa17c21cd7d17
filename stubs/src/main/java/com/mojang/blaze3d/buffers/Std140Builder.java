// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4f;

/** Writes values into a buffer with std140 alignment. */
public final class Std140Builder {
    private final ByteBuffer buf;

    private Std140Builder(ByteBuffer buf) { this.buf = buf; }

    public static Std140Builder intoBuffer(ByteBuffer buf) { return new Std140Builder(buf); }

    private Std140Builder align(int n) {
        buf.position((buf.position() + n - 1) / n * n);
        return this;
    }

    public Std140Builder putFloat(float v) { align(4).buf.putFloat(v); return this; }

    public Std140Builder putInt(int v) { align(4).buf.putInt(v); return this; }

    public Std140Builder putVec2(float x, float y) { align(8).buf.putFloat(x).putFloat(y); return this; }

    public Std140Builder putVec4(float x, float y, float z, float w) { align(16).buf.putFloat(x).putFloat(y).putFloat(z).putFloat(w); return this; }

    public Std140Builder putMat4f(Matrix4f m) {
        align(16);
        m.get(buf.position(), buf);
        buf.position(buf.position() + 64);
        return this;
    }
}
