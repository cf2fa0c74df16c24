// Paper API stand-in.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Carries no message or viewers, unlike Paper's chat event.
 */
public class AsyncChatEvent extends PlayerEvent {
    public AsyncChatEvent(Player player) {
        super(player);
    }
}
