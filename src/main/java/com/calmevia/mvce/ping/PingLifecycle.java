package com.calmevia.mvce.ping;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

// Each sender's ping, cooldown and latest revision; read from several Folia threads, so synchronized.
public final class PingLifecycle<T> {
    public enum Kind { CREATED, CANCELLED, IGNORED }

    public record Change<T>(Kind kind, T ping, long revision) {
    }

    public record Cooldown(long remainingMillis) {
        public byte[] encode() {
            // Big-endian, as ByteBuffer writes by default: 1500 ms left gives 00000000000005dc.
            return ByteBuffer.allocate(8).putLong(remainingMillis).array();
        }
    }

    // A cancelled ping keeps its state with expiresMillis 0, so it is current but no longer live.
    private record State<T>(T ping, String dimension, long expiresMillis, long revision, long cooldownUntil) {
    }

    private final Map<UUID, State<T>> states = new HashMap<>();
    /**
     * Shared by all senders and never reset, not even by clear(), so one revision names one
     * change.
     */
    private long revision;

    public synchronized Change<T> request(
            UUID sender, String dimension, long nowMillis, long cooldownMillis, int durationMillis,
            boolean toggle, Supplier<T> factory) {
        var state = states.get(sender);
        // Checked first: during the cooldown even a toggle cancels nothing and uses no revision.
        if (state != null && nowMillis < state.cooldownUntil()) return new Change<>(Kind.IGNORED, null, 0);
        // Only a live ping in the same dimension is cancelled; any other toggle makes a new ping.
        var cancel = toggle && state != null && nowMillis < state.expiresMillis() && state.dimension().equals(dimension);
        // A null ping was refused (out of range): nothing changes and no cooldown starts.
        var ping = cancel ? state.ping() : factory.get();
        if (ping == null) return new Change<>(Kind.IGNORED, null, 0);
        // A cancel also restarts the cooldown and takes a new revision, so anything tied to the
        // old revision goes stale.
        states.put(sender, new State<>(ping, dimension, cancel ? 0 : nowMillis + durationMillis, ++revision, nowMillis + cooldownMillis));
        return new Change<>(cancel ? Kind.CANCELLED : Kind.CREATED, ping, revision);
    }

    public synchronized Cooldown cooldown(UUID sender, long nowMillis) {
        var state = states.get(sender);
        return state == null || nowMillis >= state.cooldownUntil() ? null : new Cooldown(state.cooldownUntil() - nowMillis);
    }

    public synchronized boolean isCurrent(UUID sender, long revision) {
        var state = states.get(sender);
        return state != null && state.revision() == revision;
    }

    public synchronized void remove(UUID sender) {
        states.remove(sender);
    }

    public synchronized void clear() {
        states.clear();
    }
}
