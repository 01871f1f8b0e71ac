package dev.ua.leavepulse.verified.relay;

import java.util.List;
import java.util.Map;

/**
 * Snapshot of a backend/proxy server status collected by the relay channel.
 */
public record BackendSnapshot(
        long serverId,
        int online,
        Integer maxPlayers,
        String version,
        String motd,
        List<String> playerNames,
        boolean isOnline,
        Map<String, Object> extra
) {
}
