// Stand-in for ViaVersion's API object (ViaVersion is not served here): the protocol range it lets clients join with.
package com.viaversion.viaversion.api;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.List;

public final class ViaAPI {
    private final int lowestProtocol;

    /** Stand-in only: clients from this protocol id up to the server's own may join. */
    public ViaAPI(int lowestProtocol) {
        this.lowestProtocol = lowestProtocol;
    }

    /** Protocol ids, oldest first. */
    public List<Integer> getSupportedProtocolVersions() {
        return ProtocolVersion.knownIds().stream().filter(id -> id >= lowestProtocol).toList();
    }
}
