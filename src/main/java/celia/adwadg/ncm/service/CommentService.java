/*
 * Fetches a song's comments by sending its id as the "id" parameter to comment/music and returning
 * the parsed JSON.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * 评论相关服务
 */
public class CommentService {

    /**
     * 歌曲评论
     */
    public JsonObject getMusicComments(long id) throws IOException {
        return HttpClientUtil.get("comment/music", MusicService.idParam("id", id));
    }
}
