// Floodgate API stand-in: a Bedrock player has the UUID new UUID(0, xuid).
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class FloodgateApi {
    public static FloodgateApi getInstance() {
        return new FloodgateApi();
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid.getMostSignificantBits() == 0;
    }

    public FloodgatePlayer getPlayer(UUID uuid) {
        // Never null here; Floodgate gives null for a non-Bedrock UUID.
        return new FloodgatePlayer(uuid);
    }
}
