package celia.adwadg.ncm.service;

/**
 * 歌单相关服务
 */
public class PlaylistService {
}
