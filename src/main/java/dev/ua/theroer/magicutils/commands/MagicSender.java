package dev.ua.theroer.magicutils.commands;

import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePermissionBridge;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePlayerAudience;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgeComponentSerializer;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who runs a command: a player or the console.
 */
public final class MagicSender {
    private final CommandSourceStack source;

    public MagicSender(CommandSourceStack source) {
        this.source = source;
    }

    /**
     * The player's audience, or one that writes to the source for the console.
     */
    public Audience audience() {
        // Any non-player source gets an audience that writes back to the source itself.
        ServerPlayer player = source.getPlayer();
        if (player != null) {
            return new NeoForgePlayerAudience(player);
        }
        return new Audience() {
            @Override
            public void send(Component message) {
                source.sendSystemMessage(NeoForgeComponentSerializer.toNative(message));
            }

            @Override
            public UUID id() {
                return null;
            }

            @Override
            public String name() {
                return source.getTextName();
            }

            @Override
            public boolean hasPermission(String node, int fallbackOpLevel) {
                // The console-side audience ignores the node and checks only the op level.
                return source.hasPermission(fallbackOpLevel);
            }
        };
    }

    /**
     * The player's UUID; null for the console.
     */
    public UUID id() {
        ServerPlayer player = source.getPlayer();
        return player != null ? player.getUUID() : null;
    }

    public String name() {
        return source.getTextName();
    }

    /**
     * The player's IP address; null for the console.
     */
    public String address() {
        ServerPlayer player = source.getPlayer();
        return player != null ? player.getIpAddress() : null;
    }

    /**
     * For a player, a command source, a sender or an audience: the permission system's answer for
     * the node, or whether the op level is reached. Anything else has no permission.
     */
    public static boolean hasPermission(Object sender, String permission, int fallbackOpLevel) {
        if (sender instanceof ServerPlayer player) {
            return NeoForgePermissionBridge.hasPermission(player, permission, fallbackOpLevel);
        }
        if (sender instanceof CommandSourceStack source) {
            return NeoForgePermissionBridge.hasPermission(source, permission, fallbackOpLevel);
        }
        // A MagicSender is checked through its source rather than its audience, so the node still
        // reaches the permission bridge for the console.
        if (sender instanceof MagicSender magicSender) {
            return NeoForgePermissionBridge.hasPermission(magicSender.source, permission, fallbackOpLevel);
        }
        if (sender instanceof Audience audience) {
            return audience.hasPermission(permission, fallbackOpLevel);
        }
        // Null and every other type are refused.
        return false;
    }
}
