/*
 * Rebuilds an Adventure component tree as a game MutableComponent, one node at a time. Each node
 * becomes a literal whose style carries only the colour, the click event and a show-text hover,
 * and its converted children are then appended in order. Decorations such as bold, and hover
 * values that are not components, are not carried over.
 */
package dev.ua.theroer.magicutils.platform.neoforge;

import java.util.List;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Converts Adventure components to the game's own chat components: each part's text with its
 * colour, click action and hover text, and its children after it.
 */
public final class NeoForgeComponentSerializer {
    private NeoForgeComponentSerializer() {
    }

    public static Component toNative(net.kyori.adventure.text.Component component) {
        if (component == null) {
            return Component.empty();
        }
        return convert(component);
    }

    private static MutableComponent convert(net.kyori.adventure.text.Component component) {
        // Components that are not text are reduced to the plain text of the node alone; the
        // children are stripped first because they are converted separately below, and keeping
        // them would print their text twice.
        String text = component instanceof TextComponent part ? part.content()
                : PlainTextComponentSerializer.plainText().serialize(component.children(List.of()));
        net.kyori.adventure.text.format.TextColor color = component.color();
        net.kyori.adventure.text.event.ClickEvent click = component.clickEvent();
        net.kyori.adventure.text.event.HoverEvent<?> hover = component.hoverEvent();
        // A null colour, click or hover leaves that part of the style unset; a click action is
        // matched by its enum constant name, and a hover text is converted recursively.
        Style style = Style.EMPTY
                .withColor(color != null ? TextColor.fromRgb(color.value()) : null)
                .withClickEvent(click != null ? new ClickEvent(ClickEvent.Action.valueOf(click.action().name()), click.value()) : null)
                .withHoverEvent(hover != null && hover.value() instanceof net.kyori.adventure.text.Component shown
                        ? new HoverEvent(HoverEvent.Action.SHOW_TEXT, convert(shown)) : null);
        MutableComponent result = Component.literal(text).withStyle(style);
        // Appending each child after the node's own literal keeps Adventure's order, so the
        // children inherit the parent's style as in the source tree.
        component.children().forEach(child -> result.append(convert(child)));
        return result;
    }
}
