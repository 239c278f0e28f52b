package com.calmevia.mvce.ping;

import java.nio.ByteBuffer;

/** Wraps a broadcast payload with its revision and whether it cancels the ping. */
public final class PingUpdateEnvelope {
    private PingUpdateEnvelope() {
    }

    public static byte[] encode(long revision, boolean cancelled, byte[] payload) {
        // 9 is the 8-byte revision plus the flag byte: revision 1, not cancelled, starts
        // 000000000000000100.
        return ByteBuffer.allocate(9 + payload.length)
                .putLong(revision).put((byte) (cancelled ? 1 : 0)).put(payload).array();
    }
}
