/*
 * Fetches a user's profile by sending the id as the "uid" parameter to user/detail and returning
 * the parsed JSON.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * 用户相关服务
 */
public class UserService {

    /**
     * 用户详情
     */
    public JsonObject getUserDetail(long uid) throws IOException {
        return HttpClientUtil.get("user/detail", MusicService.idParam("uid", uid));
    }
}
