/*
 * Accepts ping requests from players on plugin message channels and broadcasts them to players in
 * the same world. Each incoming message is size-checked, copied and handed to the sender's entity
 * scheduler. There handlePing checks permission, client channel support, protocol and distance,
 * then asks the shared PingLifecycle what the request changes. The broadcast is built on the
 * global region scheduler and sent from each recipient's own scheduler. Both hops drop the work
 * when the revision is no longer current, and each recipient gets the richest format its client
 * listens for.
 */
package com.calmevia.mvce.pings;

import com.calmevia.mvce.ping.PingLifecycle;
import com.calmevia.mvce.ping.PingTargetRequest;
import com.calmevia.mvce.ping.PingTargetUpdateEnvelope;
import com.calmevia.mvce.ping.PingUpdateEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public final class PingAddon extends JavaPlugin implements PluginMessageListener, Listener {
    public static final String CHANNEL = "mvce:ping";
    public static final String ACTION_CHANNEL = "mvce:ping_action";
    public static final String UPDATE_CHANNEL = "mvce:ping_update";
    public static final String COOLDOWN_CHANNEL = "mvce:ping_cooldown";
    public static final String TARGET_ACTION_CHANNEL = "mvce:ping_target_action";
    public static final String TARGET_UPDATE_CHANNEL = "mvce:ping_target_update";
    private static final int PROTOCOL_VERSION = 2;
    /**
     * The fixed request is a 4-byte protocol int followed by three 8-byte doubles, which makes 28
     * bytes.
     */
    private static final int REQUEST_SIZE = 28;
    private static final int MAX_DURATION_MILLIS = 30000;
    private static final double MAX_PING_DISTANCE = 500.0;
    /**
     * The tolerance is added before squaring, so a max-distance of 500 gives a limit of 502² =
     * 252004.
     */
    private static final double DISTANCE_TOLERANCE = 2.0;
    private final PingLifecycle<Ping> lifecycle = new PingLifecycle<>();
    /**
     * These fields are set once in onEnable and only read afterwards, from scheduler tasks.
     */
    private long cooldownMillis;
    private int pingDurationMillis;
    private double maxDistanceSquared;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        cooldownMillis = Math.max(0, getConfig().getLong("cooldown-millis", 1_000L));
        // Out-of-range config values are pulled into 250–30000 ms, so a setting of 100 becomes
        // 250.
        pingDurationMillis = Math.clamp(getConfig().getInt("ping-duration-millis", 5_000), 250, MAX_DURATION_MILLIS);
        var distance = Math.clamp(getConfig().getDouble("max-distance", MAX_PING_DISTANCE), 1.0, MAX_PING_DISTANCE);
        maxDistanceSquared = Math.pow(distance + DISTANCE_TOLERANCE, 2);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, ACTION_CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, UPDATE_CHANNEL);
        getServer().getMessenger().registerOutgoingPluginChannel(this, COOLDOWN_CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, TARGET_ACTION_CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, TARGET_UPDATE_CHANNEL);
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("MVCE pings enabled on channel " + CHANNEL + ".");
    }

    @Override
    public void onDisable() {
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        lifecycle.clear();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        lifecycle.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player sender, byte @NotNull [] message) {
        var targeted = TARGET_ACTION_CHANNEL.equals(channel);
        if (targeted) {
            if (message.length < REQUEST_SIZE + 2 || message.length > REQUEST_SIZE + 258) return;
        } else if (!CHANNEL.equals(channel) && !ACTION_CHANNEL.equals(channel)) return;
        else if (message.length != REQUEST_SIZE) return;
        // The copy gives the deferred task its own array, independent of the caller's buffer.
        var request = message.clone();
        // The plain channel is the only non-toggling one; the action and targeted channels both
        // toggle.
        var toggle = targeted || ACTION_CHANNEL.equals(channel);
        sender.getScheduler().execute(
                this,
                () -> handlePing(sender, request, toggle, targeted),
                null,
                0);
    }

    private void handlePing(Player sender, byte[] message, boolean toggle, boolean targeted) {
        // These are checked again here because the sender may have quit or lost permission before
        // the task ran.
        if (!sender.isOnline() || !sender.hasPermission("mvce.ping")) return;
        // A client that toggles pings must listen on the matching update channel, or its request
        // is dropped.
        if (targeted && !sender.getListeningPluginChannels().contains(TARGET_UPDATE_CHANNEL)) return;
        if (toggle && !targeted && !sender.getListeningPluginChannels().contains(UPDATE_CHANNEL)) return;
        final PingTargetRequest request;
        try {
            if (targeted) request = PingTargetRequest.decode(message);
            else {
                var input = ByteBuffer.wrap(message);
                // Any other version is dropped silently; because the length is exactly 28, the
                // reads below cannot run out of bytes.
                if (input.getInt() != PROTOCOL_VERSION) return;
                request = new PingTargetRequest(input.getDouble(), input.getDouble(), input.getDouble(), "");
            }
        } catch (IllegalArgumentException e) { return; }
        var senderId = sender.getUniqueId();
        var dimension = sender.getWorld().getKey();
        // The supplier is called by the lifecycle to build the ping; returning null means the
        // target is out of range.
        var change = lifecycle.request(
                senderId, dimension.toString(), System.currentTimeMillis(),
                cooldownMillis, pingDurationMillis, toggle,
                () -> {
                    // Writing the test as a negated `<=` also rejects NaN coordinates, since any
                    // comparison with NaN is false.
                    if (!(sender.getLocation().toVector().distanceSquared(new Vector(request.x(), request.y(), request.z())) <= maxDistanceSquared)) {
                        if (toggle) sender.sendMessage(Component.translatable("message.mvce.ping_rejected_range"));
                        return null;
                    }
                    // A waypoint color is masked to 24-bit RGB; null leaves the choice to the team
                    // or UUID fallback.
                    var prioritizedColor = sender.getWaypointColor();
                    return new Ping(senderId, sender.getName(), sender.getScoreboardEntryName(),
                            dimension, request.x(), request.y(), request.z(),
                            prioritizedColor == null ? null : prioritizedColor.asRGB() & 0x00FF_FFFF,
                            knownItemIcon(request.itemId()));
                });
        // The cooldown notice goes out whatever the outcome, including ignored requests, if the
        // client listens for it.
        var cooldown = lifecycle.cooldown(senderId, System.currentTimeMillis());
        if (cooldown != null && sender.getListeningPluginChannels().contains(COOLDOWN_CHANNEL)) {
            sender.sendPluginMessage(this, COOLDOWN_CHANNEL, cooldown.encode());
        }
        if (change.kind() == PingLifecycle.Kind.IGNORED) return;
        var ping = change.ping();
        var cancelled = change.kind() == PingLifecycle.Kind.CANCELLED;
        getServer().getGlobalRegionScheduler().execute(this, () -> {
            // The main scoreboard is read on the global region scheduler.
            if (!lifecycle.isCurrent(senderId, change.revision())) return;
            var locatorColor = resolveLocatorBarColor(senderId, ping.scoreboardEntry, ping.explicitColor);
            var payload = encodeBroadcast(
                    senderId, ping.name, ping.world.toString(), ping.x, ping.y, ping.z, locatorColor);
            // Both envelopes are encoded once and shared by every recipient task.
            var envelope = PingUpdateEnvelope.encode(change.revision(), cancelled, payload);
            var targetEnvelope = PingTargetUpdateEnvelope.encode(change.revision(), cancelled, ping.itemId, payload);
            for (var onlinePlayer : getServer().getOnlinePlayers()) {
                // Each recipient is checked and sent to on its own entity scheduler.
                onlinePlayer.getScheduler().execute(this, () -> {
                    // Time passes before each recipient task runs, so currency, presence and world
                    // are all checked again here.
                    if (!lifecycle.isCurrent(senderId, change.revision())
                            || !onlinePlayer.isOnline()
                            || !onlinePlayer.getWorld().getKey().equals(ping.world)) return;
                    if (onlinePlayer.getListeningPluginChannels().contains(TARGET_UPDATE_CHANNEL)) {
                        onlinePlayer.sendPluginMessage(this, TARGET_UPDATE_CHANNEL, targetEnvelope);
                    } else if (onlinePlayer.getListeningPluginChannels().contains(UPDATE_CHANNEL)) {
                        onlinePlayer.sendPluginMessage(this, UPDATE_CHANNEL, envelope);
                    } else if (!cancelled && onlinePlayer.getListeningPluginChannels().contains(CHANNEL))
                        onlinePlayer.sendPluginMessage(this, CHANNEL, payload);
                }, null, 0);
            }
        });
    }

    /**
     * explicitColor is null when the sender has no waypoint color, and itemId is already filtered
     * by knownItemIcon.
     */
    private record Ping(
            UUID sender,
            String name,
            String scoreboardEntry,
            NamespacedKey world,
            double x,
            double y,
            double z,
            Integer explicitColor,
            String itemId) {
    }

    // Only a known item material may enter the envelope; anything else becomes an empty id.
    private static String knownItemIcon(String itemId) {
        // An empty id skips the material lookup entirely.
        if (itemId.isEmpty()) return "";
        var item = Material.matchMaterial(itemId);
        return item != null && item.isItem() && !item.isAir() ? item.getKey().toString() : "";
    }

    /**
     * The layout is: int version, UUID as two longs, name and world as VarInt-prefixed UTF-8,
     * x/y/z doubles, 24-bit color, then duration in ms. That is 52 bytes plus the two strings; the
     * 96-byte capacity is only a starting size.
     */
    private byte[] encodeBroadcast(
            UUID sender,
            String name,
            String world,
            double x,
            double y,
            double z,
            int locatorColor) {
        try {
            var bytes = new ByteArrayOutputStream(96);
            var output = new DataOutputStream(bytes);
            output.writeInt(PROTOCOL_VERSION);
            output.writeLong(sender.getMostSignificantBits());
            output.writeLong(sender.getLeastSignificantBits());
            writeMinecraftString(output, name);
            writeMinecraftString(output, world);
            output.writeDouble(x);
            output.writeDouble(y);
            output.writeDouble(z);
            output.writeInt(locatorColor & 0x00FF_FFFF);
            output.writeInt(pingDurationMillis);
            output.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // An in-memory stream should not throw, so any IOException is rethrown unchecked.
            throw new IllegalStateException("Could not encode ping payload", e);
        }
    }

    // VarInt byte length followed by the UTF-8 bytes.
    private static void writeMinecraftString(DataOutputStream output, String value) throws IOException {
        var utf8 = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(output, utf8.length);
        output.write(utf8);
    }

    /**
     * Colors are tried in order: the sender's explicit waypoint color, then its main-scoreboard
     * team color, then a color derived from the UUID.
     */
    private int resolveLocatorBarColor(UUID senderId, String senderScoreboardEntry, Integer prioritizedColor) {
        if (prioritizedColor != null) return prioritizedColor;
        var team = getServer().getScoreboardManager().getMainScoreboard().getEntryTeam(senderScoreboardEntry);
        var teamColor = team == null ? null : minecraftTeamColor(team);
        if (teamColor != null) return teamColor;
        // The UUID hash gives a stable color per player. Forcing brightness to 0.9 keeps its hue
        // and saturation but avoids near-black, so dark 0x102030 comes out around 0x4D8EE6.
        var identityColor = senderId.hashCode() & 0x00FF_FFFF;
        // Fallback color derived from the UUID, with brightness fixed at 0.9.
        var hsb = java.awt.Color.RGBtoHSB(
                identityColor >>> 16 & 0xFF, identityColor >>> 8 & 0xFF, identityColor & 0xFF, null);
        return java.awt.Color.HSBtoRGB(hsb[0], hsb[1], 0.9f) & 0x00FF_FFFF;
    }

    private static Integer minecraftTeamColor(Team team) {
        // A team without a color returns null, which sends the caller on to the UUID fallback.
        if (!team.hasColor()) return null;
        var color = team.color();
        // Black team color is replaced with dark gray.
        return NamedTextColor.BLACK.equals(color) ? 0x303030 : color.value() & 0x00FF_FFFF;
    }

    /**
     * Each byte carries 7 bits, lowest first, with the high bit set while more bytes follow. For
     * example, 300 is written as 0xAC 0x02, and the unsigned shift makes negative values take five
     * bytes.
     */
    private static void writeVarInt(DataOutputStream output, int value) throws IOException {
        var remaining = value;
        while ((remaining & ~0x7F) != 0) {
            output.writeByte(remaining & 0x7F | 0x80);
            remaining >>>= 7;
        }
        output.writeByte(remaining);
    }
}
