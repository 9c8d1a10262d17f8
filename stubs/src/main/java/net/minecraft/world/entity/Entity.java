// Stand-in for Minecraft's Entity: its id, name and server.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class Entity {
    private final String name;
    private final UUID uuid;
    private final MinecraftServer server;

    protected Entity(String name, MinecraftServer server) {
        this.name = name;
        // As an offline-mode server derives a player's id from the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.server = server;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** getScoreboardName */
    public String m_6302_() {
        return name;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }
}
