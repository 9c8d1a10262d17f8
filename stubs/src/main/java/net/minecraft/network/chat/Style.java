// Stand-in for Minecraft's Style: the click and hover events of a chat text.
package net.minecraft.network.chat;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null);

    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(clickEvent, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent hoverEvent) {
        return new Style(clickEvent, hoverEvent);
    }
}
