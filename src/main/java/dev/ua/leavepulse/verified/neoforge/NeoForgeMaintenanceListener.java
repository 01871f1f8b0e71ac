/*
 * Kicks a player right after login when the maintenance controller says they should be blocked,
 * using the controller's current kick message. Events reach it only after register() subscribes
 * the instance to the NeoForge event bus.
 */
package dev.ua.leavepulse.verified.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * NeoForge listener that blocks joins during maintenance mode.
 */
public final class NeoForgeMaintenanceListener {
    private final NeoForgeMaintenanceController maintenanceController;

    /**
     * Creates listener.
     *
     * @param maintenanceController maintenance controller
     */
    public NeoForgeMaintenanceListener(NeoForgeMaintenanceController maintenanceController) {
        this.maintenanceController = maintenanceController;
    }

    /**
     * Registers the listener.
     */
    public void register() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // A null controller disables the check, since the constructor accepts one without
        // validation.
        if (maintenanceController == null) {
            return;
        }
        // Only server-side players have a connection to close; other entities are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!maintenanceController.shouldBlock(player)) {
            return;
        }
        if (player.connection != null) {
            player.connection.disconnect(maintenanceController.currentKickMessage());
        }
    }
}
