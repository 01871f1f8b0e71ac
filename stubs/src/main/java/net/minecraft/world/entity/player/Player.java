// Stand-in for Minecraft's Player (the game is not served here).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

import java.util.UUID;

public abstract class Player extends LivingEntity {
    protected Player(UUID uuid, String name) {
        super(uuid, name);
    }
}
