// Stand-in for Minecraft's ServerPlayer: the chat lines it received and the boss bars it sees are kept for the host.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.world.entity.player.Player;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServerPlayer extends Player {
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    public final Set<CustomBossEvent> bossBars = new CopyOnWriteArraySet<>();
    /** The permission level: 0 for a player, 2 or more for an operator. */
    public final int permissionLevel;

    public ServerPlayer(String name, MinecraftServer server, int permissionLevel) {
        super(name, server);
        this.permissionLevel = permissionLevel;
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        receive(message);
    }

    @Override
    protected void receive(Component message) {
        chat.add(message);
    }
}
