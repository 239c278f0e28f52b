// Stand-in for Paper's server API.
package org.bukkit.entity;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Imitates a Paper player whose plugin messages and chat land in inbox instead of reaching a
 * client.
 */
public final class Player {
    public interface EntityScheduler { void execute(JavaPlugin plugin, Runnable task, Runnable retired, long delay); }
    public record World(NamespacedKey getKey) { }
    public record Location(Vector toVector) { }
    public record Color(int asRGB) { }

    /** What reached the client: "CHANNEL HEX" or "chat KEY". */
    public final List<String> inbox = new ArrayList<>();
    public final Set<String> permissions;
    public Color waypointColor;
    public boolean online = true;
    private final UUID id = UUID.randomUUID();
    private final Server server;
    private final String name;
    private final World world;
    private final Location location;
    private final Set<String> channels;

    public Player(Server server, String name, NamespacedKey world, Vector position, Set<String> channels, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.world = new World(world);
        this.location = new Location(position);
        this.channels = channels;
        this.permissions = permissions;
    }

    // Tasks join the server's queue; one whose player has left runs its retired callback instead.
    public EntityScheduler getScheduler() {
        // delay is ignored and nothing is returned: each task runs at the next tick(), while Folia
        // waits delay ticks and reports whether the entity could take the task.
        return (plugin, task, retired, delay) -> server.getGlobalRegionScheduler().execute(plugin, () -> {
            if (online) task.run();
            else if (retired != null) retired.run();
        });
    }

    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(plugin, channel)) throw new IllegalArgumentException(channel);
        if (channels.contains(channel)) inbox.add(channel + " " + HexFormat.of().formatHex(message));
    }

    public void sendMessage(Component message) { inbox.add("chat " + ((TranslatableComponent) message).key()); }
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public Set<String> getListeningPluginChannels() { return channels; }
    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public String getScoreboardEntryName() { return name; }
    public World getWorld() { return world; }
    public Location getLocation() { return location; }
    public Color getWaypointColor() { return waypointColor; }
    public boolean isOnline() { return online; }
}
