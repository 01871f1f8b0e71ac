/*
 * Jackson holder for one form field definition; order is boxed, so a missing value stays null, and
 * unknown keys are ignored.
 */
package dev.ua.leavepulse.verified.whitelist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class WhitelistFormField {
    public String key;
    public String label;
    public String field_type;
    public boolean required;
    public Integer order;
}
