package dev.ua.theroer.magicutils.platform.neoforge;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.chat.Component;

/**
 * Converts Adventure components to the game's own chat components, as their text.
 */
public final class NeoForgeComponentSerializer {
    private NeoForgeComponentSerializer() {
    }

    public static Component toNative(net.kyori.adventure.text.Component component) {
        if (component == null) {
            return Component.empty();
        }
        return Component.literal(PlainTextComponentSerializer.plainText().serialize(component));
    }
}
