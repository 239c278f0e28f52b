// Stand-in for Paper's server API.
package org.bukkit.util;

public record Vector(double x, double y, double z) {
    public double distanceSquared(Vector other) { return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z); }
}
