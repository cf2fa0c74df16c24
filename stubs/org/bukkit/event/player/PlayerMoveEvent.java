// Paper API stand-in.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Has no getFrom, getTo or setTo, unlike Paper's event.
 */
public class PlayerMoveEvent extends PlayerEvent {
    private final Location from;
    private final Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public boolean hasChangedBlock() {
        return Math.floor(from.x()) != Math.floor(to.x()) || Math.floor(from.y()) != Math.floor(to.y())
                || Math.floor(from.z()) != Math.floor(to.z());
    }

    public boolean hasChangedOrientation() {
        return from.yaw() != to.yaw() || from.pitch() != to.pitch();
    }
}
