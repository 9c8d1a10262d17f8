/*
 * Keeps one cookie set per player, keyed by the UUID from m_20148_(), in two places: an in-memory
 * cache of cookie maps and expiry times in epoch milliseconds, and one JSON file per player under
 * config/ncm/cookies/. Reads check the cache first and fall back to the file, refilling the cache
 * after a successful load; saves write to both. A cookie set is valid while its stored expiry is
 * later than System.currentTimeMillis(). Expired data is removed by loadCookies, clearCookies,
 * checkAndCleanCookies or the directory sweep in cleanupExpiredCookies. The remaining methods
 * build header strings and JSON status summaries from these lookups.
 */
package celia.adwadg.ncm.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.world.entity.player.Player;

/**
 * Cookie管理器
 * 负责保存、加载、清理玩家的cookies
 */
public class CookieManager {
    private static final Gson GSON = new Gson();
    /**
     * Relative path, so the directory resolves against the process working directory.
     */
    private static final String COOKIE_DIR = "config/ncm/cookies/";
    
    // cookie内存缓存
    private static final Map<UUID, Map<String, String>> cookieCache = new ConcurrentHashMap<>();
    /**
     * Expiry per player in epoch milliseconds, kept in step with cookieCache: every put or remove
     * on one map is paired with the same on the other.
     */
    private static final Map<UUID, Long> cookieExpiryCache = new ConcurrentHashMap<>();
    
    private CookieManager() {
        // 工具类，防止实例化
    }
    
    /**
     * 保存玩家cookies
     * @param player 玩家
     * @param cookies cookies数据
     * @param expiryTime 过期时间
     */
    public static void saveCookies(Player player, Map<String, String> cookies, long expiryTime) {
        // An empty map is treated like null: nothing is cached or written, and any earlier cookies
        // stay in place.
        if (player == null || cookies == null || cookies.isEmpty()) {
            System.out.println("Cannot save cookies: player or cookies are null/empty");
            return;
        }
        
        UUID playerId = player.m_20148_();
        
        // 保存到内存缓存
        cookieCache.put(playerId, new HashMap<>(cookies));
        // The cache is filled before the file write, so if the write fails these cookies still
        // serve this session while the file keeps whatever it held before.
        cookieExpiryCache.put(playerId, expiryTime);
        
        // 保存到文件
        try {
            // 确保目录存在
            Path dirPath = Paths.get(COOKIE_DIR);
            if (!Files.exists(dirPath)) {
                // createDirectories also creates missing parent folders such as config/ncm.
                Files.createDirectories(dirPath);
            }
            
            // 创建cookie文件
            File cookieFile = getCookieFile(playerId);
            
            // 准备要保存的数据
            JsonObject cookieData = new JsonObject();
            // The file stores expiryTime, playerName, saveTime and a cookies object; loadCookies
            // and the other readers look these keys up by name.
            cookieData.addProperty("expiryTime", expiryTime);
            cookieData.addProperty("playerName", player.m_7755_().getString());
            cookieData.addProperty("saveTime", System.currentTimeMillis());
            
            JsonObject cookiesJson = new JsonObject();
            // Each cookie becomes a string property, so {a=1} is written as "cookies":{"a":"1"}.
            cookies.forEach(cookiesJson::addProperty);
            cookieData.add("cookies", cookiesJson);
            
            // 写入文件
            try (FileWriter writer = new FileWriter(cookieFile)) {
                // FileWriter truncates and overwrites any earlier file for this player.
                GSON.toJson(cookieData, writer);
            }
            
            System.out.println("Cookies saved for player: " + player.m_7755_().getString() + " (" + playerId + "), expiry: " + expiryTime);
            
        } catch (IOException e) {
            System.err.println("Failed to save cookies for player " + player.m_7755_().getString() + " (" + playerId + "): " + e.getMessage());
        }
    }
    
    /**
     * 加载玩家cookies
     * @param player 玩家
     * @return cookies映射，如果不存在或过期则返回空映射
     */
    public static Map<String, String> loadCookies(Player player) {
        if (player == null) {
            System.out.println("Cannot load cookies: player is null");
            return new HashMap<>();
        }
        
        UUID playerId = player.m_20148_();
        
        // 从缓存中获取
        if (cookieCache.containsKey(playerId)) {
            Map<String, String> cachedCookies = cookieCache.get(playerId);
            Long expiryTime = cookieExpiryCache.get(playerId);
            
            // 检查是否过期
            if (expiryTime != null && expiryTime > System.currentTimeMillis()) {
                System.out.println("Using cached cookies for player: " + playerId);
                // Returns a copy so callers cannot change the cached map.
                return new HashMap<>(cachedCookies);
            } else {
                // 缓存已过期，清理缓存并尝试从文件加载
                cookieCache.remove(playerId);
                // After dropping the cache, control falls through to the file read below, which
                // normally finds the same expiry and deletes the file.
                cookieExpiryCache.remove(playerId);
                System.out.println("Cached cookies expired for player: " + playerId);
            }
        }
        
        // 从文件加载cookies
        try {
            File cookieFile = getCookieFile(playerId);
            if (!cookieFile.exists()) {
                System.out.println("No cookie file found for player: " + playerId);
                return new HashMap<>();
            }
            
            try (FileReader reader = new FileReader(cookieFile)) {
                // An empty file makes fromJson return null.
                JsonObject cookieData = GSON.fromJson(reader, JsonObject.class);
                if (cookieData == null) {
                    System.out.println("Cookie file is empty for player: " + playerId);
                    return new HashMap<>();
                }
                
                long expiryTime = cookieData.get("expiryTime").getAsLong();
                
                // 检查是否过期
                if (expiryTime <= System.currentTimeMillis()) {
                    System.out.println("Cookies expired for player: " + playerId);
                    // clearCookies drops both cache entries and deletes the file, so later calls
                    // go straight to the no-file branch.
                    clearCookies(player); // 清理过期文件
                    return new HashMap<>();
                }
                
                JsonObject cookiesJson = cookieData.getAsJsonObject("cookies");
                Map<String, String> cookies = new HashMap<>();
                
                // Each value is read with getAsString, so a numeric value such as 5 comes back as
                // "5".
                cookiesJson.entrySet().forEach(entry -> 
                    cookies.put(entry.getKey(), entry.getValue().getAsString()));
                
                // 更新缓存
                cookieCache.put(playerId, new HashMap<>(cookies));
                cookieExpiryCache.put(playerId, expiryTime);
                
                System.out.println("Cookies loaded for player: " + playerId);
                // The caller gets this map, while the cache holds a separate copy.
                return cookies;
            }
            
        } catch (IOException e) {
            System.err.println("Failed to load cookies for player " + playerId + ": " + e.getMessage());
            return new HashMap<>();
        }
    }
    
    /**
     * 清理玩家cookies
     * @param player 玩家
     */
    public static void clearCookies(Player player) {
        if (player == null) {
            System.out.println("Cannot clear cookies: player is null");
            return;
        }
        
        UUID playerId = player.m_20148_();
        
        // 清理内存缓存
        cookieCache.remove(playerId);
        cookieExpiryCache.remove(playerId);
        
        // 清理文件
        try {
            File cookieFile = getCookieFile(playerId);
            if (cookieFile.exists()) {
                // A failed delete leaves the file in place, and the next load will read it again,
                // since the cache is already cleared.
                if (cookieFile.delete()) {
                    System.out.println("Cookies cleared for player: " + playerId);
                } else {
                    System.err.println("Failed to delete cookie file for player: " + playerId);
                }
            }
        } catch (Exception e) {
            // Catches any Exception, so a failure to delete never reaches the caller.
            System.err.println("Failed to clear cookies for player " + playerId + ": " + e.getMessage());
        }
    }
    
    /**
     * 检查玩家是否有有效的cookies
     * @param player 玩家
     * @return 如果有有效cookies返回true
     */
    public static boolean hasValidCookies(Player player) {
        if (player == null) {
            return false;
        }
        
        UUID playerId = player.m_20148_();
        
        // 检查内存缓存
        if (cookieCache.containsKey(playerId)) {
            // When a cache entry exists, its expiry alone decides the answer and the file is not
            // read, even if that entry has expired.
            Long expiryTime = cookieExpiryCache.get(playerId);
            return expiryTime != null && expiryTime > System.currentTimeMillis();
        }
        
        // 检查文件
        try {
            File cookieFile = getCookieFile(playerId);
            if (!cookieFile.exists()) {
                return false;
            }
            
            // Only expiryTime is checked here; the cookies themselves are not parsed.
            try (FileReader reader = new FileReader(cookieFile)) {
                JsonObject cookieData = GSON.fromJson(reader, JsonObject.class);
                if (cookieData != null && cookieData.has("expiryTime")) {
                    long expiryTime = cookieData.get("expiryTime").getAsLong();
                    return expiryTime > System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            System.err.println("Error checking cookie validity for player " + playerId + ": " + e.getMessage());
        }
        
        // Reached on a read error or on a file without expiryTime.
        return false;
    }
    
    /**
     * 获取cookies字符串（用于HTTP请求头）
     * @param player 玩家
     * @return cookies字符串
     */
    public static String getCookieString(Player player) {
        // Goes through loadCookies, so this may read the file, refill the cache or delete expired
        // data.
        Map<String, String> cookies = loadCookies(player);
        if (cookies.isEmpty()) {
            return "";
        }
        
        StringBuilder cookieBuilder = new StringBuilder();
        // Joins entries into a Cookie header value, so {a=1, b=2} gives "a=1; b=2"; the order
        // follows the HashMap, and values are not encoded.
        cookies.forEach((key, value) -> {
            if (cookieBuilder.length() > 0) {
                cookieBuilder.append("; ");
            }
            cookieBuilder.append(key).append("=").append(value);
        });
        
        return cookieBuilder.toString();
    }
    
    /**
     * 获取cookie过期时间
     * @param player 玩家
     * @return 过期时间，如果不存在则返回0
     */
    public static long getCookieExpiryTime(Player player) {
        if (player == null) {
            return 0;
        }
        
        UUID playerId = player.m_20148_();
        
        // 检查内存缓存
        if (cookieExpiryCache.containsKey(playerId)) {
            return cookieExpiryCache.get(playerId);
        }
        
        // 检查文件
        try {
            File cookieFile = getCookieFile(playerId);
            if (cookieFile.exists()) {
                try (FileReader reader = new FileReader(cookieFile)) {
                    JsonObject cookieData = GSON.fromJson(reader, JsonObject.class);
                    if (cookieData != null && cookieData.has("expiryTime")) {
                        return cookieData.get("expiryTime").getAsLong();
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Error getting cookie expiry time for player " + playerId + ": " + e.getMessage());
        }
        
        // 0 means no expiry is known: no player, no file, a file without expiryTime, or a read
        // error.
        return 0;
    }
    
    /**
     * 获取cookie文件对象
     * @param playerId 玩家ID
     * @return 文件对象
     */
    private static File getCookieFile(UUID playerId) {
        // The file name is the UUID's string form plus .json, so each player has exactly one file.
        return new File(COOKIE_DIR + playerId.toString() + ".json");
    }
    
    /**
     * 清理过期的cookie文件
     */
    public static void cleanupExpiredCookies() {
        try {
            Path dirPath = Paths.get(COOKIE_DIR);
            if (!Files.exists(dirPath)) {
                return;
            }
            
            try (Stream<Path> files = Files.list(dirPath)) {
                // Only files ending in .json are examined; the memory caches are not touched, so a
                // cached entry for a deleted file remains until it is found expired.
                files.filter(path -> path.toString().endsWith(".json"))
                .forEach(path -> {
                    try (FileReader reader = new FileReader(path.toFile())) {
                        JsonObject cookieData = GSON.fromJson(reader, JsonObject.class);
                        if (cookieData != null && cookieData.has("expiryTime")) {
                            long expiryTime = cookieData.get("expiryTime").getAsLong();
                            // Same rule as loadCookies: an expiry equal to now counts as expired.
                            if (expiryTime <= System.currentTimeMillis()) {
                                // 删除过期文件
                                Files.delete(path);
                                String playerName = cookieData.has("playerName") ? 
                                    cookieData.get("playerName").getAsString() : "unknown";
                                System.out.println("Deleted expired cookie file for " + playerName + ": " + path.getFileName());
                            }
                        }
                    } catch (Exception e) {
                        // Catching per file lets one unreadable file be skipped without stopping
                        // the sweep.
                        System.err.println("Error processing cookie file " + path + ": " + e.getMessage());
                    }
                });
            }
        } catch (IOException e) {
            System.err.println("Error cleaning up expired cookies: " + e.getMessage());
        }
    }
    
    /**
     * 获取cookie信息
     * @param player 玩家
     * @return cookie信息JSON
     */
    public static JsonObject getCookieInfo(Player player) {
        if (player == null) {
            return new JsonObject();
        }
        
        UUID playerId = player.m_20148_();
        JsonObject info = new JsonObject();
        // hasCookies and expiryTime may come from the cache, while the fields below always come
        // from the file, so the two can differ if the file save failed.
        info.addProperty("hasCookies", hasValidCookies(player));
        info.addProperty("expiryTime", getCookieExpiryTime(player));
        
        try {
            File cookieFile = getCookieFile(playerId);
            if (cookieFile.exists()) {
                try (FileReader reader = new FileReader(cookieFile)) {
                    JsonObject cookieData = GSON.fromJson(reader, JsonObject.class);
                    if (cookieData != null) {
                        if (cookieData.has("playerName")) {
                            info.addProperty("playerName", cookieData.get("playerName").getAsString());
                        }
                        if (cookieData.has("saveTime")) {
                            info.addProperty("saveTime", cookieData.get("saveTime").getAsLong());
                        }
                        if (cookieData.has("cookies")) {
                            JsonObject cookies = cookieData.getAsJsonObject("cookies");
                            // cookieCount is the number of properties in the stored cookies
                            // object.
                            info.addProperty("cookieCount", cookies.size());
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error getting cookie info for player " + playerId + ": " + e.getMessage());
        }
        
        return info;
    }
    
    /**
     * 检查cookies是否即将过期
     * @param player 玩家
     */
    public static void validateCookies(Player player) {
        if (player == null || !hasValidCookies(player)) {
            return;
        }
        
        long expiryTime = getCookieExpiryTime(player);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, within int range; with 5,400,000 ms left, the
        // warning reports 1 hour because integer division truncates.
        if (expiryTime > 0 && (expiryTime - System.currentTimeMillis()) < 24 * 60 * 60 * 1000) {
            // 如果cookies将在24小时内过期，记录警告
            System.out.println("Warning: Cookies for player " + player.m_7755_().getString() + " will expire in " + 
                             ((expiryTime - System.currentTimeMillis()) / (60 * 60 * 1000)) + " hours");
        }
    }
    
    /**
     * 获取登录状态信息
     * @param player 玩家
     * @return 登录状态JSON
     */
    public static JsonObject getLoginStatus(Player player) {
        JsonObject status = new JsonObject();
        // player must be non-null here, since m_20148_() and m_7755_() are called on it below.
        status.addProperty("loggedIn", hasValidCookies(player));
        status.addProperty("expiryTime", getCookieExpiryTime(player));
        
        UUID playerId = player.m_20148_();
        status.addProperty("playerId", playerId.toString());
        status.addProperty("playerName", player.m_7755_().getString());
        
        // 计算剩余时间
        if (hasValidCookies(player)) {
            long remainingTime = getCookieExpiryTime(player) - System.currentTimeMillis();
            // For 5,400,000 ms remaining, hours is 1 and minutes is (5,400,000 % 3,600,000) /
            // 60,000 = 30.
            status.addProperty("remainingHours", remainingTime / (60 * 60 * 1000));
            status.addProperty("remainingMinutes", (remainingTime % (60 * 60 * 1000)) / (60 * 1000));
        }
        
        return status;
    }
    
    /**
     * 检查并清理无效cookies
     * @param player 玩家
     * @return 如果cookies有效返回true，否则返回false
     */
    public static boolean checkAndCleanCookies(Player player) {
        if (player == null) {
            return false;
        }
        
        // Invalid covers both expired and absent cookies; clearing then removes any stale cache
        // entries and the file.
        if (!hasValidCookies(player)) {
            clearCookies(player);
            return false;
        }
        
        return true;
    }
}
