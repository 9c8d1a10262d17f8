// Stand-in for Minecraft's MutableComponent: literal text with a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.f_131099_;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    /** setStyle */
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    /** withStyle */
    public MutableComponent m_130938_(UnaryOperator<Style> operator) {
        return m_6270_(operator.apply(style));
    }

    @Override
    public String toString() {
        // Minecraft's toString gives a debug form, not the bare text.
        return text;
    }
}
