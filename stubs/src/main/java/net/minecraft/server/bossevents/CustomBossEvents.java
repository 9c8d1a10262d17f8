// Stand-in for Minecraft's CustomBossEvents: creates the server's boss bars.
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CustomBossEvents {
    /** create */
    public CustomBossEvent m_136299_(ResourceLocation id, Component name) {
        return new CustomBossEvent(id, name);
    }
}
