// Stand-in for NeoForge's NeoForge class (the loader is not served here): the game bus, a real bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** As in NeoForge, posts are dropped until the host calls start() after loading mods. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().startShutdown().build();

    private NeoForge() {
    }
}
