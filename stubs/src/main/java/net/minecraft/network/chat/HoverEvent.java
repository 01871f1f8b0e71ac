// Stand-in for Minecraft's HoverEvent (the game is not served here): showing text only.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? wanted.type.cast(value) : null;
    }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>(Component.class);

        private final Class<T> type;

        private Action(Class<T> type) {
            this.type = type;
        }
    }
}
