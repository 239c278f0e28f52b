// Stand-in for Paper's server API.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.yaml.snakeyaml.Yaml;

/**
 * Imitates JavaPlugin with config.yml read once into a flat map.
 */
public abstract class JavaPlugin {
    private Server server;
    private Path dataFolder;
    private Config config;

    /** config.yml's values; a missing or non-numeric key gives the default. */
    public record Config(Map<String, Object> values) {
        public long getLong(String path, long def) { return values.get(path) instanceof Number number ? number.longValue() : def; }
        public int getInt(String path, int def) { return values.get(path) instanceof Number number ? number.intValue() : def; }
        public double getDouble(String path, double def) { return values.get(path) instanceof Number number ? number.doubleValue() : def; }
    }

    public void init(Server server, Path dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public void onEnable() { }
    public void onDisable() { }
    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(getClass().getName()); }

    public void saveDefaultConfig() {
        if (Files.exists(dataFolder.resolve("config.yml"))) return;
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, Files.createDirectories(dataFolder).resolve("config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Config getConfig() {
        if (config == null) {
            try {
                // Unlike Bukkit, a missing file throws here and the bundled config.yml gives no
                // defaults; dotted paths are not followed.
                Map<String, Object> values = new Yaml().load(Files.readString(dataFolder.resolve("config.yml")));
                config = new Config(values == null ? Map.of() : values);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
