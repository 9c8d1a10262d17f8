/*
 * Plays songs on the server through JLayer's Player and UniversalAudioDevice, and also pauses,
 * resumes, stops, sets volume, reports status, downloads files and preloads the audio cache.
 * playSong asks HttpClientUtil for a song URL and its details, then playFromUrl stops the old
 * playback and submits a loading task to the executor. That task opens the audio from the cache or
 * the network, builds a Player, and starts a playback thread plus a once-a-second progress thread
 * that feeds BossBarService and LyricsService. The current player, device, song ID, isPlaying,
 * pausePosition and playbackGeneration are shared between callers and these threads, and are
 * changed under synchronized(this). Every stopCurrentPlayback call increments playbackGeneration,
 * so a task that is still loading can tell it has gone stale. Pause keeps the song ID and the
 * absolute position, so resume can fetch the URL again and skip bytes to that point; after
 * shutdown, init must run before anything can play again.
 */
package celia.adwadg.ncm.service;

import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.Player;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.audio.UniversalAudioDevice;
import celia.adwadg.ncm.config.ModConfig;
import celia.adwadg.ncm.util.AudioCacheManager;
import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * One instance tracks a single current playback. Callers change the playback fields inside
 * synchronized(this), but volume and audioCacheManager are also written outside the monitor, and
 * the progress threads read isPlaying, currentPlayer and currentSongId without taking the lock.
 */
public class AudioService {

    /**
     * Not final because init replaces it with a new cached pool once shutdown has run. A cached
     * pool gives each submitted loading task its own thread, so a slow download does not block a
     * later request.
     */
    private ExecutorService executorService;
    /**
     * Keyed by the track ID string, so a second Player for the same ID replaces the earlier one in
     * the map. stopCurrentPlayback closes every value and clears the map, and the end-of-playback
     * paths remove their own key.
     */
    private final Map<String, Player> activePlayers;
    /**
     * The Player whose play() is current. The playback and progress threads compare it with the
     * Player they captured to learn whether they still own the shared state; it is null between
     * songs and while a song is still loading.
     */
    private Player currentPlayer;
    /**
     * Kept so setVolume can change the level of the device that is playing now; it is cleared
     * whenever currentPlayer is cleared by a finishing or failing playback.
     */
    private AudioDevice currentAudioDevice;
    /**
     * Set before loading begins in playFromUrl and left untouched by pause, which is what lets
     * resume fetch the same song again. It is cleared by stop, by the natural end of a song and by
     * loading failures, and it is parsed as a long whenever lyrics are synced.
     */
    private String currentSongId;
    /**
     * In playFromUrl this turns true before the audio is opened, so the status methods report
     * playing during the download; playFromInputStream sets it only once its Player exists.
     */
    private boolean isPlaying;
    /**
     * Always within 0.0 to 1.0 after setVolume clamps it, and applied to each new
     * UniversalAudioDevice when that device is created.
     */
    private float volume = 1.0f;
    /**
     * Stored so stopCurrentPlayback can interrupt the thread that is blocked in Player.play().
     */
    private Thread currentPlaybackThread;
    /**
     * Counted from the start of the song, not from where the current stream began, so it already
     * includes any resume offset; getCurrentPosition returns it when nothing is playing.
     */
    private int pausePosition = 0; // 暂停位置（毫秒）
    /**
     * Created lazily by the first playback, resume or preload that needs it; if construction fails
     * it stays null and playback streams from the network instead.
     */
    private AudioCacheManager audioCacheManager; // 音频缓存管理器
    private int playbackGeneration = 0; // 每次停止播放时递增，排队中的旧播放任务据此放弃

    /**
     * No AudioCacheManager is built here, so config values are read only when the first song
     * loads.
     */
    public AudioService() {
        this.executorService = Executors.newCachedThreadPool();
        this.activePlayers = new ConcurrentHashMap<>();
        this.isPlaying = false;
    }

    /**
     * Plays the first URL in the song/url reply and shows the song's name, artists and length on
     * the BossBar. The br value only selects the URL that is requested; the cache key further down
     * always uses 128000.
     */
    public JsonObject playSong(long songId, int br, ServerPlayer player) throws IOException {
        JsonObject urlResult = getSongUrl(songId, br);
        // Logs the whole song/url JSON reply, including a failed one, before any check runs.
        System.out.println("歌曲URL响应: " + urlResult.toString());

        // Each level must match, from code 200 down to a non-null, non-empty url; if any check
        // fails, control falls through to the error result at the end.
        if (urlResult.has("code") && urlResult.get("code").getAsInt() == 200 && urlResult.has("data")) {
            JsonElement dataElement = urlResult.get("data");

            if (dataElement.isJsonArray()) {
                JsonArray dataArray = dataElement.getAsJsonArray();
                if (dataArray.size() > 0) {
                    JsonObject firstSong = dataArray.get(0).getAsJsonObject();
                    if (firstSong.has("url") && !firstSong.get("url").isJsonNull()) {
                        String url = firstSong.get("url").getAsString();
                        if (!url.isEmpty()) {
                            // The detail request runs only once a usable URL exists, and an
                            // IOException from it leaves this method before anything is stopped or
                            // started.
                            JsonObject songDetail = getSongDetail(songId);

                            // 指定了玩家时，为该玩家加载歌词
                            if (player != null) {
                                // Lyrics are loaded before the old playback is stopped;
                                // loadLyricsForPlayer logs and swallows any failure, so lyric
                                // problems never block the audio.
                                loadLyricsForPlayer(player, songId);
                            }

                            // The numeric ID becomes the track ID string, which later keys
                            // activePlayers, is parsed back for the cache key and for lyric sync,
                            // and is reported by getPlaybackStatus.
                            return playFromUrl(url, String.valueOf(songId), songDetail, player);
                        }
                    }
                }
            }
        }

        // Covers an error code, a missing or non-array data field, an empty array, and a null or
        // empty url alike.
        return createErrorResult("无法获取歌曲播放链接");
    }

    /**
     * Without a target player, lyrics go to each ServerPlayer that the server yields here whose
     * lyrics are enabled, and the audio device is then created with a null player.
     */
    public JsonObject playSong(long songId, int br) throws IOException {
        // 自动加载所有在线玩家的歌词
        try {
            // When getCurrentServer returns null no lyrics are loaded, but the song still plays.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    // Players whose lyrics are disabled are skipped and get no lyric load for this
                    // song.
                    if (LyricsService.isLyricsEnabled(player)) {
                        loadLyricsForPlayer(player, songId);
                    }
                }
            }
        } catch (Exception e) {
            // An exception thrown while looping stops lyric loading for the remaining players, yet
            // the call below still starts playback.
            System.err.println("自动加载歌词失败: " + e.getMessage());
        }

        // Passing null means no single player's lyrics are loaded again and the device is built
        // without a player.
        return playSong(songId, br, null);
    }

    /**
     * Swallows every exception so that callers in the playback paths never fail because of lyrics.
     */
    private void loadLyricsForPlayer(ServerPlayer player, long songId) {
        try {
            LyricsService.loadAndDisplayLyrics(player, songId);
        } catch (Exception e) {
            System.err.println("加载歌词失败: " + e.getMessage());
        }
    }

    /**
     * Plays from the beginning; the progress threads therefore add 0 to the Player's position.
     */
    public JsonObject playFromUrl(String audioUrl, String trackId, JsonObject songDetail, ServerPlayer player) {
        return playFromUrl(audioUrl, trackId, songDetail, player, 0);
    }

    /**
     * Returns a success result as soon as the loading task is queued, before any audio is opened,
     * so later failures only show up as reset state and log lines. startPosition is an offset in
     * milliseconds added to reported progress; it does not seek the stream.
     */
    public JsonObject playFromUrl(String audioUrl, String trackId, JsonObject songDetail, ServerPlayer player,
            int startPosition) {
        System.out.println("Request to play: " + trackId + " from URL: " + audioUrl + " at position: " + startPosition
                + "ms");

        // 先停止当前播放，确保所有旧的播放器和线程都被清理
        stopCurrentPlayback();

        // 重置暂停位置
        pausePosition = 0;

        // 设置起始位置到 BossBarService
        BossBarService.setStartPosition(startPosition);

        // 如果是从开头播放（startPosition = 0），重新启用自动更新
        if (startPosition == 0) {
            // Only a start from zero turns auto-update back on, because the resume paths turn it
            // off and turn it on again themselves after playFromInputStream returns.
            BossBarService.setAutoUpdateMode(true);
        }

        // These defaults stay in force when songDetail is null or has no songs, or when a field is
        // absent.
        String songName = "未知歌曲";
        String artists = "未知艺人";
        // Milliseconds, the same unit the progress threads use when they add startPosition to the
        // Player's position.
        int duration = 180000; // 默认3分钟

        // Only the first entry of songs is used; a detail reply that lists several IDs would show
        // only the first song's data.
        if (songDetail != null && songDetail.has("songs")) {
            JsonArray songs = songDetail.getAsJsonArray("songs");
            if (!songs.isEmpty()) {
                JsonObject song = songs.get(0).getAsJsonObject();
                if (song.has("name")) {
                    songName = song.get("name").getAsString();
                }
                if (song.has("ar")) {
                    JsonArray artistsArray = song.getAsJsonArray("ar");
                    StringBuilder artistsBuilder = new StringBuilder();
                    for (JsonElement artist : artistsArray) {
                        // Puts a comma between names, so artists named X and Y become "X, Y"; an
                        // empty ar array produces an empty string rather than the default.
                        if (!artistsBuilder.isEmpty()) {
                            artistsBuilder.append(", ");
                        }
                        // Each artist object must carry name, or getAsString throws out of
                        // playFromUrl before the task is submitted.
                        artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                    }
                    artists = artistsBuilder.toString();
                }
                if (song.has("dt")) {
                    // dt replaces the three-minute default and is passed to the BossBar as the
                    // song length.
                    duration = song.get("dt").getAsInt();
                }
            }
        }

        // 在提交线程之前就设置状态，确保API和GUI能立即看到
        final int generation;
        // The generation is read after stopCurrentPlayback has incremented it. For example, the
        // task captures 3; if the user stops before the download ends, the counter becomes 4 and
        // the check before the Player is installed sees 3 != 4 and gives up.
        synchronized (this) {
            currentSongId = trackId;
            isPlaying = true; // 提前设置播放状态
            generation = playbackGeneration;
        }

        // 立即更新 BossBar 为加载状态
        BossBarService.updateSongInfo(songName, artists, startPosition, duration, true);
        BossBarService.setLoadingState(true);

        // Everything slow happens inside this task: cache lookup, a possible full download, device
        // creation and Player construction.
        executorService.submit(() -> {
            try {
                // 初始化音频缓存管理器
                if (audioCacheManager == null) {
                    try {
                        // Built with the configured size limit in megabytes and expiry in hours;
                        // this check-then-assign runs outside any lock.
                        audioCacheManager = new AudioCacheManager(
                                ModConfig.CACHE_MAX_SIZE_MB.get(),
                                ModConfig.CACHE_EXPIRE_HOURS.get());
                    } catch (Exception e) {
                        System.err.println("音频缓存管理器初始化失败: " + e.getMessage());
                        // 如果缓存初始化失败，继续使用网络流
                        audioCacheManager = null;
                    }
                }

                // 尝试从缓存获取音频流
                InputStream audioStream;
                // Both conditions are needed: caching must be enabled in ModConfig and the manager
                // must have been built.
                boolean useCache = ModConfig.ENABLE_AUDIO_CACHE.get() && audioCacheManager != null;

                if (useCache) {
                    try {
                        // 从曲目ID解析歌曲ID，使用固定码率生成缓存键
                        long songId = Long.parseLong(trackId);
                        // Fixed at 128000 whatever br playSong used, so that this key matches the
                        // keys looked up by preloadSong and resumeWithCache.
                        int bitrate = 128000; // 默认码率，可以根据需要调整
                        // The same songId and bitrate always give the same key here, which is how
                        // a later play or resume finds this download.
                        String cacheKey = AudioCacheManager.generateCacheKey(songId, bitrate);

                        // 尝试从缓存获取
                        InputStream cachedStream = audioCacheManager.getCachedAudio(cacheKey);
                        // On a hit the cached stream goes straight to the Player and no network
                        // request is made.
                        if (cachedStream != null) {
                            System.out.println("从缓存播放歌曲: " + trackId);
                            audioStream = cachedStream;
                        } else {
                            // On a miss the whole file is downloaded before playback starts, so
                            // the song is silent until the download ends.
                            System.out.println("下载并缓存歌曲: " + trackId);
                            // 从网络下载并缓存
                            URL url = new URL(audioUrl);
                            // No timeouts are set, so a stalled server keeps this executor thread
                            // waiting.
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                            // 先将音频数据读入内存，然后缓存，最后播放
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            // Reads 8192-byte chunks until read returns -1, collecting the full
                            // body in memory.
                            try (InputStream networkStream = new BufferedInputStream(connection.getInputStream())) {
                                byte[] data = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = networkStream.read(data)) != -1) {
                                    buffer.write(data, 0, bytesRead);
                                }
                            }

                            // A single byte array feeds both the cache write and playback, so the
                            // file is downloaded only once.
                            byte[] audioData = buffer.toByteArray();

                            // 缓存音频数据
                            try (InputStream dataStream = new ByteArrayInputStream(audioData)) {
                                // The exact length goes to the cache along with the data; closing
                                // the temporary stream does not affect the array.
                                audioCacheManager.cacheAudio(cacheKey, dataStream, audioData.length);
                            }

                            // 使用缓存后的数据进行播放
                            audioStream = new ByteArrayInputStream(audioData);
                        }
                    } catch (Exception e) {
                        // Any failure in the cache branch, from a bad track ID to a failed
                        // download or cache write, opens the URL again for direct streaming; if
                        // that fails too, the outer catch clears the state.
                        System.err.println("缓存处理失败，使用原始URL: " + e.getMessage());
                        // 回退到原始URL
                        URL url = new URL(audioUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        audioStream = new BufferedInputStream(connection.getInputStream());
                    }
                } else {
                    // 不使用缓存，直接从网络获取
                    URL url = new URL(audioUrl);
                    // Without the cache the Player decodes while the download is still running, so
                    // playback can start before the file has fully arrived.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    audioStream = new BufferedInputStream(connection.getInputStream());
                }

                // An exception from building the device or the Player lands in the catch below,
                // which also closes audioStream.
                try {

                    // 直接使用通用音频设备
                    UniversalAudioDevice audioDevice = new UniversalAudioDevice(player);
                    // Picks up the current volume field; a setVolume call made during loading
                    // still applies, because this line reads the field when the device is created.
                    audioDevice.setVolume(volume);
                    AudioDevice device = audioDevice;
                    System.out.println("Created universal audio device" +
                            (player != null ? " for player: " + player.m_7755_().getString() : ""));

                    // 测试设备是否能正常打开
                    try {
                        // A trial open and close; a failure is only logged, and the Player below
                        // is still built with the same device.
                        device.open(null);
                        System.out.println("Audio device opened successfully");
                        device.close();
                    } catch (Exception e) {
                        System.err.println("Audio device test failed: " + e.getMessage());
                        e.printStackTrace();
                    }

                    // The Player takes ownership of audioStream from here on; this constructor is
                    // also where an unreadable stream can throw.
                    Player audioPlayer = new Player(audioStream, device);

                    // The generation check and the installation of currentPlayer happen under one
                    // hold of the monitor, so a stop cannot run between them.
                    synchronized (this) {
                        // Stopped, or another song started, while this one was loading. Once
                        // stopped, the BossBar no longer shows loading.
                        if (generation != playbackGeneration) {
                            // Closes this task's Player that was never started, so the stale
                            // stream and device are released.
                            audioPlayer.close();
                            // If a newer song is already loading, isPlaying is true and that
                            // song's loading flag is left alone.
                            if (!isPlaying) {
                                NeteaseCloudMusicAPI.getBossBarService().setLoadingState(false);
                            }
                            return;
                        }
                        // From here on the stop paths can see this Player: stopCurrentPlayback
                        // will close it, and setVolume can reach its device.
                        currentPlayer = audioPlayer;
                        currentAudioDevice = device;
                        // Replaces any earlier Player that was stored under the same track ID.
                        activePlayers.put(trackId, audioPlayer);
                        // 播放状态已在外部提前设置
                        System.out.println("Now playing: " + trackId + ", active players: " + activePlayers.size()
                                + ", isPlaying: " + isPlaying);
                    }

                    // Errors thrown while the thread is created or during the one-second wait are
                    // only logged, because play() may already be running.
                    try {
                        System.out.println("Starting playback...");

                        // 在新线程中播放音频，避免阻塞
                        Thread playbackThread = new Thread(() -> {
                            // Any exception from play() goes to the cleanup catch, which resets
                            // state only if this Player is still current.
                            try {
                                // 启动一个线程来定期更新API进度和歌词同步位置
                                Thread progressThread = new Thread(() -> {
                                    // Ends when isPlaying is false or this player is no longer
                                    // currentPlayer at a check, or the sleep is interrupted.
                                    // stopCurrentPlayback interrupts the playback thread, not this
                                    // one, so exit depends on those checks.
                                    while (!Thread.currentThread().isInterrupted() && isPlaying
                                            && currentPlayer == audioPlayer) {
                                        // A failed update is logged and the loop carries on after
                                        // the next sleep; only an interrupt ends it from inside.
                                        try {
                                            // Updates therefore arrive at most once per second and
                                            // can trail the audio by up to a second.
                                            Thread.sleep(1000); // 每秒更新一次
                                            // Checked again after the sleep, so a stop or song
                                            // change during the sleep suppresses a stale update.
                                            if (isPlaying && currentPlayer == audioPlayer) {
                                                // 使用播放器的实际位置加上起始位置
                                                int actualPosition = audioPlayer.getPosition();
                                                // Reported position = this player's position + the
                                                // offset it started from. Resumed at 60000 ms and
                                                // 5000 ms in gives 65000 ms. Only while this
                                                // player is still currentPlayer.
                                                int currentPosition = actualPosition + startPosition;

                                                // 让BossBarService使用API歌词的进度同步
                                                NeteaseCloudMusicAPI.getBossBarService().syncWithAudioService(
                                                        currentPosition, true);

                                                // 同步行歌词位置
                                                if (currentSongId != null) {
                                                    try {
                                                        // currentSongId is parsed again on each tick because
                                                        // a newer song may have changed it.
                                                        long songId = Long.parseLong(currentSongId);
                                                        NeteaseCloudMusicAPI.getLyricsService().syncWithAudioService(
                                                                currentPosition, true, songId);
                                                    } catch (NumberFormatException e) {
                                                        System.err.println("无效的歌曲ID格式: " + currentSongId);
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // Ends the loop; the other exit is the loop condition
                                            // failing once isPlaying turns false or currentPlayer
                                            // moves on.
                                            break;
                                        } catch (Exception e) {
                                            System.err.println("进度更新错误: " + e.getMessage());
                                        }
                                    }
                                });
                                // A daemon thread, so a lingering progress loop does not keep the
                                // JVM alive.
                                progressThread.setDaemon(true);
                                progressThread.start();

                                // 标记加载完成，开始播放
                                NeteaseCloudMusicAPI.getBossBarService().setLoadingState(false);

                                // Blocks until the stream ends or the Player is closed; after
                                // stopCurrentPlayback closes it, play() returns normally, the
                                // cleanup below finds currentPlayer no longer equal to
                                // audioPlayer, and only the map entry is removed.
                                audioPlayer.play();
                                System.out.println("Playback completed");

                                // 播放完成后的清理工作
                                synchronized (this) {
                                    // True only on a natural end; after a stop or a song change
                                    // this branch is skipped so the newer state is left alone.
                                    if (this.currentPlayer == audioPlayer) {
                                        this.isPlaying = false;
                                        this.currentPlayer = null;
                                        this.currentAudioDevice = null;

                                        // 检查是否需要自动播放下一首
                                        boolean shouldAutoPlayNext = false;
                                        // Auto-play is considered only if a song ID is still set;
                                        // a stop would have cleared it, but reaching here means no
                                        // stop intervened.
                                        if (this.currentSongId != null) {
                                            // 检查是否有歌单在播放
                                            try {
                                                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                                                if (server != null) {
                                                    // The first ServerPlayer whose playlist state is
                                                    // playing and has a next track is enough to switch
                                                    // auto-play on.
                                                    for (ServerPlayer onlinePlayer : server.m_6846_()
                                                            .m_11314_()) {
                                                        PlaylistPlayerService.PlaylistState state = NeteaseCloudMusicAPI
                                                                .getPlaylistPlayerService()
                                                                .getPlayerPlaylist(onlinePlayer);
                                                        // A null state means that player has no playlist, so
                                                        // the player is skipped.
                                                        if (state != null && state.isPlaying() && state.hasNext()) {
                                                            shouldAutoPlayNext = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                System.err.println("检查自动播放状态失败: " + e.getMessage());
                                            }
                                        }

                                        // 只有在不自动播放下一首时才重置 BossBar
                                        if (!shouldAutoPlayNext) {
                                            // Clearing the BossBar is skipped when a next song
                                            // will immediately fill it again.
                                            NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0,
                                                    false);
                                        }

                                        // Cleared before autoPlayNext so the next song's
                                        // playFromUrl installs its own ID.
                                        this.currentSongId = null; // 清除歌曲ID
                                        System.out.println("Playback finished and reset: " + trackId + ", isPlaying: "
                                                + isPlaying + ", autoPlayNext: " + shouldAutoPlayNext);

                                        // 尝试自动播放下一首歌曲
                                        if (shouldAutoPlayNext) {
                                            // Runs while this thread still holds the monitor;
                                            // playFromUrl, called from there, enters
                                            // stopCurrentPlayback reentrantly on this same thread.
                                            try {
                                                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                                                if (server != null) {
                                                    for (ServerPlayer onlinePlayer : server.m_6846_()
                                                            .m_11314_()) {
                                                        // Called for each ServerPlayer, not only the one
                                                        // that was found, so every player's playlist service
                                                        // decides whether to move on.
                                                        NeteaseCloudMusicAPI.getPlaylistPlayerService()
                                                                .autoPlayNext(onlinePlayer);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // An exception here can leave a song already started
                                                // by an earlier autoPlayNext call in place while the
                                                // BossBar is cleared.
                                                System.err.println("自动播放下一首失败: " + e.getMessage());
                                                // 如果自动播放失败，重置 BossBar
                                                NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0,
                                                        false);
                                            }
                                        }
                                    }
                                    // The entry for trackId is removed even when this Player is no
                                    // longer current, so a newer Player stored under the same ID
                                    // is dropped from the map too.
                                    activePlayers.remove(trackId);
                                    System.out.println(
                                            "Playback finished: " + trackId + ", active players: " + activePlayers.size()
                                                    + ", isPlaying: " + isPlaying);
                                }

                            } catch (Exception e) {
                                // Reached when decoding fails during play() or when auto-play
                                // checking throws something that was not caught inside.
                                System.err.println("播放过程中发生错误: " + e.getMessage());
                                e.printStackTrace();

                                // 发生错误时的清理工作
                                synchronized (this) {
                                    // The same ownership check as the normal end, so an error in a
                                    // replaced Player cannot clear a newer song's state.
                                    if (this.currentPlayer == audioPlayer) {
                                        this.isPlaying = false;
                                        this.currentPlayer = null;
                                        this.currentAudioDevice = null;
                                        this.currentSongId = null;
                                        // 重置 BossBar
                                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                                    }
                                    activePlayers.remove(trackId);
                                }
                            }
                        });

                        // A daemon thread, so playback alone does not keep the JVM running at
                        // shutdown.
                        playbackThread.setDaemon(true);
                        synchronized (this) {
                            // Stored before start() so a stop arriving at once can still interrupt
                            // this thread.
                            this.currentPlaybackThread = playbackThread;
                        }
                        // From here the executor task only waits; the song itself plays on this
                        // thread.
                        playbackThread.start();

                        // 等待一小段时间确认播放开始
                        Thread.sleep(1000);

                    } catch (Exception e) {
                        // Includes an interrupt of the one-second wait; state is deliberately left
                        // as it is because play() may still be running.
                        System.err.println("播放过程中发生错误: " + e.getMessage());
                        e.printStackTrace();
                        // 不要在这里设置 isPlaying = false，因为播放可能正在进行中
                        // 只有在播放真正结束时才重置状态
                    }

                } catch (Exception e) {
                    // Reached when device or Player creation throws. The opened stream is closed,
                    // and state is cleared unless a newer playback has started since.
                    System.err.println("JavaZoom播放器也失败: " + e.getMessage());
                    try {
                        // Closing the stream releases the connection or the in-memory copy that
                        // the Player never took over.
                        audioStream.close();
                    } catch (IOException ignored) {
                    }
                    synchronized (this) {
                        // Captured 5 with the counter now 6: if a new song made it 6 and is
                        // loading, isPlaying is true and this returns; if a plain stop made it 6,
                        // isPlaying is false and the reset below still runs.
                        if (generation != playbackGeneration && isPlaying) {
                            return;
                        }
                        this.isPlaying = false;
                        this.currentPlayer = null;
                        this.currentSongId = null; // 清除歌曲ID
                        activePlayers.remove(trackId);
                        // 重置 BossBar
                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                    }
                }

            } catch (Exception e) {
                // Reached when opening the stream fails, for example a bad URL or a connection
                // error, before any Player exists.
                System.err.println("播放失败: " + e.getMessage());
                synchronized (this) {
                    // The same test as the inner catch: leave alone a newer playback that is
                    // active, otherwise reset.
                    if (generation != playbackGeneration && isPlaying) {
                        return;
                    }
                    this.isPlaying = false;
                    this.currentPlayer = null;
                    this.currentSongId = null; // 清除歌曲ID
                    activePlayers.remove(trackId);
                    // 重置 BossBar
                    NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                }
            }
        });

        return createSuccessResult("开始播放: " + trackId);
    }

    /**
     * Pausing closes the Player outright and remembers the position; resume later builds a new
     * Player from a skipped stream.
     */
    public JsonObject pause() {
        synchronized (this) {
            System.out.println("Pause requested - currentPlayer: " + currentPlayer + ", isPlaying: " + isPlaying
                    + ", playbackThread: " + currentPlaybackThread + ", activePlayers: " + activePlayers.size());

            // While a song is still loading, currentPlayer is null, so a pause during the download
            // returns the error result.
            if (currentPlayer != null && isPlaying) {
                System.out.println("Pausing playback");

                // 获取当前的绝对位置，包括起始位置
                int currentStartPosition = BossBarService.getStartPosition();
                // Must be set before stopCurrentPlayback, which syncs the BossBar to
                // pausePosition; for example a resume that started at 60000 ms, 5000 ms in, stores
                // 65000.
                pausePosition = currentPlayer.getPosition() + currentStartPosition;
                // The value logged is what resume later passes on as the start position.
                System.out.println("Paused at position: " + pausePosition + "ms (absolute)");

                // 停止播放但不重置歌曲信息
                stopCurrentPlayback(); // 使用统一的停止方法，确保所有组件都被清理

                // 同步行歌词暂停状态
                if (currentSongId != null) {
                    // stopCurrentPlayback has just synced lyrics to 0, so this puts them back at
                    // the paused point.
                    try {
                        long songId = Long.parseLong(currentSongId);
                        // Passes false, so the lyric display holds at pausePosition instead of
                        // advancing.
                        LyricsService.syncWithAudioService(pausePosition, false, songId);
                    } catch (NumberFormatException e) {
                        System.err.println("无效的歌曲ID格式: " + currentSongId);
                    }
                }

                // 通知API进度更新暂停状态
                BossBarService.setAutoUpdateMode(false);
                // Auto-update is turned off first so that the BossBar stays at the paused
                // position.
                BossBarService.syncWithAudioService(pausePosition, false);

                // currentSongId survives the pause, which is the condition resume checks.
                return createSuccessResult("播放已暂停");
            }
            return createErrorResult("没有正在播放的音频");
        }
    }

    /**
     * Works only after a pause: stop, a finished song and failures all clear currentSongId, and
     * while a song is playing isPlaying is true.
     */
    public JsonObject resume(ServerPlayer player) {
        synchronized (this) {
            System.out.println("Resume requested - currentSongId: " + currentSongId + ", isPlaying: " + isPlaying
                    + ", pausePosition: " + pausePosition + "ms");

            // Both must hold: a remembered song ID and no playback in progress, including none
            // that is loading.
            if (currentSongId != null && !isPlaying) {
                System.out.println("Resuming playback: " + currentSongId + " from position: " + pausePosition + "ms");

                // 获取歌曲URL和详情
                try {
                    // The URL is always requested at 128000, matching the fixed bitrate that the
                    // byte-skip estimate uses; both HTTP calls run while this object's monitor is
                    // held, so other synchronized methods wait for them.
                    JsonObject urlResult = getSongUrl(Long.parseLong(currentSongId), 128000);
                    JsonObject songDetail = getSongDetail(Long.parseLong(currentSongId));

                    // The same checks as playSong; any failure returns "无法获取歌曲链接" and leaves
                    // pausePosition untouched for another attempt.
                    if (urlResult.has("code") && urlResult.get("code").getAsInt() == 200 && urlResult.has("data")) {
                        JsonElement dataElement = urlResult.get("data");

                        if (dataElement.isJsonArray()) {
                            JsonArray dataArray = dataElement.getAsJsonArray();
                            if (!dataArray.isEmpty()) {
                                JsonObject firstSong = dataArray.get(0).getAsJsonObject();
                                if (firstSong.has("url") && !firstSong.get("url").isJsonNull()) {
                                    String url = firstSong.get("url").getAsString();
                                    if (!url.isEmpty()) {
                                        // 恢复播放时重新加载歌词
                                        if (player != null) {
                                            // Lyrics are loaded again only for the given player;
                                            // with null no player gets a new load.
                                            loadLyricsForPlayer(player, Long.parseLong(currentSongId));
                                        }

                                        // 同步行歌词恢复状态
                                        try {
                                            // Lyrics are synced to the paused point before the
                                            // audio exists, so the text is in place when sound
                                            // resumes.
                                            LyricsService.syncWithAudioService(pausePosition, true,
                                                    Long.parseLong(currentSongId));
                                        } catch (NumberFormatException e) {
                                            System.err.println("无效的歌曲ID格式: " + currentSongId);
                                        }

                                        // 通知API进度更新恢复状态
                                        BossBarService.setAutoUpdateMode(false);
                                        // The BossBar shows the resume point at once;
                                        // resumeWithCache re-enables auto-update once playback has
                                        // been queued.
                                        BossBarService.syncWithAudioService(pausePosition, true);

                                        // 从暂停位置开始播放，使用缓存
                                        return resumeWithCache(url, currentSongId, songDetail, player,
                                                pausePosition);
                                    }
                                }
                            }
                        }
                    }
                    // Reached when the reply lacks a usable URL; the song ID and the pause
                    // position are both kept.
                    return createErrorResult("无法获取歌曲链接");
                } catch (Exception e) {
                    // Catches a NumberFormatException or an IOException from either request.
                    return createErrorResult("恢复播放失败: " + e.getMessage());
                }
            }
            // Also returned when a song is already playing or loading.
            return createErrorResult("无法恢复播放");
        }
    }

    /**
     * Unlike pause, this forgets the song and the position, so resume cannot continue afterwards.
     */
    public JsonObject stop() {
        System.out.println("Stopping all playback and clearing song ID");

        synchronized (this) {
            // Runs inside this method's own lock; stopCurrentPlayback re-enters the monitor on the
            // same thread.
            stopCurrentPlayback(); // 使用统一的停止方法，确保所有组件都被清理
            currentSongId = null; // 清除歌曲ID
            // stopCurrentPlayback has already synced the BossBar to the old pausePosition; the
            // sync to 0 below replaces that value.
            pausePosition = 0; // 重置暂停位置

            // 通知API进度停止并重新启用自动更新
            BossBarService.setAutoUpdateMode(true);
            // The false flag reports that nothing is playing, at position 0.
            BossBarService.syncWithAudioService(0, false);
        }

        return createSuccessResult("播放已停止");
    }

    /**
     * Prefers a cached copy, skips bytes that roughly match startPosition, and plays the rest with
     * startPosition as the progress offset. Any exception outside the cache branch restarts the
     * song from 0 through playFromUrl.
     */
    private JsonObject resumeWithCache(String audioUrl, String trackId, JsonObject songDetail, ServerPlayer player,
            int startPosition) {
        System.out.println("Resuming with cache from position: " + startPosition + "ms");

        try {
            // 初始化音频缓存管理器
            if (audioCacheManager == null) {
                try {
                    // Same lazy creation as in playFromUrl, so a resume can be the first thing
                    // that builds the manager.
                    audioCacheManager = new AudioCacheManager(
                            ModConfig.CACHE_MAX_SIZE_MB.get(),
                            ModConfig.CACHE_EXPIRE_HOURS.get());
                } catch (Exception e) {
                    System.err.println("音频缓存管理器初始化失败: " + e.getMessage());
                    audioCacheManager = null;
                }
            }

            // With caching disabled or no manager, the network path below is taken.
            boolean useCache = ModConfig.ENABLE_AUDIO_CACHE.get() && audioCacheManager != null;
            InputStream audioStream = null;

            if (useCache) {
                try {
                    // The key uses the same fixed 128000 as playback and preload, so a song played
                    // once before can resume without the network.
                    long songId = Long.parseLong(trackId);
                    int bitrate = 128000;
                    String cacheKey = AudioCacheManager.generateCacheKey(songId, bitrate);

                    // 尝试从缓存获取
                    audioStream = audioCacheManager.getCachedAudio(cacheKey);
                    // A null stream means a cache miss and leads to the network path.
                    if (audioStream != null) {
                        System.out.println("从缓存恢复播放歌曲: " + trackId);
                        // 计算需要跳过的字节数
                        long bytesToSkip = calculateAccurateSkipBytes(startPosition, bitrate);
                        // The skip is an estimate at 128000 bits per second; on files encoded at
                        // another rate, playback resumes at a different point than the one shown.
                        System.out.println("需要跳过 " + bytesToSkip + " 字节");

                        // 跳过指定字节数
                        long skipped = 0;
                        // skip may return fewer bytes than requested, so the loop asks again; a
                        // return of 0, for example at the end of a shorter file, ends the loop
                        // early.
                        while (skipped < bytesToSkip) {
                            long remaining = bytesToSkip - skipped;
                            long actuallySkipped = audioStream.skip(remaining);
                            if (actuallySkipped == 0) {
                                break;
                            }
                            skipped += actuallySkipped;
                        }
                        System.out.println("实际跳过 " + skipped + " 字节");

                        // playFromInputStream takes over the stream, closes it on failure, and
                        // stops any current playback itself.
                        JsonObject result = playFromInputStream(audioStream, trackId, songDetail, player,
                                startPosition);
                        // Undoes the setAutoUpdateMode(false) that resume applied before calling
                        // this method.
                        BossBarService.setAutoUpdateMode(true);
                        return result;
                    }
                } catch (Exception e) {
                    // A cache failure here is not fatal; control continues to the network path
                    // below.
                    System.err.println("缓存处理失败: " + e.getMessage());
                }
            }

            // 如果缓存不可用，使用网络请求
            System.out.println("缓存不可用，使用网络请求恢复播放");
            // Reached on a cache miss, a disabled cache or a cache error.
            URL url = new URL(audioUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // 计算需要跳过的字节数
            long bytesToSkip = calculateAccurateSkipBytes(startPosition, 128000);
            // For example startPosition 65000 gives 65 × 16000 = 1,040,000 bytes to discard.
            System.out.println("需要跳过 " + bytesToSkip + " 字节");

            // 跳过指定字节数 - 创建新的输入流
            InputStream originalStream = new BufferedInputStream(connection.getInputStream());
            long skipped = 0;
            // Skipping a network stream still reads and discards those bytes, so a late resume
            // point downloads everything before it.
            while (skipped < bytesToSkip) {
                long remaining = bytesToSkip - skipped;
                long actuallySkipped = originalStream.skip(remaining);
                if (actuallySkipped == 0) {
                    break; // 无法继续跳过，退出循环
                }
                skipped += actuallySkipped;
            }
            System.out.println("实际跳过 " + skipped + " 字节");

            // The stream is positioned part-way into the file; the decoder is given the rest and
            // the start offset for reporting.
            JsonObject result = playFromInputStream(originalStream, trackId, songDetail, player, startPosition);
            BossBarService.setAutoUpdateMode(true);
            return result;

        } catch (Exception e) {
            // Covers URL and connection failures as well as errors thrown by playFromInputStream.
            System.err.println("恢复播放失败: " + e.getMessage());
            e.printStackTrace();

            // 如果跳过失败，退回到重新开始播放
            try {
                // Falls back to a fresh start at 0; playFromUrl turns auto-update back on itself
                // because its startPosition is 0.
                return playFromUrl(audioUrl, trackId, songDetail, player, 0);
            } catch (Exception ex) {
                // Reached only if playFromUrl itself throws, for example a
                // RejectedExecutionException after shutdown.
                BossBarService.setAutoUpdateMode(true);
                return createErrorResult("恢复播放失败: " + ex.getMessage());
            }
        }
    }

    /**
     * The network-only form of resumeWithCache: it reopens the URL, skips the estimated bytes and
     * hands the stream to playFromInputStream, restarting from 0 on failure.
     */
    private JsonObject resumeFromPosition(String audioUrl, String trackId, JsonObject songDetail, ServerPlayer player,
            int startPosition) {
        System.out.println("Resuming from position: " + startPosition + "ms");

        try {
            // 重新打开流
            URL url = new URL(audioUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // 计算需要跳过的字节数
            long bytesToSkip = calculateAccurateSkipBytes(startPosition, 128000);
            // At 128000 bits per second, 16000 bytes are skipped for every second of
            // startPosition.
            System.out.println("需要跳过 " + bytesToSkip + " 字节");

            // 跳过指定字节数 - 创建新的输入流
            InputStream originalStream = new BufferedInputStream(connection.getInputStream());
            long skipped = 0;
            // Stops early when skip returns 0, so a position past the end of the file leaves the
            // stream at its end.
            while (skipped < bytesToSkip) {
                long remaining = bytesToSkip - skipped;
                long actuallySkipped = originalStream.skip(remaining);
                if (actuallySkipped == 0) {
                    break; // 无法继续跳过，退出循环
                }
                skipped += actuallySkipped;
            }
            System.out.println("实际跳过 " + skipped + " 字节");

            // startPosition is passed on so the progress threads report absolute positions.
            JsonObject result = playFromInputStream(originalStream, trackId, songDetail, player, startPosition);
            BossBarService.setAutoUpdateMode(true);
            return result;

        } catch (Exception e) {
            System.err.println("恢复播放失败: " + e.getMessage());
            e.printStackTrace();

            // 如果跳过失败，退回到重新开始播放
            try {
                // Falls back to playing from the start, as resumeWithCache does.
                return playFromUrl(audioUrl, trackId, songDetail, player, 0);
            } catch (Exception ex) {
                BossBarService.setAutoUpdateMode(true);
                return createErrorResult("恢复播放失败: " + ex.getMessage());
            }
        }
    }

    /**
     * The value is stored for future devices and applied at once only when a UniversalAudioDevice
     * is playing.
     */
    public JsonObject setVolume(float volume) {
        // Clamps the value into range: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        float newVolume = Math.max(0.0f, Math.min(1.0f, volume));
        // Written before the lock is taken, so a song loading at this moment may still pick up
        // either the old or the new value.
        this.volume = newVolume;

        // 实时设置当前播放的音量
        synchronized (this) {
            // While a song loads, currentAudioDevice is still null and nothing changes at once;
            // the new device reads the field when it is created.
            if (currentAudioDevice != null && isPlaying) {
                // 如果当前设备是UniversalAudioDevice，直接设置音量
                if (currentAudioDevice instanceof UniversalAudioDevice device) {
                    // Adjusts the device that is playing without restarting the Player.
                    device.setVolume(newVolume);
                    System.out.println("Volume changed to: " + newVolume + " (real-time adjustment applied)");
                }
            }
        }

        // Reports the clamped value, not the argument.
        return createSuccessResult("音量设置为: " + this.volume);
    }

    /**
     * Calling getCurrentPosition re-enters the monitor on this thread, so every field comes from
     * one consistent moment.
     */
    public JsonObject getPlaybackStatus() {
        synchronized (this) {
            JsonObject status = new JsonObject();
            status.addProperty("isPlaying", isPlaying);
            // "无" stands in the JSON for no song, so the field is never JSON null.
            status.addProperty("currentSongId", currentSongId != null ? currentSongId : "无");
            status.addProperty("volume", volume);
            status.addProperty("activePlayers", activePlayers.size());
            // While playing this is the Player's own position; after a pause it is the absolute
            // pausePosition.
            status.addProperty("currentPosition", getCurrentPosition());
            return createSuccessResult(status);
        }
    }

    /**
     * The two branches count from different origins: Player.getPosition counts from where the
     * current stream began, while pausePosition includes the resume offset.
     */
    public int getCurrentPosition() {
        synchronized (this) {
            // 获取播放器的实际位置
            if (currentPlayer != null && isPlaying) {
                // A resumed song started at 60000 ms and playing 5000 ms reports 5000 here,
                // whereas the progress threads report 65000.
                return currentPlayer.getPosition();
            }
            // 如果没有播放器，返回暂停位置
            return pausePosition;
        }
    }

    /**
     * br is sent unchanged; callers read code and data from the returned JSON themselves.
     */
    public JsonObject getSongUrl(long id, int br) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("br", String.valueOf(br));
        // The relative path song/url is resolved by HttpClientUtil, and its IOException propagates
        // to the caller.
        return HttpClientUtil.get("song/url", params);
    }

    /**
     * Sends a single ID under ids; callers read the songs array and use its first entry.
     */
    public JsonObject getSongDetail(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("ids", String.valueOf(id));
        // An IOException propagates; playSong lets it escape, while resume catches it.
        return HttpClientUtil.get("song/detail", params);
    }

    /**
     * Saves the song's audio at br to savePath, creating its folder.
     */
    public JsonObject downloadSong(long songId, int br, String savePath) {
        try {
            // A null URL means the reply had no usable link and nothing is written.
            String url = getPlayableUrl(songId, br);
            if (url == null) {
                return createErrorResult("无法获取歌曲下载链接");
            }
            // Made absolute so that getParent returns the folder even for a bare file name.
            java.nio.file.Path target = java.nio.file.Paths.get(savePath).toAbsolutePath();
            // Creates any missing folders; folders that already exist are not an error.
            java.nio.file.Files.createDirectories(target.getParent());
            try (InputStream in = openAudioStream(url)) {
                // REPLACE_EXISTING overwrites a file already at the path; a failure part-way can
                // leave a partial file behind.
                java.nio.file.Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return createSuccessResult("歌曲已下载到: " + target);
        } catch (Exception e) {
            return createErrorResult("下载失败: " + e.getMessage());
        }
    }

    /**
     * Stores the song in the audio cache under the 128000 key that playback looks up.
     */
    public JsonObject preloadSong(long songId, int br) {
        // Unlike the playback paths, a failure to build the cache manager here is returned as an
        // error result.
        try {
            // Shares the lazily created manager with playback, so a preload can be the first use.
            if (audioCacheManager == null) {
                audioCacheManager = new AudioCacheManager(
                        ModConfig.CACHE_MAX_SIZE_MB.get(),
                        ModConfig.CACHE_EXPIRE_HOURS.get());
            }
            // Keyed at 128000 even when br differs, so the entry is found by playFromUrl and
            // resumeWithCache.
            String cacheKey = AudioCacheManager.generateCacheKey(songId, 128000);
            InputStream cached = audioCacheManager.getCachedAudio(cacheKey);
            if (cached != null) {
                // The hit is only a presence check, so the opened stream is closed at once.
                cached.close();
                return createSuccessResult("歌曲已在缓存中: " + songId);
            }
            // The link is fetched only on a cache miss, which saves the song/url request for
            // cached songs.
            String url = getPlayableUrl(songId, br);
            if (url == null) {
                return createErrorResult("无法获取歌曲播放链接");
            }
            try (InputStream in = openAudioStream(url)) {
                // -1 goes in as the length because the size of a network stream is not known in
                // advance.
                audioCacheManager.cacheAudio(cacheKey, in, -1);
            }
            return createSuccessResult("歌曲已预加载: " + songId);
        } catch (Exception e) {
            return createErrorResult("预加载失败: " + e.getMessage());
        }
    }

    /**
     * The first url of a code 200 song/url reply, or null when it has none.
     */
    private String getPlayableUrl(long songId, int br) throws IOException {
        JsonObject urlResult = getSongUrl(songId, br);
        // Every condition must hold before the array is read, so a missing or empty data field
        // returns null instead of throwing.
        if (urlResult.has("code") && urlResult.get("code").getAsInt() == 200 && urlResult.has("data")
                && urlResult.get("data").isJsonArray() && !urlResult.getAsJsonArray("data").isEmpty()) {
            JsonObject firstSong = urlResult.getAsJsonArray("data").get(0).getAsJsonObject();
            // A JSON null and an empty string both count as no URL.
            if (firstSong.has("url") && !firstSong.get("url").isJsonNull()
                    && !firstSong.get("url").getAsString().isEmpty()) {
                return firstSong.get("url").getAsString();
            }
        }
        return null;
    }

    /**
     * The caller owns the returned stream and closes it, as both callers do with
     * try-with-resources.
     */
    private InputStream openAudioStream(String audioUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(audioUrl).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Buffered, and the connection is opened as soon as getInputStream is called; an HTTP
        // error code comes back as an IOException.
        return new BufferedInputStream(connection.getInputStream());
    }

    /**
     * Called at the start of every new playback and by pause, stop and shutdown; it leaves
     * currentSongId and pausePosition alone, which is what pause relies on.
     */
    private void stopCurrentPlayback() {
        synchronized (this) {
            System.out.println("Stopping current playback, active players: " + activePlayers.size()
                    + ", playbackThread: " + currentPlaybackThread);

            // 停止播放线程
            if (currentPlaybackThread != null) {
                try {
                    // Interrupting ends the one-second wait in the executor task; a thread blocked
                    // in play() is stopped by closing the Player below.
                    currentPlaybackThread.interrupt();
                    System.out.println("Playback thread interrupted");
                } catch (Exception e) {
                    System.err.println("Error interrupting playback thread: " + e.getMessage());
                }
                currentPlaybackThread = null;
            }

            // 停止播放器
            if (currentPlayer != null) {
                // Closing makes play() return on the playback thread; that thread then sees
                // currentPlayer no longer equal to its Player and skips the shared reset.
                currentPlayer.close();
                currentPlayer = null;
            }

            // 重置播放状态（在这里统一设置）
            this.isPlaying = false;
            // Every stop moves the generation on, so any loading task holding the old number
            // discards its Player instead of installing it.
            playbackGeneration++;

            // 同步歌词停止状态
            if (currentSongId != null) {
                try {
                    long songId = Long.parseLong(currentSongId);
                    // Lyrics reset to 0 here; pause then syncs them again to pausePosition.
                    LyricsService.syncWithAudioService(0, false, songId);
                } catch (NumberFormatException e) {
                    System.err.println("无效的歌曲ID格式: " + currentSongId);
                }
            }

            // 停止所有活跃的播放器
            for (Player player : activePlayers.values()) {
                // Each Player is closed separately, so one failing close still lets the rest
                // close.
                try {
                    // Closes Players from earlier songs that were never removed, as well as the
                    // current one again.
                    player.close();
                } catch (Exception e) {
                    System.err.println("关闭播放器失败: " + e.getMessage());
                }
            }
            // After this the map is empty, and getPlaybackStatus reports 0 active players until
            // the next Player is installed.
            activePlayers.clear();

            // 将 BossBar 进度同步到暂停位置
            BossBarService.syncWithAudioService(pausePosition, false);

            // 重置起始位置
            BossBarService.setStartPosition(0);
        }
    }

    /**
     * Stops playback first so the daemon threads end their loops, then lets the executor finish
     * queued tasks while refusing new ones.
     */
    public void shutdown() {
        stopCurrentPlayback();
        // After this, playFromUrl would throw RejectedExecutionException on submit until init
        // runs.
        executorService.shutdown();
    }

    /**
     * Safe to call repeatedly: a pool that is still running is kept.
     */
    public void init() {
        // 重新初始化线程池（如果之前被关闭了）
        if (executorService.isShutdown() || executorService.isTerminated()) {
            this.executorService = Executors.newCachedThreadPool();
            System.out.println("AudioService线程池已重新初始化");
        }
    }

    /**
     * 按码率估算播放位置对应的字节数
     */
    private long calculateAccurateSkipBytes(int positionMs, int bitrate) {
        // 每秒字节数 = 码率 / 8
        double bytesPerSecond = bitrate / 8.0;
        // Assumes a constant bitrate: 90000 ms at 128000 bits per second is 90 × 16000 = 1,440,000
        // bytes; at 0 ms it is 0.
        return (long) ((positionMs / 1000.0) * bytesPerSecond);
    }

    /**
     * Like playFromUrl, but it plays a stream that has already been opened and positioned, and it
     * sets the song ID and isPlaying only once its Player is installed. It takes ownership of
     * audioStream and closes it if building the Player fails.
     */
    private JsonObject playFromInputStream(InputStream audioStream, String trackId, JsonObject songDetail,
            ServerPlayer player, int startPosition) {
        System.out.println("Playing from input stream: " + trackId + " from position: " + startPosition + "ms");

        // 先停止当前播放，确保所有旧的播放器和线程都被清理
        stopCurrentPlayback();
        // Captured after the increment in stopCurrentPlayback, so a later stop or song change
        // makes this task drop its Player.
        final int generation = playbackGeneration;

        // 重置暂停位置
        pausePosition = 0;

        // 设置起始位置到 BossBarService
        BossBarService.setStartPosition(startPosition);

        // 如果是从开头播放（startPosition = 0），重新启用自动更新
        if (startPosition == 0) {
            // The resume paths pass a non-zero position, so this only fires for a zero start.
            BossBarService.setAutoUpdateMode(true);
        }

        String songName = "未知歌曲";
        String artists = "未知艺人";
        int duration = 180000; // 默认3分钟

        // The same parsing as playFromUrl: the first song's name, its artists joined by ", ", and
        // dt as the length.
        if (songDetail != null && songDetail.has("songs")) {
            JsonArray songs = songDetail.getAsJsonArray("songs");
            if (songs.size() > 0) {
                JsonObject song = songs.get(0).getAsJsonObject();
                if (song.has("name")) {
                    songName = song.get("name").getAsString();
                }
                if (song.has("ar")) {
                    JsonArray artistsArray = song.getAsJsonArray("ar");
                    StringBuilder artistsBuilder = new StringBuilder();
                    for (JsonElement artist : artistsArray) {
                        if (artistsBuilder.length() > 0) {
                            artistsBuilder.append(", ");
                        }
                        artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                    }
                    artists = artistsBuilder.toString();
                }
                if (song.has("dt")) {
                    duration = song.get("dt").getAsInt();
                }
            }
        }

        // No loading flag is set before this task, so the BossBar keeps what the resume path
        // showed until the playback thread starts.
        executorService.submit(() -> {
            try {
                try {

                    // 直接使用通用音频设备
                    UniversalAudioDevice audioDevice = new UniversalAudioDevice(player);
                    // The current volume field is read when the device is created, so setVolume
                    // calls made before this point are applied.
                    audioDevice.setVolume(volume);
                    AudioDevice device = audioDevice;
                    System.out.println("Created universal audio device" +
                            (player != null ? " for player: " + player.m_7755_().getString() : ""));

                    // 测试设备是否能正常打开
                    try {
                        device.open(null);
                        System.out.println("Audio device opened successfully");
                        device.close();
                    } catch (Exception e) {
                        System.err.println("Audio device test failed: " + e.getMessage());
                        e.printStackTrace();
                    }

                    // Creating the Player can throw on a stream whose skipped position leaves
                    // unreadable data; the catch below closes the stream.
                    Player audioPlayer = new Player(audioStream, device);

                    synchronized (this) {
                        // A stale task closes its Player and returns without touching the BossBar,
                        // unlike playFromUrl's version.
                        if (generation != playbackGeneration) {
                            audioPlayer.close();
                            return;
                        }
                        currentPlayer = audioPlayer;
                        currentAudioDevice = device;
                        // Sets the ID again here, because another song may have replaced it while
                        // this task waited.
                        currentSongId = trackId;
                        // Until this point isPlaying is false, so pause and getCurrentPosition
                        // treat the song as not playing while it loads.
                        isPlaying = true;
                        // Recorded with the same track ID key that playFromUrl uses, so a later
                        // stop closes this Player too.
                        activePlayers.put(trackId, audioPlayer);
                        System.out.println("Now playing: " + trackId + ", active players: " + activePlayers.size()
                                + ", isPlaying: " + isPlaying);
                    }

                    try {
                        System.out.println("Starting playback from position: " + startPosition + "ms...");

                        // 在新线程中播放音频，避免阻塞
                        Thread playbackThread = new Thread(() -> {
                            try {
                                // 启动进度更新线程
                                Thread progressThread = new Thread(() -> {
                                    // Ends under the same conditions as playFromUrl's progress
                                    // loop: a stop, a song change or an interrupt.
                                    while (!Thread.currentThread().isInterrupted() && isPlaying
                                            && currentPlayer == audioPlayer) {
                                        try {
                                            Thread.sleep(1000); // 每秒更新一次
                                            if (isPlaying && currentPlayer == audioPlayer) {
                                                // 使用播放器的实际位置加上起始位置
                                                int actualPosition = audioPlayer.getPosition();
                                                // A resume at 65000 ms with the Player at 3000 ms
                                                // reports 68000 ms to the BossBar and the lyrics.
                                                int currentPosition = actualPosition + startPosition;

                                                // 让BossBarService使用API歌词的进度同步
                                                BossBarService.syncWithAudioService(currentPosition, true);

                                                // 同步行歌词位置
                                                if (currentSongId != null) {
                                                    try {
                                                        long songId = Long.parseLong(currentSongId);
                                                        LyricsService.syncWithAudioService(currentPosition, true,
                                                                songId);
                                                    } catch (NumberFormatException e) {
                                                        System.err.println("无效的歌曲ID格式: " + currentSongId);
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            break;
                                        } catch (Exception e) {
                                            System.err.println("进度更新错误: " + e.getMessage());
                                        }
                                    }
                                });
                                progressThread.setDaemon(true);
                                progressThread.start();

                                // 标记加载完成，开始播放
                                NeteaseCloudMusicAPI.getBossBarService().setLoadingState(false);

                                // Blocks until the stream ends or stopCurrentPlayback closes this
                                // Player; both lead to the cleanup below.
                                audioPlayer.play();
                                System.out.println("Playback completed");

                                // 播放完成后的清理工作
                                synchronized (this) {
                                    // On a natural end this Player is still current, so the song
                                    // ID is cleared and auto-play may start the next track.
                                    if (this.currentPlayer == audioPlayer) {
                                        this.isPlaying = false;
                                        this.currentPlayer = null;
                                        this.currentAudioDevice = null;

                                        // 检查是否需要自动播放下一首
                                        boolean shouldAutoPlayNext = false;
                                        if (this.currentSongId != null) {
                                            // 检查是否有歌单在播放
                                            try {
                                                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                                                if (server != null) {
                                                    for (ServerPlayer onlinePlayer : server.m_6846_().m_11314_()) {
                                                        PlaylistPlayerService.PlaylistState state = NeteaseCloudMusicAPI
                                                                .getPlaylistPlayerService()
                                                                .getPlayerPlaylist(onlinePlayer);
                                                        if (state != null && state.isPlaying() && state.hasNext()) {
                                                            // Any player with a playlist that is playing and has
                                                            // a next track switches auto-play on.
                                                            shouldAutoPlayNext = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                System.err.println("检查自动播放状态失败: " + e.getMessage());
                                            }
                                        }

                                        // 只有在不自动播放下一首时才重置 BossBar
                                        if (!shouldAutoPlayNext) {
                                            NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0,
                                                    false);
                                        }

                                        this.currentSongId = null; // 清除歌曲ID
                                        System.out.println("Playback finished and reset: " + trackId + ", isPlaying: "
                                                + isPlaying + ", autoPlayNext: " + shouldAutoPlayNext);

                                        // 尝试自动播放下一首歌曲
                                        if (shouldAutoPlayNext) {
                                            try {
                                                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                                                if (server != null) {
                                                    for (ServerPlayer onlinePlayer : server.m_6846_().m_11314_()) {
                                                        // Each online player is offered the next track, and
                                                        // this happens while this thread holds the monitor.
                                                        NeteaseCloudMusicAPI.getPlaylistPlayerService()
                                                                .autoPlayNext(onlinePlayer);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                System.err.println("自动播放下一首失败: " + e.getMessage());
                                                // 如果自动播放失败，重置 BossBar
                                                NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0,
                                                        false);
                                            }
                                        }
                                    }
                                    // Removed whether or not this Player was still current.
                                    activePlayers.remove(trackId);
                                    System.out.println("Playback finished: " + trackId + ", active players: "
                                            + activePlayers.size() + ", isPlaying: " + isPlaying);
                                }

                            } catch (Exception e) {
                                System.err.println("播放过程中发生错误: " + e.getMessage());
                                e.printStackTrace();

                                // 发生错误时的清理工作
                                synchronized (this) {
                                    if (this.currentPlayer == audioPlayer) {
                                        this.isPlaying = false;
                                        this.currentPlayer = null;
                                        this.currentAudioDevice = null;
                                        this.currentSongId = null;
                                        // 重置 BossBar
                                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                                    }
                                    activePlayers.remove(trackId);
                                }
                            }
                        });

                        // Stored under the lock before start(), so stopCurrentPlayback can
                        // interrupt it straight away.
                        playbackThread.setDaemon(true);
                        synchronized (this) {
                            this.currentPlaybackThread = playbackThread;
                        }
                        playbackThread.start();

                        // 等待一小段时间确认播放开始
                        Thread.sleep(1000);

                    } catch (Exception e) {
                        System.err.println("播放过程中发生错误: " + e.getMessage());
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    System.err.println("JavaZoom播放器也失败: " + e.getMessage());
                    try {
                        // Closes the stream this method took over, since no Player will consume
                        // it.
                        audioStream.close();
                    } catch (IOException ignored) {
                    }
                    synchronized (this) {
                        // Returns only when a newer playback is active; otherwise state and the
                        // BossBar are reset.
                        if (generation != playbackGeneration && isPlaying) {
                            return;
                        }
                        this.isPlaying = false;
                        this.currentPlayer = null;
                        this.currentSongId = null; // 清除歌曲ID
                        activePlayers.remove(trackId);
                        // 重置 BossBar
                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                    }
                }

            } catch (Exception e) {
                // Catches exceptions from the inner catch itself, with the same rule about newer
                // playback.
                System.err.println("播放失败: " + e.getMessage());
                synchronized (this) {
                    if (generation != playbackGeneration && isPlaying) {
                        return;
                    }
                    this.isPlaying = false;
                    this.currentPlayer = null;
                    this.currentSongId = null; // 清除歌曲ID
                    activePlayers.remove(trackId);
                    // 重置 BossBar
                    NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                }
            }
        });

        // Returned at once; success means only that the task was queued.
        return createSuccessResult("从位置 " + startPosition + "ms 开始播放: " + trackId);
    }

    /**
     * Success replies carry code 200, the same value the song/url checks in this class treat as
     * success.
     */
    private JsonObject createSuccessResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", message);
        return result;
    }

    /**
     * Wraps a JSON object under data instead of a message, as getPlaybackStatus returns it.
     */
    private JsonObject createSuccessResult(JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.add("data", data);
        return result;
    }

    /**
     * Failures use code 500 and put their text under error, not under message.
     */
    private JsonObject createErrorResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 500);
        result.addProperty("error", message);
        return result;
    }
}
