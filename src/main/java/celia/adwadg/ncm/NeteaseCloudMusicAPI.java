/*
 * Forge mod entry point that builds the mod's service objects and connects them to the mod and
 * game lifecycles. The constructor registers the common config and listeners, then creates every
 * service into static fields that the static getters expose to commands and other code. Server
 * start initialises the HTTP client and, where present, the audio service. Each player logout
 * clears that player's playlist, lyrics, equalizer and boss bar state. Server stopping runs
 * shutdownFull, which closes both HTTP clients and then the audio and boss bar state.
 */
package celia.adwadg.ncm;

import celia.adwadg.ncm.command.LoginCommand;
import celia.adwadg.ncm.command.MusicPlayerCommand;
import celia.adwadg.ncm.service.AsyncMusicService;
import celia.adwadg.ncm.service.AudioService;
import celia.adwadg.ncm.service.AuthService;
import celia.adwadg.ncm.service.BossBarService;
import celia.adwadg.ncm.service.CommentService;
import celia.adwadg.ncm.service.DjService;
import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.LyricsService;
import celia.adwadg.ncm.service.MusicService;
import celia.adwadg.ncm.service.MvService;
import celia.adwadg.ncm.service.PlaylistPlayerService;
import celia.adwadg.ncm.service.PlaylistService;
import celia.adwadg.ncm.service.UserService;
import celia.adwadg.ncm.util.AsyncHttpClientUtil;
import celia.adwadg.ncm.util.CookieManager;
import celia.adwadg.ncm.util.HttpClientUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(NeteaseCloudMusicAPI.MOD_ID)
public class NeteaseCloudMusicAPI {
    public static final String MOD_ID = "ncm";
    
    // 服务实例
    private static AuthService authService;
    /**
     * initializeServices sets each of these static fields once, from the constructor, and the
     * getters below simply return them. Nothing reassigns them afterwards.
     */
    private static MusicService musicService;
    private static AsyncMusicService asyncMusicService;
    private static UserService userService;
    private static PlaylistService playlistService;
    private static CommentService commentService;
    private static MvService mvService;
    private static DjService djService;
    
    // 仅客户端（字段和getter留在服务端，为null，服务端启动和命令读到它时不会出错）
    private static AudioService audioService;
    /**
     * Of this group, only audioService can stay null, either on a dedicated server or when its
     * constructor throws NoSuchFieldError. The other four are constructed on both sides by
     * initializeServices.
     */
    private static BossBarService bossBarService;
    private static LyricsService lyricsService;
    private static PlaylistPlayerService playlistPlayerService;
    private static EqualizerService equalizerService;
    
    /**
     * The order here means the config spec and both event registrations are in place before any
     * service is constructed. Because the services are created during construction, every getter
     * except getAudioService returns a non-null object by the time commands are registered or
     * server events fire.
     */
    public NeteaseCloudMusicAPI() {
        // 注册模组事件总线
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        
        // 注册配置
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, celia.adwadg.ncm.config.ModConfig.SPEC);
        
        // 注册模组事件
        modEventBus.addListener(this::setup);
        
        // 注册游戏事件
        MinecraftForge.EVENT_BUS.register(this);
        
        // 初始化服务
        initializeServices();
    }
    
    /**
     * Runs on the mod event bus during common setup, which comes after construction.
     */
    private void setup(final FMLCommonSetupEvent event) {
        // 清理过期Cookie
        System.out.println("NeteaseCloudMusicAPI mod is loading...");
        // Runs once per game launch, so cookies that expire during a session stay in the manager
        // until the next launch or until another caller cleans them up.
        CookieManager.cleanupExpiredCookies();
    }
    
    /**
     * Fires on the Forge bus whenever commands are rebuilt, and adds both command trees to the
     * same dispatcher each time.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // 注册命令
        MusicPlayerCommand.register(event.getDispatcher());
        LoginCommand.register(event.getDispatcher());
    }
    
    /**
     * HttpClientUtil.init here is paired with HttpClientUtil.close in shutdownFull, which runs on
     * ServerStoppingEvent.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // 初始化HTTP客户端
        HttpClientUtil.init();
        
        // 服务器启动时初始化仅客户端功能
        if (audioService != null) {
            // audioService.init can run several times in one session: once here and again on every
            // player login.
            audioService.init();
        }
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // 清理资源
        shutdownFull();
    }
    
    /**
     * Fires for every player who joins, so audioService.init is repeated per login and not only
     * for the first one.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // 玩家登录时初始化音频服务
        if (audioService != null) {
            audioService.init();
        }
    }
    
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // 清理玩家的播放器状态
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only ServerPlayer entities are cleaned up. The per-player playlist, lyrics,
            // equalizer and boss bar state is cleared through static calls, so no service instance
            // is needed here.
            // 清理播放列表
            PlaylistPlayerService.clearPlaylist(player);
            
            // 清理歌词状态
            LyricsService.clearLyricsForPlayer(player);
            
            // 清理均衡器状态
            EqualizerService.clearEQSettings(player);
            
            // 隐藏BossBar
            BossBarService.hideBossBar(player);
        }
    }
    
    /**
     * The eight network-facing services are built first and unconditionally. The audio service
     * comes next and depends on the side. The four playback-state services are built last on both
     * sides.
     */
    private void initializeServices() {
        // 初始化服务
        authService = new AuthService();
        musicService = new MusicService();
        asyncMusicService = new AsyncMusicService();

        // 初始化其他服务
        userService = new UserService();
        playlistService = new PlaylistService();
        commentService = new CommentService();
        mvService = new MvService();
        djService = new DjService();
        
        // 仅在客户端初始化音频相关服务
        if (FMLEnvironment.dist.isClient()) {
            // FMLEnvironment.dist is fixed for the process, so on a dedicated server this branch
            // never runs and getAudioService returns null.
            try {
                audioService = new AudioService();
            }catch(NoSuchFieldError ignored){
                System.out.println("NOT SUPPORTED");
            }
        } else {
            System.out.println("SKIPPED CLIENT ONLY");
        }

        // These four are created on every side, including a dedicated server, so the logout
        // handler and shutdown can rely on them existing.
        bossBarService = new BossBarService();
        lyricsService = new LyricsService();
        playlistPlayerService = new PlaylistPlayerService();
        equalizerService = new EqualizerService();
    }
    
    // 获取服务实例的方法
    public static AuthService getAuthService() {
        return authService;
    }
    
    public static MusicService getMusicService() {
        return musicService;
    }
    
    public static AsyncMusicService getAsyncMusicService() {
        return asyncMusicService;
    }
    
    public static UserService getUserService() {
        return userService;
    }
    
    public static PlaylistService getPlaylistService() {
        return playlistService;
    }
    
    public static CommentService getCommentService() {
        return commentService;
    }
    
    public static MvService getMvService() {
        return mvService;
    }
    
    public static DjService getDjService() {
        return djService;
    }
    
    public static AudioService getAudioService() {
        return audioService;
    }

    public static BossBarService getBossBarService() {
        return bossBarService;
    }

    public static LyricsService getLyricsService() {
        return lyricsService;
    }

    public static PlaylistPlayerService getPlaylistPlayerService() {
        return playlistPlayerService;
    }

    public static EqualizerService getEqualizerService() {
        return equalizerService;
    }
    
    // 清理资源方法（关闭音频服务并重置BossBar歌曲信息）
    public static void shutdown() {
        try {
            if (audioService != null) {
                audioService.shutdown();
            }
            if (bossBarService != null) {
                BossBarService.resetSongInfo();
            }
        } catch (Exception e) {
            System.err.println("Failed to shutdown: " + e.getMessage());
        }
    }
    
    // 完全关闭方法（包括HTTP客户端）
    public static void shutdownFull() {
        try {
            HttpClientUtil.close();
            AsyncHttpClientUtil.shutdown();
            shutdown();
        } catch (Exception e) {
            System.err.println("Failed to shutdown fully: " + e.getMessage());
        }
    }
}
