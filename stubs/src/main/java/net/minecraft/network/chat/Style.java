// Stand-in for Minecraft's Style: the click event of a chat text; a hover event is accepted and not kept.
package net.minecraft.network.chat;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(clickEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent hoverEvent) {
        return this;
    }
}
