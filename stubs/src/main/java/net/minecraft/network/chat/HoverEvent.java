// Stand-in for Minecraft's HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>();
    }

    /**
     * Neither argument is kept.
     */
    public <T> HoverEvent(Action<T> action, T value) {
    }
}
