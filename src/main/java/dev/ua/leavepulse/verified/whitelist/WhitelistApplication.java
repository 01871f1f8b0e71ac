/*
 * Jackson holder for one whitelist application, with snake_case public fields matching the JSON
 * keys; unknown keys are ignored instead of failing.
 */
package dev.ua.leavepulse.verified.whitelist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class WhitelistApplication {
    public String id;
    public String status;
    public String created_at;
    public String reviewed_at;
    public String review_reason;
    public boolean auto_approved;
    public String minecraft_account_type;
    public String minecraft_nick;
    public String minecraft_uuid;
    public String discord_name;
    public String application_url;
    /**
     * Holds an arbitrary JSON object as untyped values.
     */
    public Map<String, Object> payload;
}
