// Stand-in for the Minecraft client: only its instance and its task queue, run by the stand-in game loop.
package net.minecraft.client;

import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    public Minecraft() {
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }
}
