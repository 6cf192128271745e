/*
 * Holds its own copy of a buffer's remaining bytes and moves the buffer's position to its limit;
 * toByteArray gives that same array, or null before fill.
 */
package com.dx.mobile.risk.core;

import java.nio.ByteBuffer;

public final class BufferCodec {

    private byte[] bytes;

    public void fill(ByteBuffer buffer) {
        bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
    }

    public byte[] toByteArray() {
        return bytes;
    }
}
