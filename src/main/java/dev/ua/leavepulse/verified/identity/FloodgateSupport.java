/*
 * Reports whether a UUID belongs to a Bedrock player by calling Floodgate through reflection. The
 * first call to either public method looks up the Floodgate API class, its singleton and its
 * isFloodgatePlayer(UUID) method under a class lock. That lookup runs once, and its outcome, found
 * or not, is kept for all later calls. If the class, instance or method is absent, both methods
 * answer false.
 */
package dev.ua.leavepulse.verified.identity;

import dev.ua.theroer.magicutils.reflect.ReflectiveAccess;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Safe Floodgate access layer.
 *
 * Floodgate is only reached through reflection, so it stays an optional
 * dependency and a missing Floodgate simply reports no Bedrock players.
 */
public final class FloodgateSupport {
    /**
     * Set only after the two fields below are written; since all three are volatile, a reader that
     * sees true also sees them.
     */
    private static volatile boolean initialized = false;
    private static volatile Object apiInstance;
    private static volatile Method isFloodgatePlayerMethod;

    private FloodgateSupport() {}

    public static boolean isBedrockPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        ensureInitialized();
        Object api = apiInstance;
        Method method = isFloodgatePlayerMethod;
        if (api == null || method == null) {
            return false;
        }
        // If the invoke or the cast yields an empty result, the answer falls back to false.
        return ReflectiveAccess.invoke(method, api, playerUuid)
            .flatMap(value -> ReflectiveAccess.cast(value, Boolean.class))
            .orElse(false);
    }

    public static boolean isAvailable() {
        ensureInitialized();
        return apiInstance != null && isFloodgatePlayerMethod != null;
    }

    private static void ensureInitialized() {
        if (initialized) {
            return;
        }
        synchronized (FloodgateSupport.class) {
            if (initialized) {
                return;
            }
            Class<?> apiClass = ReflectiveAccess.loadClass("org.geysermc.floodgate.api.FloodgateApi").orElse(null);
            if (apiClass != null) {
                apiInstance = ReflectiveAccess.publicMethod(apiClass, "getInstance")
                    .flatMap(method -> ReflectiveAccess.invoke(method, null))
                    .orElse(null);
                isFloodgatePlayerMethod = ReflectiveAccess.publicMethod(apiClass, "isFloodgatePlayer", UUID.class)
                    .orElse(null);
            } else {
                apiInstance = null;
                isFloodgatePlayerMethod = null;
            }
            // Marked done even when Floodgate was not found, so the lookup is not repeated.
            initialized = true;
        }
    }
}
