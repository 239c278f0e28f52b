// Stand-in for Paper's server API.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    @Override
    public String toString() { return namespace + ":" + key; }
}
