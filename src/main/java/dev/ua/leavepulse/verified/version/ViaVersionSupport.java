/*
 * Finds a ViaVersion installation only through reflection and condenses the client versions it
 * supports into one MinecraftVersionInfo tagged "viaversion". detectSupportedRange gets the API
 * object and tries three list methods in turn, keeping the first that yields strings. If those
 * strings do not parse, it uses the lowest/highest methods of the server version object instead.
 * Either way the collected strings go through MinecraftVersionSupport.aggregate. List entries may
 * be protocol-version objects or bare protocol numbers; numbers are first resolved into
 * protocol-version objects, whose names are then read.
 */
package dev.ua.leavepulse.verified.version;

import dev.ua.theroer.magicutils.reflect.ReflectiveAccess;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class ViaVersionSupport {
    private static final String SOURCE = "viaversion";

    private ViaVersionSupport() {
    }

    /**
     * The result is empty when no API object can be obtained or when neither path yields a
     * parseable version.
     */
    public static Optional<MinecraftVersionInfo> detectSupportedRange() {
        Object api = resolveViaApi();
        if (api == null) {
            return Optional.empty();
        }

        List<String> versions = new ArrayList<>();
        // Only the first list method that yields any strings is used; results from the later
        // method names are never merged in.
        versions.addAll(readSupportedVersions(api, "getSupportedProtocolVersions"));
        if (versions.isEmpty()) {
            versions.addAll(readSupportedVersions(api, "getFullSupportedVersions"));
        }
        if (versions.isEmpty()) {
            versions.addAll(readSupportedVersions(api, "getSupportedVersions"));
        }
        // If strings were collected but none parse, execution falls through to the server-version
        // path rather than returning.
        if (!versions.isEmpty()) {
            MinecraftVersionInfo parsed = MinecraftVersionSupport.aggregate(versions, SOURCE);
            if (!parsed.isEmpty()) {
                return Optional.of(parsed);
            }
        }

        // Reflection is used for the receiver's actual class, so the call works for whichever API
        // implementation is loaded.
        Object serverVersion = ReflectiveAccess.publicMethod(api.getClass(), "getServerVersion")
                .flatMap(method -> ReflectiveAccess.invoke(method, api))
                .orElse(null);
        if (serverVersion != null) {
            List<String> serverVersions = new ArrayList<>();
            extractServerProtocolVersions(serverVersion, serverVersions);
            MinecraftVersionInfo parsed = MinecraftVersionSupport.aggregate(serverVersions, SOURCE);
            if (!parsed.isEmpty()) {
                return Optional.of(parsed);
            }
        }

        return Optional.empty();
    }

    /**
     * Tries the com.viaversion class name before the us.myles one. getAPI is invoked with a null
     * receiver, which Java reflection accepts only for a static method.
     */
    private static Object resolveViaApi() {
        return ReflectiveAccess.loadFirstAvailable(
                        "com.viaversion.viaversion.api.Via",
                        "us.myles.ViaVersion.api.Via"
                )
                .flatMap(type -> ReflectiveAccess.publicMethod(type, "getAPI"))
                .flatMap(method -> ReflectiveAccess.invoke(method, null))
                .orElse(null);
    }

    /**
     * Handles both Iterable and array results, passing each element to extractProtocolVersions; a
     * result of any other type adds nothing.
     */
    private static List<String> readSupportedVersions(Object api, String methodName) {
        if (api == null || methodName == null || methodName.isBlank()) {
            return List.of();
        }
        Object raw = ReflectiveAccess.publicMethod(api.getClass(), methodName)
                .flatMap(method -> ReflectiveAccess.invoke(method, api))
                .orElse(null);
        if (raw == null) {
            return List.of();
        }
        List<String> versions = new ArrayList<>();
        if (raw instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                extractProtocolVersions(entry, versions);
            }
        } else if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int index = 0; index < length; index++) {
                extractProtocolVersions(Array.get(raw, index), versions);
            }
        }
        return versions;
    }

    /**
     * A Number is resolved to a protocol-version object and handled again through recursion. For
     * other objects, the non-null getIncludedVersions entries are preferred; for example, one
     * entry covering "1.20.3" and "1.20.4" contributes both strings and not its name.
     */
    private static void extractProtocolVersions(Object entry, Collection<String> versions) {
        if (entry == null || versions == null) {
            return;
        }
        if (entry instanceof Number number) {
            Object protocolVersion = resolveProtocolVersion(number.intValue());
            if (protocolVersion != null) {
                extractProtocolVersions(protocolVersion, versions);
            }
            return;
        }
        // Stays false when getIncludedVersions is absent or holds only nulls, so such entries fall
        // back to getName.
        boolean collected = false;
        Object included = ReflectiveAccess.publicMethod(entry.getClass(), "getIncludedVersions")
                .flatMap(method -> ReflectiveAccess.invoke(method, entry))
                .orElse(null);
        if (included instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (value == null) {
                    continue;
                }
                versions.add(value.toString());
                collected = true;
            }
        }
        if (collected) {
            return;
        }
        Object name = ReflectiveAccess.publicMethod(entry.getClass(), "getName")
                .flatMap(method -> ReflectiveAccess.invoke(method, entry))
                .orElse(null);
        if (name != null) {
            versions.add(name.toString());
        }
    }

    /**
     * Every listed method that exists is called, so both the lowest and the highest bound can be
     * added. Their results may be numbers or protocol objects, and both are handled by
     * extractProtocolVersions.
     */
    private static void extractServerProtocolVersions(Object serverVersion, Collection<String> versions) {
        List<String> methodNames = List.of(
                "lowestSupportedVersion",
                "lowestSupportedProtocolVersion",
                "highestSupportedVersion",
                "highestSupportedProtocolVersion"
        );
        for (String methodName : methodNames) {
            Method method = ReflectiveAccess.publicMethod(serverVersion.getClass(), methodName).orElse(null);
            if (method == null) {
                continue;
            }
            Object raw = ReflectiveAccess.invoke(method, serverVersion).orElse(null);
            extractProtocolVersions(raw, versions);
        }
    }

    /**
     * Searches the three class names for a static method named getProtocol or getProtocolVersion
     * that takes a single int, and calls it with the protocol number. The result is null if any
     * step yields nothing.
     */
    private static Object resolveProtocolVersion(int protocol) {
        return ReflectiveAccess.loadFirstAvailable(
                        "com.viaversion.viaversion.api.protocol.version.ProtocolVersion",
                        "com.viaversion.viaversion.api.protocol.ProtocolVersion",
                        "us.myles.ViaVersion.api.protocol.ProtocolVersion"
                )
                .flatMap(type -> ReflectiveAccess.firstMethod(type, method ->
                        method.getParameterCount() == 1
                                && method.getParameterTypes()[0] == int.class
                                && Modifier.isStatic(method.getModifiers())
                                && ("getProtocol".equals(method.getName()) || "getProtocolVersion".equals(method.getName()))
                ))
                .flatMap(method -> ReflectiveAccess.invoke(method, null, protocol))
                .orElse(null);
    }
}
