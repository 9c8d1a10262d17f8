/*
 * Keeps one playlist cursor per player and drives playback through the audio service as that
 * cursor moves. loadPlaylist fetches a playlist's track ids, stores a fresh PlaylistState in a
 * static map keyed by the player's UUID, and tries to start the first song. The other public
 * methods look that state up and return an error object with code 500 until a playlist has been
 * loaded. Next, previous and auto-advance calls first move the cursor according to the current
 * PlayOrder, then ask the audio service to play the resulting song id, and mark the state as
 * playing only when that call reports code 200. A separate static cache holds song titles, artists
 * and durations for five minutes so autoPlayNext can update the boss bar.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlaylistPlayerService {
    /**
     * One state per player. A new loadPlaylist replaces the previous entry and clearPlaylist drops
     * it, so the entry persists across calls until one of those happens.
     */
    private static final Map<UUID, PlaylistState> playerPlaylists = new ConcurrentHashMap<>();
    /**
     * Keyed by song id and filled only by getSongInfo. Entries are never removed; an expired entry
     * is simply replaced on the next lookup of that id.
     */
    private static final Map<Long, SongInfoCache> songInfoCache = new ConcurrentHashMap<>();

    /**
     * Immutable snapshot of the fields autoPlayNext needs for the boss bar, stamped with its
     * creation time.
     */
    private static class SongInfoCache {
        public final String songName;
        public final String artists;
        public final int duration;
        public final long timestamp;

        public SongInfoCache(String songName, String artists, int duration) {
            this.songName = songName;
            this.artists = artists;
            this.duration = duration;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Age is measured from construction and reads don't refresh it, so an entry read at 299999
         * ms is reused and one read at 300001 ms is refetched.
         */
        public boolean isExpired() {
            // 5分钟过期
            return System.currentTimeMillis() - timestamp > 300000;
        }
    }

    public enum PlayOrder {
        SEQUENTIAL,    // 顺序播放
        SHUFFLE,       // 随机播放
        REPEAT_ONE,    // 单曲循环
        REPEAT_ALL     // 列表循环
    }

    /**
     * Ordered song ids plus a cursor. currentIndex is zero-based while getCurrentPosition reports
     * it one-based. The constructor copies the list, so later changes to the caller's list don't
     * move this cursor.
     */
    public static class PlaylistState {
        public long playlistId;
        public List<Long> songIds;
        private int currentIndex;
        private PlayOrder playOrder;
        private boolean isPlaying;

        public PlaylistState(long playlistId, List<Long> songIds) {
            this.playlistId = playlistId;
            this.songIds = new ArrayList<>(songIds);
            this.currentIndex = 0;
            this.playOrder = PlayOrder.SEQUENTIAL;
            this.isPlaying = false;
        }

        /**
         * Returns -1 as the "no song" marker when the list is empty or the cursor is out of range,
         * so callers check the value instead of catching an index exception.
         */
        public long getCurrentSongId() {
            if (songIds.isEmpty() || currentIndex < 0 || currentIndex >= songIds.size()) {
                return -1;
            }
            return songIds.get(currentIndex);
        }

        /**
         * Decides whether playNext may advance. With SEQUENTIAL and 5 songs, index 3 gives true
         * and index 4 gives false, while REPEAT_ALL gives true at any index. SHUFFLE needs at
         * least two songs because getNextSong must pick a different index.
         */
        public boolean hasNext() {
            if (songIds.isEmpty()) return false;

            switch (playOrder) {
                case REPEAT_ONE:
                    return true;
                case SEQUENTIAL:
                case REPEAT_ALL:
                    return currentIndex < songIds.size() - 1 || playOrder == PlayOrder.REPEAT_ALL;
                case SHUFFLE:
                    return songIds.size() > 1;
                default:
                    return false;
            }
        }

        /**
         * Mirror of hasNext for the start of the list: SEQUENTIAL at index 0 returns false, while
         * REPEAT_ALL still returns true because getPreviousSong wraps to the end.
         */
        public boolean hasPrevious() {
            if (songIds.isEmpty()) return false;

            switch (playOrder) {
                case REPEAT_ONE:
                    return true;
                case SEQUENTIAL:
                case REPEAT_ALL:
                    return currentIndex > 0 || playOrder == PlayOrder.REPEAT_ALL;
                case SHUFFLE:
                    return songIds.size() > 1;
                default:
                    return false;
            }
        }

        /**
         * Moves the cursor first and then reads the song there, so the returned id and
         * getCurrentPosition agree. REPEAT_ONE leaves the cursor alone and returns the same id
         * again.
         */
        public long getNextSong() {
            if (songIds.isEmpty()) return -1;

            switch (playOrder) {
                case REPEAT_ONE:
                    return getCurrentSongId();

                case SEQUENTIAL:
                    // This also wraps to the start past the end, although hasNext returns false in
                    // that case, so only callers that skip the hasNext check reach the wrap.
                    currentIndex++;
                    if (currentIndex >= songIds.size()) {
                        currentIndex = 0; // 循环到开头
                    }
                    break;

                case REPEAT_ALL:
                    // With 5 songs, index 4 becomes (4 + 1) % 5 = 0.
                    currentIndex = (currentIndex + 1) % songIds.size();
                    break;

                case SHUFFLE:
                    // The size guard keeps the retry loop from spinning forever, since a single
                    // song has no other index to pick; with one song the cursor stays where it is.
                    if (songIds.size() > 1) {
                        // 随机选择下一首（避免重复）
                        int newIndex;
                        do {
                            // Draws until the index differs from the current one, so the same song
                            // is never picked twice in a row, though earlier songs may come back.
                            newIndex = new Random().nextInt(songIds.size());
                        } while (newIndex == currentIndex);
                        currentIndex = newIndex;
                    }
                    break;
            }

            return getCurrentSongId();
        }

        public long getPreviousSong() {
            if (songIds.isEmpty()) return -1;

            switch (playOrder) {
                case REPEAT_ONE:
                    return getCurrentSongId();

                case SEQUENTIAL:
                    // SEQUENTIAL and REPEAT_ALL reach the same index here: going back from 0 lands
                    // on the last song.
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = songIds.size() - 1;
                    }
                    break;

                case REPEAT_ALL:
                    // Adding the size before the modulo keeps the operand non-negative: with 5
                    // songs, index 0 becomes (0 - 1 + 5) % 5 = 4 rather than -1.
                    currentIndex = (currentIndex - 1 + songIds.size()) % songIds.size();
                    break;

                case SHUFFLE:
                    // Same retry draw as getNextSong, so "previous" in shuffle mode is just
                    // another random different song, not the one played before.
                    if (songIds.size() > 1) {
                        int newIndex;
                        do {
                            newIndex = new Random().nextInt(songIds.size());
                        } while (newIndex == currentIndex);
                        currentIndex = newIndex;
                    }
                    break;
            }

            return getCurrentSongId();
        }

        public void setPlayOrder(PlayOrder order) {
            this.playOrder = order;
        }

        public PlayOrder getPlayOrder() {
            return playOrder;
        }

        /**
         * Reorders the stored list itself and then relocates the cursor by song id, so the current
         * song stays current. With fewer than two songs nothing changes. If an id appears more
         * than once, indexOf picks its first occurrence.
         */
        public void shuffle() {
            if (songIds.size() > 1) {
                long currentSong = getCurrentSongId();
                Collections.shuffle(songIds);
                // 找到当前歌曲在洗牌后的新位置
                if (currentSong != -1) {
                    int newIndex = songIds.indexOf(currentSong);
                    if (newIndex != -1) {
                        currentIndex = newIndex;
                    }
                }
            }
        }

        /**
         * Sorts ids ascending and follows the current song to its new index. Unlike shuffle, this
         * runs at any list size and assigns the indexOf result directly.
         */
        public void sortById() {
            long currentSong = getCurrentSongId();
            Collections.sort(songIds);
            // 找到当前歌曲在排序后的新位置
            if (currentSong != -1) {
                currentIndex = songIds.indexOf(currentSong);
            }
        }

        public int getTotalSongs() {
            return songIds.size();
        }

        public int getCurrentPosition() {
            return currentIndex + 1; // 从1开始计数
        }

        public boolean isPlaying() {
            return isPlaying;
        }

        public void setPlaying(boolean playing) {
            this.isPlaying = playing;
        }

        /**
         * An id that isn't in the list leaves the cursor unchanged; for a repeated id the first
         * occurrence wins.
         */
        public void setCurrentSong(long songId) {
            int index = songIds.indexOf(songId);
            if (index != -1) {
                currentIndex = index;
            }
        }
    }

    /**
     * Failure cases found in the response are returned as code 500 objects rather than thrown. An
     * IOException from the detail request or from playing the first song propagates to the caller.
     */
    public static JsonObject loadPlaylist(ServerPlayer player, long playlistId) throws IOException {
        MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
        JsonObject playlistDetail = musicService.getPlaylistDetail(playlistId);

        // Requires a detail response with code 200 and a playlist object; anything else is
        // reported with the same message used for an empty list.
        if (!playlistDetail.has("code") || playlistDetail.get("code").getAsInt() != 200 ||
                !playlistDetail.has("playlist")) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "无法加载歌单或歌单为空");
            return result;
        }

        JsonObject playlist = playlistDetail.getAsJsonObject("playlist");
        if (!playlist.has("trackIds")) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "无法加载歌单或歌单为空");
            return result;
        }

        JsonArray trackIds = playlist.getAsJsonArray("trackIds");
        List<Long> songIds = new ArrayList<>();

        // Keeps only trackIds entries that are objects carrying an id, in their listed order.
        // Other entries are skipped silently, so totalSongs can be smaller than the raw array.
        for (JsonElement track : trackIds) {
            if (track.isJsonObject()) {
                JsonObject trackObj = track.getAsJsonObject();
                if (trackObj.has("id")) {
                    songIds.add(trackObj.get("id").getAsLong());
                }
            }
        }

        PlaylistState state = new PlaylistState(playlistId, songIds);
        // The state is stored before playback is attempted, so the playlist counts as loaded even
        // when the first song fails to play.
        playerPlaylists.put(player.m_20148_(), state);

        if (!songIds.isEmpty()) {
            // 加载后立即播放第一首歌
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            // Passes the same 128000 argument that every other play call in this class uses.
            JsonObject playResult = audioService.playSong(songIds.get(0), 128000, player);

            // On success the cursor is still at index 0, so the reported currentSongId matches
            // position 1.
            if (playResult.get("code").getAsInt() == 200) {
                state.setPlaying(true);
                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "歌单加载成功，正在播放第一首歌曲");
                result.addProperty("playlistName", playlist.has("name") ? playlist.get("name").getAsString() : "未知歌单");
                result.addProperty("totalSongs", songIds.size());
                result.addProperty("currentSongId", songIds.get(0));
                return result;
            }
        }

        // Reached for an empty list or a non-200 play result. It still reports code 200 but leaves
        // isPlaying false, which keeps autoPlayNext from advancing.
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", "歌单加载成功，共 " + songIds.size() + " 首歌曲");
        result.addProperty("playlistName", playlist.has("name") ? playlist.get("name").getAsString() : "未知歌单");
        result.addProperty("totalSongs", songIds.size());
        return result;
    }

    public static PlaylistState getPlayerPlaylist(ServerPlayer player) {
        return playerPlaylists.get(player.m_20148_());
    }

    public static void clearPlaylist(ServerPlayer player) {
        playerPlaylists.remove(player.m_20148_());
    }

    /**
     * Moves the cursor to the given song before playing it, so later next and previous calls
     * continue from that song.
     */
    public static JsonObject playSongFromPlaylist(ServerPlayer player, long songId) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        // 检查歌曲是否在歌单中
        if (!state.songIds.contains(songId)) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "歌曲不在当前歌单中");
            return result;
        }

        // 设置当前歌曲
        state.setCurrentSong(songId);

        // 播放歌曲
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        // The cursor has already moved before this play attempt, so a failed play still leaves the
        // chosen song as the current one.
        try {
            JsonObject playResult = audioService.playSong(songId, 128000, player);
            if (playResult.get("code").getAsInt() == 200) {
                state.setPlaying(true);

                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "正在播放歌曲: " + songId);
                result.addProperty("songId", songId);
                result.addProperty("position", state.getCurrentPosition());
                result.addProperty("total", state.getTotalSongs());
                return result;
            }
            // Non-200 results from the audio service are passed through unchanged, so callers see
            // its code and fields rather than this class's format.
            return playResult;
        } catch (IOException e) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "播放失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * Refuses when hasNext is false, so with SEQUENTIAL the last song ends navigation instead of
     * wrapping to the start.
     */
    public static JsonObject playNext(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null || !state.hasNext()) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "没有下一首歌曲或歌单未加载");
            return result;
        }

        // getNextSong changes the cursor before playSong is called; if playback fails or throws,
        // the state keeps pointing at the new song.
        long nextSongId = state.getNextSong();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        try {
            JsonObject playResult = audioService.playSong(nextSongId, 128000, player);
            if (playResult.get("code").getAsInt() == 200) {
                state.setPlaying(true);

                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "正在播放下一首歌曲: " + nextSongId);
                result.addProperty("songId", nextSongId);
                result.addProperty("position", state.getCurrentPosition());
                result.addProperty("total", state.getTotalSongs());
                return result;
            }
            return playResult;
        } catch (IOException e) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "播放失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * Same flow as playNext but through hasPrevious and getPreviousSong, so SEQUENTIAL stops at
     * the first song.
     */
    public static JsonObject playPrevious(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null || !state.hasPrevious()) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "没有上一首歌曲或歌单未加载");
            return result;
        }

        long prevSongId = state.getPreviousSong();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        try {
            JsonObject playResult = audioService.playSong(prevSongId, 128000, player);
            if (playResult.get("code").getAsInt() == 200) {
                state.setPlaying(true);

                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "正在播放上一首歌曲: " + prevSongId);
                result.addProperty("songId", prevSongId);
                result.addProperty("position", state.getCurrentPosition());
                result.addProperty("total", state.getTotalSongs());
                return result;
            }
            return playResult;
        } catch (IOException e) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "播放失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * Only swaps the mode. The cursor and list order stay as they are, so the next move applies
     * the new rules from the current index.
     */
    public static JsonObject setPlayOrder(ServerPlayer player, PlayOrder order) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        state.setPlayOrder(order);

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", "播放顺序已设置为: " + getOrderName(order));
        return result;
    }

    /**
     * The reported currentPosition is the one-based index the current song moved to after
     * shuffling.
     */
    public static JsonObject shufflePlaylist(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        state.shuffle();

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", "歌单已随机排序");
        result.addProperty("currentPosition", state.getCurrentPosition());
        return result;
    }

    /**
     * Reports the current song's one-based index after sorting.
     */
    public static JsonObject sortPlaylist(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        state.sortById();

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", "歌单已按ID排序");
        result.addProperty("currentPosition", state.getCurrentPosition());
        return result;
    }

    /**
     * For an empty playlist currentSongId is -1 while currentPosition still reads 1, because the
     * position is derived from the zero-based index 0.
     */
    public static JsonObject getPlaylistStatus(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "没有加载的歌单");
            return result;
        }

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("playlistId", state.playlistId);
        result.addProperty("currentSongId", state.getCurrentSongId());
        result.addProperty("currentPosition", state.getCurrentPosition());
        result.addProperty("totalSongs", state.getTotalSongs());
        result.addProperty("playOrder", getOrderName(state.getPlayOrder()));
        result.addProperty("isPlaying", state.isPlaying());
        return result;
    }

    /**
     * Display names shared by setPlayOrder's message and the status response.
     */
    private static String getOrderName(PlayOrder order) {
        switch (order) {
            case SEQUENTIAL: return "顺序播放";
            case SHUFFLE: return "随机播放";
            case REPEAT_ONE: return "单曲循环";
            case REPEAT_ALL: return "列表循环";
            default: return "未知";
        }
    }

    /**
     * Returns a cached entry younger than five minutes. Otherwise it fetches the detail, builds an
     * entry from the first song and caches it. Returns null when the response has no songs, and an
     * IOException propagates to the caller.
     */
    private static SongInfoCache getSongInfo(long songId) throws IOException {
        // 检查缓存
        SongInfoCache cached = songInfoCache.get(songId);
        if (cached != null && !cached.isExpired()) {
            return cached;
        }

        // 获取歌曲信息
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject songDetail = audioService.getSongDetail(songId);

        if (songDetail.has("songs")) {
            JsonArray songs = songDetail.getAsJsonArray("songs");
            if (songs.size() > 0) {
                JsonObject song = songs.get(0).getAsJsonObject();
                String songName = song.has("name") ? song.get("name").getAsString() : "未知歌曲";
                String artists = "未知艺人";
                int duration = 180000; // 默认3分钟（毫秒）

                // Joins artist names with ", ", so two artists give "A, B". An empty ar array
                // yields an empty string rather than the default.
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

                // When present, dt replaces the default and is passed on as the duration without
                // conversion.
                if (song.has("dt")) {
                    duration = song.get("dt").getAsInt();
                }

                SongInfoCache newCache = new SongInfoCache(songName, artists, duration);
                songInfoCache.put(songId, newCache);
                return newCache;
            }
        }
        return null;
    }

    /**
     * Advances only when a playlist is loaded, was marked playing, and hasNext allows the move.
     * All failures are logged rather than thrown, so the caller gets no result back.
     */
    public static void autoPlayNext(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state != null && state.isPlaying() && state.hasNext()) {
            long nextSongId = state.getNextSong();
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            try {
                // 预先获取歌曲信息（用于BossBar更新）
                SongInfoCache songInfo = getSongInfo(nextSongId);

                // Song info is fetched before playback, so a failed detail request skips both
                // playback and the boss bar update even though the cursor has already advanced.
                JsonObject playResult = audioService.playSong(nextSongId, 128000, player);
                if (playResult.get("code").getAsInt() == 200) {
                    state.setPlaying(true);
                    System.out.println("自动播放下一首歌曲: " + nextSongId + ", 位置: " +
                            state.getCurrentPosition() + "/" + state.getTotalSongs());

                    // 更新BossBar显示
                    if (songInfo != null) {
                        // Reached only when playback reported 200 and song info was found; in any
                        // other case the boss bar is not touched here.
                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo(
                                songInfo.songName,
                                songInfo.artists,
                                0, // 歌曲刚开始，进度为0
                                songInfo.duration,
                                true
                        );
                    }
                }
            } catch (IOException e) {
                // Errors from both the detail fetch and playback end here.
                System.err.println("自动播放下一首失败: " + e.getMessage());
            }
        }
    }
}
