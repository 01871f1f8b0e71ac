package dev.ua.leavepulse.verified;

/**
 * Build constants for the agent.
 */
public final class VerifiedBuildInfo {

    /**
     * Build version of the agent.
     */
    public static final String VERSION = "0.12.1";

    /**
     * Human-readable module name.
     */
    public static final String DISPLAY_NAME = "LeavePulseAgent";

    /**
     * Holds constants only; the private constructor prevents instantiation.
     */
    private VerifiedBuildInfo() {
    }
}
