// Stand-in for ViaVersion's Via entry point (ViaVersion is not served here).
package com.viaversion.viaversion.api;

public final class Via {
    private static ViaAPI api;

    private Via() {
    }

    /** Null until ViaVersion has loaded. */
    public static ViaAPI getAPI() {
        return api;
    }

    /** Stand-in only: what ViaVersion does once it has loaded. */
    public static void init(ViaAPI loaded) {
        api = loaded;
    }
}
