/*
 * Holds the player-stats JSON body; the snake_case fields match its keys, and absent keys keep
 * defaults such as false, 0 and null.
 */
package dev.ua.leavepulse.verified.http;

import java.util.Map;

public final class VerifiedPlayerStatsResponse {
    public boolean found;
    public long total_playtime_seconds;
    public long server_playtime_seconds;
    public String source;
    public String proof_scope;
    public String proof_state;
    public String link_status;
    public String source_staleness;
    public Map<String, Long> named_servers;
}
