package celia.adwadg.ncm.service;

/**
 * 异步音乐服务
 */
public class AsyncMusicService {
}
