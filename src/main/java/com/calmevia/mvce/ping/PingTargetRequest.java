package com.calmevia.mvce.ping;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// A ping's position and the item id (empty for none) the client shows with it.
public record PingTargetRequest(double x, double y, double z, String itemId) {
    private static final int PROTOCOL_VERSION = 2;

    // Version int, x, y, z doubles, then the id as writeUTF writes it; nothing may follow it.
    public static PingTargetRequest decode(byte[] message) {
        var input = new DataInputStream(new ByteArrayInputStream(message));
        try {
            // The int is big-endian, so a valid message starts 00000002.
            if (input.readInt() != PROTOCOL_VERSION) throw new IllegalArgumentException("Unknown protocol version");
            var request = new PingTargetRequest(input.readDouble(), input.readDouble(), input.readDouble(), input.readUTF());
            // available() counts the unread bytes of the array, so trailing data is refused, not
            // ignored.
            if (input.available() > 0) throw new IllegalArgumentException("Bytes left after the item id");
            return request;
        } catch (IOException e) {
            // A short message, an id length past the end and malformed modified UTF-8 all end
            // here.
            throw new IllegalArgumentException("Truncated ping request", e);
        }
    }
}
