// Stand-in for Paper's server API: a few materials, of which only water is no item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, WATER, DIAMOND, STONE;

    // Takes minecraft:diamond, diamond or DIAMOND; null when unknown.
    public static Material matchMaterial(String name) {
        var key = name.toUpperCase(Locale.ROOT);
        try {
            return valueOf(key.startsWith("MINECRAFT:") ? key.substring(10) : key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isItem() { return this != WATER; }
    public boolean isAir() { return this == AIR; }
    public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }
}
