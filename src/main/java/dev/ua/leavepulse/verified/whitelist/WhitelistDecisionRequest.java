/*
 * Single-field holder for a reason string; the no-argument constructor leaves it null.
 */
package dev.ua.leavepulse.verified.whitelist;

public final class WhitelistDecisionRequest {
    public String reason;

    public WhitelistDecisionRequest() {
    }

    public WhitelistDecisionRequest(String reason) {
        this.reason = reason;
    }
}
