// Stand-in for Minecraft's integrated server: its players, custom boss bars, tick count and task queue.
package net.minecraft.server;

import net.minecraft.server.bossevents.CustomBossEvents;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop {
    private final PlayerList playerList = new PlayerList();
    private final CustomBossEvents customBossEvents = new CustomBossEvents();
    private int tickCount;

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCustomBossEvents */
    public CustomBossEvents m_129901_() {
        return customBossEvents;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** Counts one tick; called by the host's game loop. */
    public void tick() {
        tickCount++;
    }
}
