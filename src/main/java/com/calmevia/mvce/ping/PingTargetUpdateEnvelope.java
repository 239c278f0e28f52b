package com.calmevia.mvce.ping;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An update envelope whose payload is led by the item id, written as writeUTF writes it. */
public final class PingTargetUpdateEnvelope {
    private PingTargetUpdateEnvelope() {
    }

    /**
     * Result: revision (8 bytes), cancel flag (1), id length (2), id bytes, then the payload.
     */
    public static byte[] encode(long revision, boolean cancelled, String itemId, byte[] payload) {
        var bytes = new ByteArrayOutputStream();
        try (var output = new DataOutputStream(bytes)) {
            // An id over 65535 encoded bytes fails here and becomes IllegalStateException.
            output.writeUTF(itemId);
            output.write(payload);
        } catch (IOException e) {
            throw new IllegalStateException("Could not encode ping envelope", e);
        }
        return PingUpdateEnvelope.encode(revision, cancelled, bytes.toByteArray());
    }
}
