// Stand-in for Paper's server API.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.format.NamedTextColor;

// color is null for a team without one.
public record Team(NamedTextColor color) {
    public boolean hasColor() { return color != null; }
}
