// Stand-in for Minecraft's Player: what the player is shown above the hotbar is kept in actionBar.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    /** The text shown above the hotbar now; empty when cleared. */
    public volatile Component actionBar = Component.m_237119_();

    protected Player(String name, MinecraftServer server) {
        super(name, server);
    }

    /** displayClientMessage; with actionBar false the text goes to chat. */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            this.actionBar = message;
        } else {
            receive(message);
        }
    }

    protected abstract void receive(Component message);
}
