/*
 * Holds one shared set of song fields and a map of boss bars, one per player UUID, all showing the
 * same title and progress. showBossBar registers a player's bar, and every update rewrites all
 * registered bars from the shared state. Two paths feed that state: in auto-update mode the server
 * tick polls AudioService about once every 20 ticks; otherwise callers push position and play
 * state through syncWithAudioService. Each server tick also advances a spinner counter. Bars are
 * dropped when a player logs out, on server stop, or through resetSongInfo.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class BossBarService {
    
    // 存储每个玩家的BossBar
    private static final Map<UUID, CustomBossEvent> activeBossBars = new HashMap<>();
    
    // 当前歌曲信息
    private static String currentSongName = "";
    private static String currentArtists = "";
    private static int currentPosition = 0;  // 当前播放位置(毫秒)
    private static int totalDuration = 0;    // 总时长(毫秒)
    private static boolean isPlaying = false;
    /**
     * Song id seen on the last poll; a different id triggers a detail fetch. It is cleared by
     * updateSongInfo and resetSongInfo.
     */
    private static String lastSongId = "";
    private static boolean isLoading = false;
    
    // 动画相关
    private static long animationTick = 0;
    /**
     * Offset added to every polled position, e.g. a poll of 30000 with startPosition 60000 shows
     * 90000 ms (1:30).
     */
    private static int startPosition = 0;
    // 自动更新控制
    private static boolean autoUpdateMode = true;
    // 更新歌曲信息
    public static void updateSongInfo(String songName, String artists,  int position, int duration, boolean playing) {
        // Null becomes empty, and an empty song name makes the title show the no-song text.
        currentSongName = songName != null ? songName : "";
        currentArtists = artists != null ? artists : "";
        currentPosition = Math.max(0, position);
        // Clamped to at least 1 ms, so updateSongInfo(null, null, 0, 0, false) gives a duration of
        // 1 and progress 0.
        totalDuration = Math.max(1, duration);
        isPlaying = playing;
        // Clearing this makes the next poll treat the song as changed, so
        // autoUpdateFromAudioService sets it again right after calling here.
        lastSongId = "";
        
        updateAllBossBars();
    }
    
    // 设置加载状态
    public static void setLoadingState(boolean loading) {
        // Only the flag changes; the bars are redrawn at once so the spinner and loading text
        // appear.
        isLoading = loading;
        updateAllBossBars();
    }
    
    // 为玩家显示BossBar
    public static void showBossBar(ServerPlayer player) {
        // 先移除旧的
        hideBossBar(player);
        
        // Title and progress come from the shared state at call time.
        String title = createBossBarTitle();
        float progress = calculateProgress();
        
        // Every player's bar is requested with the same id, neteasecloudmusic:song_info.
        CustomBossEvent bossEvent = player.m_20194_().m_129901_()
                .m_136299_(
                        ResourceLocation.fromNamespaceAndPath("neteasecloudmusic", "song_info"),
                        Component.m_237113_(title)
                );
        
        bossEvent.m_142711_(progress);
        // Initial colour depends on isPlaying at show time; updateAllBossBars later sets GREEN or
        // RED.
        bossEvent.m_6451_(isPlaying ? BossEvent.BossBarColor.PINK : BossEvent.BossBarColor.RED);
        bossEvent.m_5648_(BossEvent.BossBarOverlay.PROGRESS);
        
        // Attaching the player runs inside a task passed to execute, while the map entry below is
        // stored right away.
        player.m_20194_().execute(() -> bossEvent.m_6543_(player));
        activeBossBars.put(player.m_20148_(), bossEvent);
    }
    
    // 隐藏玩家的BossBar
    public static void hideBossBar(ServerPlayer player) {
        // remove returns null when the player has no bar, making this a no-op in that case.
        CustomBossEvent bossEvent = activeBossBars.remove(player.m_20148_());
        if (bossEvent != null) {
            player.m_20194_().execute(() -> bossEvent.m_6539_(player));
        }
    }
    
    // 更新所有BossBar
    public static void updateAllBossBars() {
        // Skips formatting when no player has a bar.
        if (activeBossBars.isEmpty()) return;
        
        String title = createBossBarTitle();
        float progress = calculateProgress();
        
        // Every bar gets the same title, progress and colour.
        for (Map.Entry<UUID, CustomBossEvent> entry : activeBossBars.entrySet()) {
            CustomBossEvent bossEvent = entry.getValue();
            bossEvent.m_6456_(Component.m_237113_(title));
            bossEvent.m_142711_(progress);
            
            BossEvent.BossBarColor color = isPlaying ? 
                    BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.RED;
            bossEvent.m_6451_(color);
        }
    }
    
    // 移除所有BossBar
    public static void clearAllBossBars() {
        for (CustomBossEvent bossEvent : activeBossBars.values()) {
            bossEvent.m_7706_();
        }
        // Cleared after each bar has had m_7706_ called, so later updates touch none of them until
        // showBossBar runs again.
        activeBossBars.clear();
    }
    
    // 重置歌曲信息
    public static void resetSongInfo() {
        // Unlike updateSongInfo, the duration drops to 0 here, and calculateProgress returns 0 for
        // it.
        currentSongName = "";
        currentArtists = "";
        currentPosition = 0;
        totalDuration = 0;
        isPlaying = false;
        lastSongId = "";
        
        clearAllBossBars();
    }
    
    // 创建BossBar标题（带动画效果）
    private static String createBossBarTitle() {
        // An empty name skips the icon and time text entirely.
        if (currentSongName.isEmpty()) {
            return "§a网易云音乐播放器 §7- §c无歌曲播放";
        }
        
        // 1. 动画效果
        String statusIcon;
        if (isLoading) {
            // 加载中动画
            String[] spinner = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};
            // Frame index cycles 0 to 9; e.g. animationTick 23 gives 23 % 10 = 3, the fourth
            // frame.
            int spinnerIndex = (int)(animationTick % spinner.length);
            statusIcon = "§e" + spinner[spinnerIndex];
        } else {
            statusIcon = isPlaying ? "§a▶" : "§c⏸";
        }
        
        // 2. 文字格式化
        String timeInfo;
        if (isLoading) {
            timeInfo = "§7加载中...";
        } else {
            timeInfo = "§6" + formatTime(currentPosition) + " §7/ §f" + formatTime(totalDuration);
        }
        
        // With no artists, the slot after the dash is left empty.
        String formattedArtists = currentArtists.isEmpty() ? "" : "§6" + currentArtists;
        
        return String.format("%s §b%s §7- %s §8(%s)", 
                statusIcon, currentSongName, formattedArtists, timeInfo);
    }
    
    // 计算进度
    private static float calculateProgress() {
        // Guards the division for the 0 that resetSongInfo sets.
        if (totalDuration <= 0) return 0.0f;
        // Capped at 1 because the position, with startPosition added, can pass the duration.
        return Math.min(1.0f, (float)currentPosition / totalDuration);
    }
    
    // 格式化时间
    private static String formatTime(int milliseconds) {
        // Truncates to whole seconds; e.g. 125999 ms gives 125 s, shown as "2:05".
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
    
    // 事件监听：更新逻辑
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only on the END phase runs this once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // With no bars, neither the spinner nor polling advances.
        if (activeBossBars.isEmpty()) return;
        
        animationTick++;

        // 自动更新（约每秒一次）
        if (event.getServer().m_129921_() % 20 == 0 && (isPlaying || isLoading)) {
            // 从音频服务获取最新状态
            autoUpdateFromAudioService();
        }
        
        // 定期更新BossBar显示
        updateAllBossBars();
    }
    
    // 事件监听：玩家退出
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players have bars to remove.
        if (event.getEntity() instanceof ServerPlayer player) {
            hideBossBar(player);
        }
    }
    
    // 事件监听：服务器关闭
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        clearAllBossBars();
    }
    
    // 工具方法：检查游戏是否暂停（当前总是返回false）
    private static boolean isGamePaused() {
        return false;
    }
    
    // 从音频服务同步状态
    public static void syncWithAudioService(int position, boolean playing) {
        // Position is stored as given, without the startPosition offset or the clamp that
        // updateSongInfo applies.
        if(autoUpdateMode)return;
        currentPosition = position;
        isPlaying = playing;
        updateAllBossBars();
    }
    // 主动从音频服务获取最新状态
    public static void autoUpdateFromAudioService() {
        if (!autoUpdateMode) return;
        try {
            // Any exception here, including from missing JSON fields, is caught by the outer catch
            // and only logged.
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            JsonObject status = audioService.getPlaybackStatus();
            
            // Status is used only when it has data and code 200; otherwise nothing changes.
            if (status.has("data") && status.get("code").getAsInt() == 200) {
                JsonObject data = status.getAsJsonObject("data");
                
                boolean playing = data.get("isPlaying").getAsBoolean();
                String songId = data.get("currentSongId").getAsString();
                int position = data.get("currentPosition").getAsInt();
                position += startPosition;
                // 检查是否需要更新歌曲信息
                boolean songChanged = !songId.equals(lastSongId) && !songId.equals("无") && !songId.equals("null");
                
                if (songChanged) {
                    // 获取新歌曲详情
                    try {
                        // A non-numeric id throws NumberFormatException, handled by the inner
                        // catch below.
                        JsonObject songDetail = audioService.getSongDetail(Long.parseLong(songId));
                        if (songDetail.has("songs")) {
                            JsonArray songs = songDetail.getAsJsonArray("songs");
                            // If songs is missing or empty, lastSongId stays unchanged, so the
                            // next poll fetches again; this poll falls through to the position
                            // update.
                            if (songs.size() > 0) {
                                JsonObject song = songs.get(0).getAsJsonObject();
                                
                                String songName = song.has("name") ? song.get("name").getAsString() : "未知歌曲";
                                String artists = "未知艺人";
                                
                                if (song.has("ar")) {
                                    JsonArray artistsArray = song.getAsJsonArray("ar");
                                    StringBuilder artistsBuilder = new StringBuilder();
                                    for (JsonElement artist : artistsArray) {
                                        // Names are joined with ", ", e.g. two artists become "A,
                                        // B".
                                        if (artistsBuilder.length() > 0) {
                                            artistsBuilder.append(", ");
                                        }
                                        artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                                    }
                                    artists = artistsBuilder.toString();
                                }
                                
                                // Without dt, a 180000 ms (3:00) duration is assumed.
                                int duration = song.has("dt") ? song.get("dt").getAsInt() : 180000;
                                
                                // 保留当前加载状态
                                boolean currentLoadingState = isLoading;
                                
                                updateSongInfo(songName, artists, position, duration, playing);
                                
                                // 恢复加载状态
                                isLoading = currentLoadingState;
                                // Set after updateSongInfo, which clears it; without this every
                                // poll would fetch details again.
                                lastSongId = songId;
                                // Returning skips the position-only update below, which
                                // updateSongInfo already covered.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("获取歌曲详情失败: " + e.getMessage());
                        // 即使获取详情失败，也要更新歌曲ID，避免重复尝试
                        lastSongId = songId;
                    }
                }
                
                // 如果歌曲没变，只更新位置和播放状态
                if (!songId.equals("无") && !songId.equals("null")) {
                    // 保留当前加载状态
                    if (!isLoading) {
                        currentPosition = position;
                        isPlaying = playing;
                        updateAllBossBars();
                    }
                } else {
                    // 没有歌曲在播放
                    if (!isLoading) {
                        // Null name clears the title to the no-song text and sets duration to 1.
                        updateSongInfo(null, null, 0, 0, false);
                    }
                }
            }
        } catch (Exception e) {
           System.err.println("自动更新BossBar失败: " + e.getMessage());
        }
    }
    
    
    // 获取当前状态信息
    public static String getCurrentStatus() {
        if (currentSongName.isEmpty()) {
            return "无歌曲播放";
        }
        
        // e.g. "Song - A, B (1:30/3:00) [播放中]".
        return String.format("%s - %s (%s/%s) [%s]",
                currentSongName, currentArtists,
                formatTime(currentPosition), formatTime(totalDuration),
                isPlaying ? "播放中" : "已暂停");
    }

    /**
     * 0 after resetSongInfo, at least 1 after updateSongInfo.
     */
    public static int getDuration() {
        return totalDuration;
    }

    /**
     * The offset is applied only on the polling path.
     */
    public static void setStartPosition(int position) {
        startPosition = position;
    }

    public static int getStartPosition() {
        return startPosition;
    }

    /**
     * Switches which of the two update paths is accepted.
     */
    public static void setAutoUpdateMode(boolean enabled){
        autoUpdateMode = enabled;
    }

    public static void setIsPlaying(boolean playing) {
        // Bars are not redrawn here; the new state shows on the next update.
        isPlaying = playing;
    }

    public static boolean isAutoUpdateMode() {
        return autoUpdateMode;
    }
     public static boolean isLoading() {
        return isLoading;
     }
}
