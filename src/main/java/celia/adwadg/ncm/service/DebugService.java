/*
 * Calls each API through the mod's own services and passes every result through log, which prints
 * the whole response to standard output only while the shared static debugMode flag is on, then
 * returns it unchanged. The other helpers are text tools for inspecting responses.
 * analyzeJsonStructure and describe call each other recursively to outline a response's field
 * types. getApiStructureExample returns a fixed description of each endpoint under the same labels
 * the test methods pass to log. All members are static, so the flag is shared by every caller in
 * the JVM.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

/**
 * 调试服务
 * 通过模组自己的服务调用各接口；调试模式开启时把完整响应打印到控制台
 */
public class DebugService {
    /**
     * volatile so a change made through setDebugMode on one thread is seen by threads that later
     * call log; it starts off, so nothing is printed until it is enabled.
     */
    private static volatile boolean debugMode = false;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * Returns its argument as is, so each test method can log and return in one expression; the
     * label only appears in the printed line.
     */
    private static JsonObject log(String api, JsonObject result) {
        if (debugMode) {
            System.out.println("[NCM调试] " + api + " 响应: " + result);
        }
        return result;
    }

    public static JsonObject testSongSearch(String keywords, int limit) throws IOException {
        // Offset 0 and type 1 ask for the first page of single songs; only keywords and limit come
        // from the caller.
        return log("search", NeteaseCloudMusicAPI.getMusicService().search(keywords, limit, 0, 1));
    }

    public static JsonObject testSongDetail(long id) throws IOException {
        return log("detail", NeteaseCloudMusicAPI.getMusicService().getSongDetail(id));
    }

    public static JsonObject testSongUrl(long id, int br) throws IOException {
        return log("url", NeteaseCloudMusicAPI.getMusicService().getSongUrl(id, br));
    }

    public static JsonObject testLyric(long id) throws IOException {
        return log("lyric", NeteaseCloudMusicAPI.getMusicService().getLyric(id));
    }

    public static JsonObject testAlbum(long id) throws IOException {
        return log("album", NeteaseCloudMusicAPI.getMusicService().getAlbum(id));
    }

    public static JsonObject testArtist(long id) throws IOException {
        return log("artist", NeteaseCloudMusicAPI.getMusicService().getArtist(id));
    }

    public static JsonObject testPlaylistDetail(long id) throws IOException {
        return log("playlist", NeteaseCloudMusicAPI.getMusicService().getPlaylistDetail(id));
    }

    public static JsonObject testUserDetail(long uid) throws IOException {
        return log("user", NeteaseCloudMusicAPI.getUserService().getUserDetail(uid));
    }

    public static JsonObject testComments(long id) throws IOException {
        return log("comments", NeteaseCloudMusicAPI.getCommentService().getMusicComments(id));
    }

    public static JsonObject testMvDetail(long id) throws IOException {
        return log("mv", NeteaseCloudMusicAPI.getMvService().getMvDetail(id));
    }

    public static JsonObject testDjProgram(long id) throws IOException {
        return log("dj", NeteaseCloudMusicAPI.getDjService().getDjProgram(id));
    }

    public static JsonObject testLoginStatus() throws IOException {
        return log("login", NeteaseCloudMusicAPI.getAuthService().getLoginStatus());
    }

    /**
     * 每个字段一行，写出其JSON类型；对象的字段缩进一级，数组写出长度与第一个元素的结构
     */
    public static String analyzeJsonStructure(JsonObject json, String indent) {
        StringBuilder sb = new StringBuilder();
        // Fields follow the object's own entry order; each line starts with indent, key and colon,
        // and describe appends the rest.
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            sb.append(indent).append(entry.getKey()).append(": ");
            describe(entry.getValue(), indent, sb);
        }
        return sb.toString();
    }

    /**
     * Appends a type name and a newline, and objects recurse with two more spaces:
     * {"songs":[{"id":1}]} at indent "" gives the lines "songs: array[1]", "  [0]: object" and "
     * id: number".
     */
    private static void describe(JsonElement element, String indent, StringBuilder sb) {
        if (element.isJsonObject()) {
            sb.append("object\n").append(analyzeJsonStructure(element.getAsJsonObject(), indent + "  "));
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            sb.append("array[").append(array.size()).append("]\n");
            // Only the first element is outlined; an empty array stays as just array[0].
            if (!array.isEmpty()) {
                sb.append(indent).append("  [0]: ");
                describe(array.get(0), indent + "  ", sb);
            }
        } else if (element.isJsonNull()) {
            sb.append("null\n");
        } else if (element.getAsJsonPrimitive().isNumber()) {
            sb.append("number\n");
        } else if (element.getAsJsonPrimitive().isBoolean()) {
            sb.append("boolean\n");
        } else {
            sb.append("string\n");
        }
    }

    /**
     * 各接口调用的端点、参数以及模组读取的返回字段
     */
    public static String getApiStructureExample(String api) {
        // Matching ignores case, so "Lyric" selects the lyric entry; each label the test methods
        // pass to log has a case here, and any other value gets the list of valid labels.
        switch (api.toLowerCase()) {
            case "search":
                return "接口: cloudsearch\n参数: keywords, limit, offset, type=1\n返回: result.songs[].id, name, ar[].name, al.name, dt; result.songCount";
            case "detail":
                return "接口: song/detail\n参数: ids\n返回: songs[].id, name, ar[].name, al.name, dt";
            case "url":
                return "接口: song/url\n参数: id, br\n返回: data[].id, url, br";
            case "lyric":
                return "接口: lyric/new\n参数: id\n返回: lrc.lyric (标准歌词), yrc.lyric (逐字歌词)";
            case "album":
                return "接口: album\n参数: id\n返回: album.id, name, artist.name; songs[].id, name";
            case "artist":
                return "接口: artists\n参数: id\n返回: artist.id, name; hotSongs[].id, name";
            case "playlist":
                return "接口: playlist/detail\n参数: id\n返回: playlist.id, name, creator.nickname, playCount, trackIds[].id";
            case "user":
                return "接口: user/detail\n参数: uid\n返回: profile.userId, nickname; level";
            case "comments":
                return "接口: comment/music\n参数: id\n返回: comments[].user.nickname, content, likedCount; total";
            case "mv":
                return "接口: mv/detail\n参数: mvid\n返回: data.id, name, artistName, duration";
            case "dj":
                return "接口: dj/program\n参数: rid\n返回: programs[].id, name, duration; count";
            case "login":
                return "接口: login/status\n参数: 无 (携带登录cookie)\n返回: data.profile.userId, nickname";
            default:
                return "未知API类型: " + api + "\n可用类型: search, detail, url, lyric, album, artist, playlist, user, comments, mv, dj, login";
        }
    }
}
