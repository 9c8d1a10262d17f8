// Stand-in for Minecraft's Component (chat text), under its 1.20.1 runtime names.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
