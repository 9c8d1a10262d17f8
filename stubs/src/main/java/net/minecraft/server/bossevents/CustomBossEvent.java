// Stand-in for Minecraft's CustomBossEvent: a boss bar shown to the players added to it.
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public CustomBossEvent(ResourceLocation id, Component name) {
        super(name);
    }

    /** addPlayer */
    public void m_6543_(ServerPlayer player) {
        // Adding a player twice lists them twice; Minecraft keeps a set.
        players.add(player);
        player.bossBars.add(this);
    }

    /** removePlayer */
    public void m_6539_(ServerPlayer player) {
        players.remove(player);
        player.bossBars.remove(this);
    }

    /** removeAllPlayers */
    public void m_7706_() {
        for (ServerPlayer player : players) {
            m_6539_(player);
        }
    }
}
