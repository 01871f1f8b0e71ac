// Stand-in for Floodgate's API (Floodgate is not served here): which online players came from Bedrock.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FloodgateApi {
    private static FloodgateApi instance;

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

    /** Null until Floodgate has loaded. */
    public static FloodgateApi getInstance() {
        return instance;
    }

    /** Stand-in only: what Floodgate does once it has loaded. */
    public static void load() {
        instance = new FloodgateApi();
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return bedrockPlayers.contains(uuid);
    }

    /** Stand-in only: a Bedrock player connects through Geyser. */
    public void addPlayer(UUID uuid) {
        bedrockPlayers.add(uuid);
    }
}
