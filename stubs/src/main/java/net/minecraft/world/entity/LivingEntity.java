// Stand-in for Minecraft's LivingEntity (the game is not served here).
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uuid, String name) {
        super(uuid, name);
    }
}
