// Stand-in for Minecraft's Entity (the game is not served here).
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;
    private final String name;

    protected Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
    }

    public boolean hasPermissions(int level) {
        return false;
    }
}
