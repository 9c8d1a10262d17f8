/*
 * Fetches video details by sending the id as the "mvid" parameter to mv/detail and returning the
 * parsed JSON.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * MV相关服务
 */
public class MvService {

    /**
     * MV详情
     */
    public JsonObject getMvDetail(long mvid) throws IOException {
        return HttpClientUtil.get("mv/detail", MusicService.idParam("mvid", mvid));
    }
}
