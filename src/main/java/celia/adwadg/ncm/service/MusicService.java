/*
 * Wraps the music endpoints as thin GET calls: each method turns its arguments into a
 * string-valued query map and passes it with a relative path to HttpClientUtil.get, returning the
 * parsed JSON as is. idParam builds the single-id maps and is shared with the other services in
 * this package; IOException from the client passes straight up.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 音乐相关服务
 * 提供搜索、歌曲详情、播放链接、歌词、歌单、专辑和歌手查询
 */
public class MusicService {

    /**
     * 搜索（type 1 为单曲）
     */
    public JsonObject search(String keywords, int limit, int offset, int type) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("keywords", keywords);
        // Numbers are sent as strings, so search("aria", 10, 0, 1) sends keywords=aria, limit=10,
        // offset=0, type=1.
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        params.put("type", String.valueOf(type));

        return HttpClientUtil.get("cloudsearch", params);
    }

    /**
     * 歌曲详情
     */
    public JsonObject getSongDetail(long id) throws IOException {
        // The endpoint reads an "ids" parameter, filled here with one id.
        return HttpClientUtil.get("song/detail", idParam("ids", id));
    }

    /**
     * 歌曲播放链接
     */
    public JsonObject getSongUrl(long id, int br) throws IOException {
        // idParam returns a fresh HashMap, so adding the bitrate touches no other call's map.
        Map<String, String> params = idParam("id", id);
        params.put("br", String.valueOf(br));

        return HttpClientUtil.get("song/url", params);
    }

    /**
     * 歌词（lrc 为标准歌词，yrc 为逐字歌词）
     */
    public JsonObject getLyric(long id) throws IOException {
        return HttpClientUtil.get("lyric/new", idParam("id", id));
    }

    /**
     * 歌单详情
     */
    public JsonObject getPlaylistDetail(long id) throws IOException {
        return HttpClientUtil.get("playlist/detail", idParam("id", id));
    }

    /**
     * 专辑内容
     */
    public JsonObject getAlbum(long id) throws IOException {
        return HttpClientUtil.get("album", idParam("id", id));
    }

    /**
     * 歌手单曲
     */
    public JsonObject getArtist(long id) throws IOException {
        return HttpClientUtil.get("artists", idParam("id", id));
    }

    /**
     * Package-private: builds a new mutable map with one entry, e.g. idParam("uid", 42) gives
     * {uid=42}.
     */
    static Map<String, String> idParam(String name, long id) {
        Map<String, String> params = new HashMap<>();
        params.put(name, String.valueOf(id));
        return params;
    }
}
