/*
 * Holder for whitelist settings as snake_case fields; when absent, restrict_chat starts true, each
 * list starts empty rather than null, and enabled is false.
 */
package dev.ua.leavepulse.verified.whitelist;

import java.util.ArrayList;
import java.util.List;

public final class WhitelistInternalConfig {
    public boolean enabled;
    public String binding_server_id;
    public String scope_type;
    public String enforcement_mode;
    public boolean restrict_chat = true;
    public String form_id;
    public String form_name;
    public List<WhitelistFormField> form_fields = new ArrayList<>();
    public List<WhitelistEntry> entries = new ArrayList<>();
    public List<WhitelistPendingVerificationIdentity> pending_verification_identities = new ArrayList<>();
}
