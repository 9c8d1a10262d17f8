/*
 * Defines one Forge config spec in a static initializer, with every API, cache and thread setting
 * declared inside a single pushed section before the spec is built. Each field is a live
 * ConfigValue handle, and other code reads the current value through it once the spec is
 * registered and loaded. Range-checked integers carry their default, minimum and maximum in the
 * defineInRange call.
 */
package celia.adwadg.ncm.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 模组配置管理类
 * 使用Forge经典配置系统
 */
public class ModConfig {
    
    /**
     * Shared builder whose order matters: push opens the section, each define adds to it, pop
     * closes it, and build must come last.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned once, at the end of the static block, after every value has been defined on the
     * builder.
     */
    public static final ForgeConfigSpec SPEC;
    
    // ========== API 配置 ==========
    public static final ForgeConfigSpec.ConfigValue<String> API_ENDPOINT;
    public static final ForgeConfigSpec.ConfigValue<Integer> CONNECT_TIMEOUT;
    public static final ForgeConfigSpec.ConfigValue<Integer> READ_TIMEOUT;
    public static final ForgeConfigSpec.ConfigValue<Boolean> ENABLE_RETRY;
    public static final ForgeConfigSpec.ConfigValue<Integer> MAX_RETRIES;
    public static final ForgeConfigSpec.ConfigValue<String> PROXY_URL;
    
    // ========== 音频配置 ==========
    public static final ForgeConfigSpec.ConfigValue<Boolean> ENABLE_AUDIO_CACHE;
    public static final ForgeConfigSpec.ConfigValue<Integer> CACHE_MAX_SIZE_MB;
    public static final ForgeConfigSpec.ConfigValue<Integer> CACHE_EXPIRE_HOURS;
    public static final ForgeConfigSpec.ConfigValue<Integer> MAX_NETWORK_THREADS;
    
    static {
        // ========== 网络配置 ==========
        BUILDER.push("NeteaseCloudMusicAPI Configuration");
        
        // 基础网络配置
        API_ENDPOINT = BUILDER
                .comment("网易云音乐API端点地址")
                .define("apiEndpoint", "https://music-api.example/");
        
        // Milliseconds, default 10000, allowed range 1000 to 30000.
        CONNECT_TIMEOUT = BUILDER
                .comment("连接超时时间(毫秒)")
                .defineInRange("connectTimeout", 10000, 1000, 30000);
        
        READ_TIMEOUT = BUILDER
                .comment("读取超时时间(毫秒)")
                .defineInRange("readTimeout", 15000, 1000, 60000);
        
        ENABLE_RETRY = BUILDER
                .comment("是否启用重试机制")
                .define("enableRetry", true);
        
        // Default 3 attempts, limited to 1 to 10.
        MAX_RETRIES = BUILDER
                .comment("最大重试次数")
                .defineInRange("maxRetries", 3, 1, 10);
        
        // Default is an empty string.
        PROXY_URL = BUILDER
                .comment("代理服务器地址(可选)")
                .define("proxyUrl", "");
        
        // 音频缓存配置
        ENABLE_AUDIO_CACHE = BUILDER
                .comment("是否启用音频缓存功能")
                .define("enableAudioCache", false);
        
        // Megabytes, default 500, allowed range 100 to 5000.
        CACHE_MAX_SIZE_MB = BUILDER
                .comment("音频缓存最大大小(MB)")
                .defineInRange("cacheMaxSizeMB", 500, 100, 5000);
        
        CACHE_EXPIRE_HOURS = BUILDER
                .comment("缓存文件过期时间(小时)")
                .defineInRange("cacheExpireHours", 168, 1, 720); // 默认1周
        
        MAX_NETWORK_THREADS = BUILDER
                .comment("网络请求最大线程数")
                .defineInRange("maxNetworkThreads", 4, 1, 16);
        
        // Closes the section opened by push; build is called only after this so the section is
        // complete.
        BUILDER.pop();
        
        SPEC = BUILDER.build();
    }
}
