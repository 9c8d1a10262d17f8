// Stand-in for Minecraft's CustomBossEvents: the server's boss bars by id.
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomBossEvents {
    private final Map<ResourceLocation, CustomBossEvent> events = new ConcurrentHashMap<>();

    /** create */
    public CustomBossEvent m_136299_(ResourceLocation id, Component name) {
        CustomBossEvent event = new CustomBossEvent(id, name);
        events.put(id, event);
        return event;
    }
}
