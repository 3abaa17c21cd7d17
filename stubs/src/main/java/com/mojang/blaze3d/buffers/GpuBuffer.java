// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_UNIFORM = 128;
    private final int size;

    public GpuBuffer(int size) { this.size = size; }

    public int size() { return size; }

    @Override
    public void close() {}

    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) { this.data = data; }

        public ByteBuffer data() { return data; }

        @Override
        public void close() {}
    }
}
