// Stand-in for Minecraft's CommandSourceStack: who runs a command, with their permission; replies go to that player.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player) {
        this.entity = player;
        this.permissionLevel = player.permissionLevel;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here", null, 0);
    }

    /** getPlayer */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** sendFailure: shown in red */
    public void m_81352_(Component message) {
        if (entity instanceof ServerPlayer player) {
            // Red here is a §c text prefix; Minecraft sets red on the style.
            player.m_213846_(Component.m_237113_("§c" + message.getString()).m_6270_(message.getStyle()));
        }
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored; in Minecraft it also informs other operators.
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message.get());
        }
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }
}
