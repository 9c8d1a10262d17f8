// Stand-in for Minecraft's BossEvent: a boss bar's title, progress, colour and overlay.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    /**
     * Only three of Minecraft's seven colours exist here.
     */
    public enum BossBarColor {
        PINK,
        RED,
        GREEN
    }

    /**
     * Minecraft also has the notched overlays.
     */
    public enum BossBarOverlay {
        PROGRESS
    }

    public volatile Component name;
    public volatile float progress;
    public volatile BossBarColor color = BossBarColor.PINK;
    public volatile BossBarOverlay overlay = BossBarOverlay.PROGRESS;

    protected BossEvent(Component name) {
        this.name = name;
    }

    /** setProgress */
    public void m_142711_(float progress) {
        this.progress = progress;
    }

    /** setColor */
    public void m_6451_(BossBarColor color) {
        this.color = color;
    }

    /** setOverlay */
    public void m_5648_(BossBarOverlay overlay) {
        this.overlay = overlay;
    }

    /** setName */
    public void m_6456_(Component name) {
        this.name = name;
    }
}
