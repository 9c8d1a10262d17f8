// Stand-in for Minecraft's ClickEvent.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        OPEN_URL,
        RUN_COMMAND
    }

    private final String value;

    public ClickEvent(Action action, String value) {
        // The action is dropped here.
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
