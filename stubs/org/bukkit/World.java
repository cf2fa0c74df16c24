// Paper API stand-in.
package org.bukkit;

public record World(String name) {
    public Location getSpawnLocation() {
        // Always 0, 64, 0, unlike a real world's spawn, which can be changed.
        return new Location(this, 0, 64, 0, 0, 0);
    }
}
