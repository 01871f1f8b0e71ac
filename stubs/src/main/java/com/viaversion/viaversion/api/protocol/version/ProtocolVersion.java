// Stand-in for ViaVersion's ProtocolVersion (ViaVersion is not served here): a few Java protocol ids and their releases.
package com.viaversion.viaversion.api.protocol.version;

import java.util.List;
import java.util.Map;

public final class ProtocolVersion {
    private static final Map<Integer, ProtocolVersion> KNOWN = Map.of(
            754, new ProtocolVersion(754, "1.16.4-1.16.5", List.of("1.16.4", "1.16.5")),
            759, new ProtocolVersion(759, "1.19", List.of("1.19")),
            763, new ProtocolVersion(763, "1.20-1.20.1", List.of("1.20", "1.20.1")),
            765, new ProtocolVersion(765, "1.20.3-1.20.4", List.of("1.20.3", "1.20.4")),
            766, new ProtocolVersion(766, "1.20.5-1.20.6", List.of("1.20.5", "1.20.6")),
            767, new ProtocolVersion(767, "1.21-1.21.1", List.of("1.21", "1.21.1")));

    private final int version;
    private final String name;
    private final List<String> includedVersions;

    private ProtocolVersion(int version, String name, List<String> includedVersions) {
        this.version = version;
        this.name = name;
        this.includedVersions = includedVersions;
    }

    /** The release of a protocol id; null for one this stand-in does not know. */
    public static ProtocolVersion getProtocol(int version) {
        return KNOWN.get(version);
    }

    /** Stand-in only: the protocol ids known here, which the stand-in API reports as supported. */
    public static List<Integer> knownIds() {
        return KNOWN.keySet().stream().sorted().toList();
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public List<String> getIncludedVersions() {
        return includedVersions;
    }
}
