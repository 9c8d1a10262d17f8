// Stand-in for Forge's ModLoadingContext: the configs a mod registers, read by the host once the mod is built.
package net.minecraftforge.fml;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final Map<ModConfig.Type, ForgeConfigSpec> configs = new LinkedHashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.put(type, spec);
    }

    /** As Forge does after mod construction: each config read from, or first written to, configDir/modid-type.toml. */
    public void loadConfigs(String modId, Path configDir) throws IOException {
        for (Map.Entry<ModConfig.Type, ForgeConfigSpec> entry : configs.entrySet()) {
            String name = modId + "-" + entry.getKey().name().toLowerCase(Locale.ROOT) + ".toml";
            entry.getValue().load(configDir.resolve(name));
        }
    }
}
