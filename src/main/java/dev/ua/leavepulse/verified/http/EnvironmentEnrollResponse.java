/*
 * Parsed enrollment reply; Jackson fills these public fields from matching JSON keys.
 */
package dev.ua.leavepulse.verified.http;

import java.util.List;

public final class EnvironmentEnrollResponse {
    public long project_id;
    public long environment_id;
    public String authority_status;
    public String environment_attestation;
    public List<String> approved_capabilities;
    public String active_key_id;
}
