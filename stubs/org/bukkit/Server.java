// Stand-in for Paper's server API: one plug-in, one thread, tasks queued until tick().
// main is the example server (see README).
package org.bukkit;

import java.nio.file.Path;
import java.util.*;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * Imitates the Paper server on one thread with a single plug-in; scheduled tasks wait in one FIFO
 * queue until tick() runs them, instead of running on the server's scheduler threads.
 */
public final class Server {
    public interface PluginManager { void registerEvents(Listener listener, JavaPlugin plugin); }
    public interface GlobalRegionScheduler { void execute(JavaPlugin plugin, Runnable task); }
    public interface ScoreboardManager { Scoreboard getMainScoreboard(); }
    public interface Scoreboard { Team getEntryTeam(String entry); }

    // The main scoreboard: entry -> team.
    public final Map<String, Team> teams = new HashMap<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private JavaPlugin plugin;

    public final class Messenger {
        public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) { incoming.put(channel, listener); }
        public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) { outgoing.add(channel); }

        // The only plug-in leaves: every channel goes.
        public void unregisterIncomingPluginChannel(JavaPlugin plugin) { incoming.clear(); }
        public void unregisterOutgoingPluginChannel(JavaPlugin plugin) { outgoing.clear(); }
        public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) { return outgoing.contains(channel); }
    }

    // Enables the plug-in plugin.yml names.
    @SuppressWarnings("unchecked")
    public void load(Path pluginsFolder) throws Exception {
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        var permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((name, permission) -> {
            // Only a permission whose default is boolean true goes to joining players; Bukkit also
            // grants op and not op defaults by operator status, which this stub never does.
            if (Boolean.TRUE.equals(permission.get("default"))) defaultPermissions.add(name);
        });
        var name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, pluginsFolder.resolve(name));
        plugin.onEnable();
    }

    /**
     * This only calls onDisable: queued tasks still run and listeners stay registered, whereas
     * Bukkit cancels a disabled plug-in's tasks and unregisters its listeners and channels.
     */
    public void disable() { plugin.onDisable(); }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public Player join(String name, String world, double x, double y, double z, String... channels) {
        var player = new Player(this, name, new NamespacedKey("minecraft", world), new Vector(x, y, z),
                Set.of(channels), new HashSet<>(defaultPermissions));
        players.put(name, player);
        return player;
    }

    public void send(Player player, String channel, byte[] message) {
        var listener = incoming.get(channel);
        if (listener != null) listener.onPluginMessageReceived(channel, player, message);
    }

    public void quit(Player player) throws ReflectiveOperationException {
        players.remove(player.getName());
        player.online = false;
        var event = new PlayerQuitEvent(player);
        for (var listener : listeners) {
            for (var method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
            }
        }
    }

    public Collection<Player> getOnlinePlayers() { return players.values(); }
    public Messenger getMessenger() { return new Messenger(); }
    public PluginManager getPluginManager() { return (listener, plugin) -> listeners.add(listener); }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return (plugin, task) -> tasks.add(task); }
    public ScoreboardManager getScoreboardManager() { return () -> teams::get; }

    public static void main(String[] args) throws Exception {
        var server = new Server();
        server.load(Path.of("plugins"));
        var input = new Scanner(System.in);
        while (input.hasNextLine()) {
            var line = input.nextLine();
            var words = line.trim().split("\\s+");
            var player = server.players.get(words.length > 1 ? words[1] : "");
            try {
                switch (words[0]) {
                    case "join" -> server.join(words[1], words[2], Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                            Double.parseDouble(words[5]), Arrays.copyOfRange(words, 6, words.length));
                    case "send" -> server.send(player, words[2], HexFormat.of().parseHex(words[3]));
                    case "team" -> server.teams.put(words[1], new Team(NamedTextColor.NAMES.value(words[2])));
                    case "waypoint" -> player.waypointColor = new Player.Color(Integer.parseInt(words[2], 16));
                    case "quit" -> server.quit(player);
                    case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
                    default -> throw new IllegalArgumentException("unknown event");
                }
            } catch (RuntimeException e) {
                System.out.println("skipped \"" + line + "\": " + e);
            }
            server.tick();
            for (var online : server.getOnlinePlayers()) {
                online.inbox.forEach(message -> System.out.println(online.getName() + " <- " + message));
                online.inbox.clear();
            }
        }
        server.disable();
    }
}
