/*
 * Tracks, per player UUID, which song's parsed lyrics they have and which line is current, and
 * shows that line to the player. loadAndDisplayLyrics fetches and parses a song's lyrics and
 * installs them through setLyricsForPlayer. syncWithAudioService then moves every matching display
 * to the playback position. Output depends on the one shared displayMode: in INVENTORY the
 * server-tick handler redraws the current line each tick, and in CHAT a line is sent once from
 * syncWithAudioService when it changes. Nothing is shown unless the player's enabled flag was set
 * to true through setLyricsEnabled.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.util.LyricsParser;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class LyricsService {
    
    /**
     * 歌词显示方式
     */
    public enum DisplayMode {
        INVENTORY,  // 物品栏显示
        CHAT        // 聊天窗口显示
    }
    
    /**
     * 歌词显示数据
     */
    public static class LyricsDisplay {
        /**
         * Line-level lyrics; hasLyrics treats both null and an empty list as having no lyrics.
         */
        private List<LyricsParser.LyricLine> lyrics;
        /**
         * Word-by-word lyrics, read only by getCurrentWords at the last stored position.
         */
        private List<LyricsParser.WordLyric> wordLyrics;
        private String currentLyric = "";
        private String previousLyric = ""; // 用于聊天显示时避免重复
        /**
         * Compared by syncWithAudioService so that playback updates for a different song leave
         * this display untouched.
         */
        private long songId;
        private int currentPosition = 0;
        
        public LyricsDisplay(long songId, List<LyricsParser.LyricLine> lyrics, List<LyricsParser.WordLyric> wordLyrics) {
            this.songId = songId;
            this.lyrics = lyrics;
            this.wordLyrics = wordLyrics;
        }
        
        /**
         * previousLyric is overwritten only when the line actually changes, so it keeps the last
         * different line and not simply the line from the previous call.
         */
        public void updatePosition(int position) {
            this.currentPosition = position;
            String newLyric = LyricsParser.getCurrentLyric(lyrics, position);
            // Example: current "A", new position maps to "B", so previous becomes "A" and current
            // becomes "B"; a later call that still maps to "B" changes neither.
            if (!newLyric.equals(currentLyric)) {
                previousLyric = currentLyric;
                currentLyric = newLyric;
            }
        }
        
        public String getCurrentLyric() {
            return currentLyric;
        }
        
        public String getPreviousLyric() {
            return previousLyric;
        }
        
        public List<String> getCurrentWords() {
            return LyricsParser.getCurrentWords(wordLyrics, currentPosition);
        }
        
        public boolean hasLyrics() {
            return lyrics != null && !lyrics.isEmpty();
        }
    }
    
    // 存储玩家歌词显示状态
    private static final Map<UUID, LyricsDisplay> playerLyrics = new HashMap<>();
    /**
     * Players with no entry count as disabled, because every read uses getOrDefault with false.
     */
    private static final Map<UUID, Boolean> playerLyricsEnabled = new HashMap<>();
    /**
     * Not cleared when new lyrics are installed, so it also stops a line from being resent after
     * the same song's lyrics are reloaded.
     */
    private static final Map<UUID, String> lastChatLyric = new HashMap<>(); // 记录上次聊天显示的歌词
    
    // 默认显示模式
    private static DisplayMode displayMode = DisplayMode.INVENTORY;
    
    /**
     * 设置玩家歌词
     */
    public static void setLyricsForPlayer(ServerPlayer player, long songId, List<LyricsParser.LyricLine> lyrics, List<LyricsParser.WordLyric> wordLyrics) {
        // Replaces any earlier display for this player; the new one starts with an empty current
        // line.
        LyricsDisplay display = new LyricsDisplay(songId, lyrics, wordLyrics);
        playerLyrics.put(player.m_20148_(), display);
        
        if (displayMode == DisplayMode.INVENTORY) {
            // The new display's line is still empty at this point, so nothing appears until
            // syncWithAudioService sets a position.
            updateInventoryDisplay(player, display);
        }
    }
    
    /**
     * 清除玩家歌词显示
     */
    public static void clearLyricsForPlayer(ServerPlayer player) {
        // The enabled flag is kept, so the player stays opted in or out after the lyrics are
        // cleared.
        UUID playerId = player.m_20148_();
        playerLyrics.remove(playerId);
        lastChatLyric.remove(playerId);
        
        if (displayMode == DisplayMode.INVENTORY) {
            clearInventoryDisplay(player);
        }
    }
    
    /**
     * 设置显示模式
     */
    public static void setDisplayMode(DisplayMode mode) {
        // The tick handler and syncWithAudioService read this field every time, so the change
        // applies straight away to all players.
        displayMode = mode;
        
        // 清除所有玩家的当前显示
        for (UUID playerId : playerLyrics.keySet()) {
            // The old output is cleared for every player with lyrics, whichever mode is chosen;
            // players who can't be found are skipped.
            ServerPlayer player = getPlayerById(playerId);
            if (player != null) {
                clearInventoryDisplay(player);
            }
        }
    }
    
    /**
     * 获取当前显示模式
     */
    public static DisplayMode getDisplayMode() {
        return displayMode;
    }
    
    /**
     * 设置玩家歌词开关
     */
    public static void setLyricsEnabled(ServerPlayer player, boolean enabled) {
        playerLyricsEnabled.put(player.m_20148_(), enabled);
        // Disabling also drops the player's lyrics, so enabling again shows nothing until lyrics
        // are loaded again.
        if (!enabled) {
            clearLyricsForPlayer(player);
        }
    }
    
    /**
     * 获取玩家歌词开关状态
     */
    public static boolean isLyricsEnabled(ServerPlayer player) {
        return playerLyricsEnabled.getOrDefault(player.m_20148_(), false);
    }
    
    /**
     * 定时任务：更新所有玩家的歌词显示
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only, so the redraw is not done twice.
        if (event.phase == TickEvent.Phase.END) {
            for (Map.Entry<UUID, LyricsDisplay> entry : playerLyrics.entrySet()) {
                ServerPlayer player = getPlayerById(entry.getKey());
                LyricsDisplay display = entry.getValue();
                
                if (player != null && display != null && 
                    playerLyricsEnabled.getOrDefault(player.m_20148_(), false)) {
                    
                    // In INVENTORY mode the line is resent every tick even if it hasn't changed;
                    // CHAT output is not driven from here.
                    if (displayMode == DisplayMode.INVENTORY) {
                        updateInventoryDisplay(player, display);
                    }
                    // 聊天显示在syncWithAudioService中处理
                }
            }
        }
    }
    
    /**
     * 物品栏显示更新
     */
    private static void updateInventoryDisplay(ServerPlayer player, LyricsDisplay display) {
        // Returns early when the lyrics are null or empty, and an empty current line is skipped.
        if (!display.hasLyrics()) return;
        
        String currentLyric = display.getCurrentLyric();
        if (!currentLyric.isEmpty()) {
            // 显示歌词在动作栏
            Component lyricComponent = Component.m_237113_("§6♪ §e" + currentLyric + " §6♪");
            player.m_5661_(lyricComponent, true);
        }
    }
    
    /**
     * 清除物品栏显示
     */
    private static void clearInventoryDisplay(ServerPlayer player) {
        // 清除动作栏显示
        player.m_5661_(Component.m_237119_(), true);
    }
    
    /**
     * 聊天窗口显示歌词
     */
    private static void updateChatDisplay(ServerPlayer player, LyricsDisplay display) {
        // Sends the line only if it is non-empty and differs from the line before it.
        if (!display.hasLyrics()) return;
        
        String currentLyric = display.getCurrentLyric();
        String previousLyric = display.getPreviousLyric();
        
        // 只有当歌词发生变化时才在聊天中显示
        if (!currentLyric.isEmpty() && !currentLyric.equals(previousLyric)) {
            // 在聊天中显示歌词
            player.m_213846_(Component.m_237113_("§a♪ §f" + currentLyric + " §a♪"));
        }
    }
    
    /**
     * 根据UUID获取玩家实例
     */
    private static ServerPlayer getPlayerById(UUID playerId) {
        // Returns null if no server is running or the lookup throws; every caller skips null
        // players.
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            
            return server.m_6846_().m_11259_(playerId);
        } catch (Exception e) {
            System.err.println("获取玩家实例失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 同步音频播放进度
     */
    public static void syncWithAudioService(int position, boolean playing, long songId) {
        // A display is updated only when the player is enabled, the song id matches and playing is
        // true, so a paused song leaves the position where it was.
        for (Map.Entry<UUID, LyricsDisplay> entry : playerLyrics.entrySet()) {
            UUID playerId = entry.getKey();
            LyricsDisplay display = entry.getValue();
            
            if (playerLyricsEnabled.getOrDefault(playerId, false) && 
                display.songId == songId && playing) {
                
                // The line is captured before and after the update, so CHAT output is triggered
                // only by the call that changes the line.
                String currentLyricBeforeUpdate = display.getCurrentLyric();
                display.updatePosition(position);
                String currentLyricAfterUpdate = display.getCurrentLyric();
                
                // 聊天模式下，歌词发生变化时更新显示
                if (displayMode == DisplayMode.CHAT && 
                    !currentLyricAfterUpdate.equals(currentLyricBeforeUpdate)) {
                    
                    ServerPlayer player = getPlayerById(playerId);
                    if (player != null) {
                        // Second guard: after a reload the display goes "" to "B", but
                        // lastChatLyric already holds "B", so "B" is not sent again.
                        String lastDisplayed = lastChatLyric.get(playerId);
                        if (!currentLyricAfterUpdate.equals(lastDisplayed)) {
                            updateChatDisplay(player, display);
                            // Recorded only after a send, so a player who can't be found gets no
                            // entry.
                            lastChatLyric.put(playerId, currentLyricAfterUpdate);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 强制更新显示（不等待tick事件）
     */
    public static void updateAllDisplays() {
        // Unlike the tick handler, this does not check the per-player enabled flag.
        for (Map.Entry<UUID, LyricsDisplay> entry : playerLyrics.entrySet()) {
            ServerPlayer player = getPlayerById(entry.getKey());
            LyricsDisplay display = entry.getValue();
            
            if (player != null && display != null) {
                if (displayMode == DisplayMode.INVENTORY) {
                    updateInventoryDisplay(player, display);
                }
            }
        }
    }
    
    /**
     * 歌词加载和显示的完整流程
     */
    public static void loadAndDisplayLyrics(ServerPlayer player, long songId) {
        try {
            // 获取音乐服务
            MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
            if (musicService != null) {
                JsonObject lyricResult = musicService.getLyric(songId);
                
                // Only a response whose code is 200 is parsed; any other response is ignored
                // without a message.
                if (lyricResult.has("code") && lyricResult.get("code").getAsInt() == 200) {
                    // Missing lrc or yrc sections leave empty strings, which are still passed to
                    // the parsers.
                    String lrcContent = "";
                    String yrcContent = "";
                    
                    // 提取LRC歌词
                    if (lyricResult.has("lrc") && lyricResult.get("lrc").isJsonObject()) {
                        JsonObject lrc = lyricResult.get("lrc").getAsJsonObject();
                        if (lrc.has("lyric")) {
                            lrcContent = lrc.get("lyric").getAsString();
                        }
                    }
                    
                    // 提取YRC歌词（逐字）
                    if (lyricResult.has("yrc") && lyricResult.get("yrc").isJsonObject()) {
                        JsonObject yrc = lyricResult.get("yrc").getAsJsonObject();
                        if (yrc.has("lyric")) {
                            yrcContent = yrc.get("lyric").getAsString();
                        }
                    }
                    
                    // 解析歌词
                    List<LyricsParser.LyricLine> standardLyrics = 
                        LyricsParser.parseStandardLyrics(lrcContent);
                    List<LyricsParser.WordLyric> wordLyrics = 
                        LyricsParser.parseWordLyrics(yrcContent);
                    
                    // 设置玩家的歌词显示
                    setLyricsForPlayer(player, songId, standardLyrics, wordLyrics);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a malformed JSON field, is logged and reported to the player,
            // and their current lyrics are left unchanged.
            System.err.println("加载歌词失败: " + e.getMessage());
            player.m_213846_(Component.m_237113_("§c加载歌词失败"));
        }
    }
}
