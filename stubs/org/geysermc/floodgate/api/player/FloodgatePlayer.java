// Floodgate API stand-in: a Bedrock player has the UUID new UUID(0, xuid).
package org.geysermc.floodgate.api.player;

import java.util.UUID;

public record FloodgatePlayer(UUID uuid) {
    public String getXuid() {
        return Long.toString(uuid.getLeastSignificantBits());
    }
}
