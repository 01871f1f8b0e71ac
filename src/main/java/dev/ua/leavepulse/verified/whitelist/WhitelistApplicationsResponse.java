/*
 * Wrapper for an applications list, which stays empty when the key is absent.
 */
package dev.ua.leavepulse.verified.whitelist;

import java.util.ArrayList;
import java.util.List;

public final class WhitelistApplicationsResponse {
    public List<WhitelistApplication> applications = new ArrayList<>();
}
