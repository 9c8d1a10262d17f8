/*
 * Fetches a radio program listing by sending the id as the "rid" parameter to dj/program and
 * returning the parsed JSON.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * 电台相关服务
 */
public class DjService {

    /**
     * 电台节目
     */
    public JsonObject getDjProgram(long rid) throws IOException {
        return HttpClientUtil.get("dj/program", MusicService.idParam("rid", rid));
    }
}
