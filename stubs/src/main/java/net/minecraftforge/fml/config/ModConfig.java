// Stand-in for Forge's ModConfig.Type.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON
    }
}
