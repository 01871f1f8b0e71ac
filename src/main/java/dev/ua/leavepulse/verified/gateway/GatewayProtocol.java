/*
 * Defines the gateway socket protocol's operation codes as string constants, so the code that
 * sends and the code that receives share one spelling of each op.
 */
package dev.ua.leavepulse.verified.gateway;

public final class GatewayProtocol {
    public static final String OP_HELLO = "HELLO";
    public static final String OP_AUTH = "AUTH";
    public static final String OP_READY = "READY";
    public static final String OP_ERROR = "ERROR";
    public static final String OP_HEARTBEAT = "HEARTBEAT";
    public static final String OP_HEARTBEAT_ACK = "HEARTBEAT_ACK";
    public static final String OP_METRICS = "METRICS";
    public static final String OP_CMD = "CMD";
    public static final String OP_CMD_RESULT = "CMD_RESULT";
    public static final String OP_REQUEST = "REQUEST";
    public static final String OP_RESPONSE = "RESPONSE";
    public static final String OP_REAUTH = "REAUTH";
    public static final String OP_REAUTH_OK = "REAUTH_OK";
    public static final String OP_RESUME = "RESUME";
    public static final String OP_INVALID_SESSION = "INVALID_SESSION";

    /**
     * The private constructor makes this a holder of constants only, never instantiated.
     */
    private GatewayProtocol() {
    }
}
