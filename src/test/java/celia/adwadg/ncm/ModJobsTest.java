/*
 * Boots the game with the mod once, then drives it end to end: most tests type commands as the
 * player and check chat replies, the tone and level at the sound output, boss bars, the action bar
 * and files on disk, while a few call services directly. Tests run in @Order order and share one
 * game, player, cookie file, cache directory and playback state, so each leaves playback stopped
 * and settings reset. The test songs are pure tones, so a frequency identifies a song: 1001 at 660
 * Hz, 1002 at 880, 1003 at 330, 347230 at 440.
 */
package celia.adwadg.ncm;

import static celia.adwadg.ncm.TestGame.await;
import static celia.adwadg.ncm.TestGame.awaitTone;
import static celia.adwadg.ncm.TestGame.chat;
import static celia.adwadg.ncm.TestGame.game;
import static celia.adwadg.ncm.TestGame.heard;
import static celia.adwadg.ncm.TestGame.mark;
import static celia.adwadg.ncm.TestGame.say;
import static celia.adwadg.ncm.TestGame.sleep;
import static celia.adwadg.ncm.TestGame.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import celia.adwadg.ncm.config.ModConfig;
import celia.adwadg.ncm.service.AudioService;
import celia.adwadg.ncm.service.AuthService;
import celia.adwadg.ncm.util.AsyncHttpClientUtil;
import celia.adwadg.ncm.util.QrCodeDecoder;
import celia.adwadg.ncm.service.BossBarService;
import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.PlaylistPlayerService;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One test per job, typed as a player into the console game that loaded the mod. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModJobsTest {

    @BeforeAll
    static void load() throws Exception {
        // Runs once; every test reuses this started game.
        TestGame.start();
    }

    private static Path cookieFile() {
        // Named by m_20149_; the login tests check that it appears on login and disappears on
        // logout.
        return Paths.get("config/ncm/cookies", game.player.m_20149_() + ".json");
    }

    @Test
    @Order(1)
    void modLoadReadsConfigBuildsServicesAndPurgesExpiredCookies() throws Exception {
        // Every request in these tests must reach the local API that TestGame started on
        // 127.0.0.1.
        assertEquals("http://127.0.0.1:" + TestGame.api.port() + "/", ModConfig.API_ENDPOINT.get());
        assertEquals(1, ModConfig.MAX_RETRIES.get());
        assertEquals(10000, ModConfig.CONNECT_TIMEOUT.get(), "out of range falls back to the default");
        assertTrue(Files.readString(Paths.get("config/ncm-common.toml")).contains("cacheExpireHours = 168"));
        assertNotNull(NeteaseCloudMusicAPI.getMusicService());
        assertNotNull(NeteaseCloudMusicAPI.getAudioService());
        // An expired cookie file must have been removed during load.
        assertFalse(Files.exists(Paths.get("config/ncm/cookies/old.json")));
    }

    @Test
    @Order(2)
    void searchListsNumberedResultsWithArtistsAndAlbum() {
        // Replies are read from this mark onward, so output from earlier commands cannot satisfy
        // the checks.
        int from = mark();
        game.type("/ncmusic search ARIA");
        await(from, "使用 /ncmusic play");
        assertTrue(chat(from).contains("1. Morning Tone - Aria Lumen (专辑: First Light)"));
        assertTrue(chat(from).contains("2. River Hum - Aria Lumen, Bo Field (专辑: First Light)"));
        // The second result must carry a click event running /ncmusic play 2, so clicking a
        // numbered result plays it.
        assertEquals("/ncmusic play 2", game.player.chat.get(from + 2).getStyle().getClickEvent().getValue());
        from = mark();
        game.type("/ncmusic search no such song");
        await(from, "使用 /ncmusic play");
        // A search with no hits still ends with the usage hint but lists no numbered results.
        assertTrue(chat(from).stream().noneMatch(line -> line.startsWith("1.")));
        assertTrue(say("/ncmusic search river hum", "1. ").startsWith("1. River Hum"));
    }

    @Test
    @Order(3)
    void playByResultNumberAndByIdReachesTheSoundCard() throws Exception {
        say("/ncmusic search glass", "1. Glass Bell");
        // A second player searches for river first; this player's result 1 must still be 1002
        // (Glass Bell), so results are kept per player.
        game.dispatcher.execute("ncmusic search river", new CommandSourceStack(new ServerPlayer("Alex", game.server, 0)));
        say("/ncmusic play 1", "开始播放歌曲 ID: 1002");
        awaitTone(880);
        say("/ncmusic play 1003", "开始播放歌曲 ID: 1003");
        awaitTone(330);
        String status = say("/ncmusic status", "播放状态");
        assertTrue(status.contains("正在播放") && status.contains("当前歌曲: 1003"), status);
        // A non-numeric argument is rejected, and song 999 has no playable link.
        say("/ncmusic play abc", "无效的参数");
        say("/ncmusic play 999", "播放失败: 无法获取歌曲播放链接");
    }

    @Test
    @Order(4)
    void controlKeepsThePositionAcrossPauseAndResume() throws IOException {
        // Resume skips an estimated byte count into the MP3; this song's frames resync from every such offset.
        say("/ncmusic play 1001", "开始播放");
        awaitTone(660);
        // About 2.5 s of playback, so the paused position must fall between 2000 and 5000 ms.
        sleep(2500);
        say("/ncmusic control pause", "音乐已暂停");
        int paused = NeteaseCloudMusicAPI.getAudioService().getCurrentPosition();
        assertTrue(paused > 2000 && paused < 5000, "paused at " + paused);
        say("/ncmusic control resume", "音乐已恢复播放");
        waitUntil("resumed playback", () -> NeteaseCloudMusicAPI.getAudioService().getCurrentPosition() > 300, 10000);
        // The boss bar's start position must match the paused position within 100 ms, so playback
        // continued from where it paused.
        assertEquals(paused, BossBarService.getStartPosition(), 100);
        say("/ncmusic control toggle", "音乐已暂停");
        say("/ncmusic control toggle", "音乐已恢复播放");
        sleep(1500);
        // After pause, resume and two toggles exactly one Thread-* with AudioService frames and no
        // javazoom frames may remain, so earlier progress threads must have ended.
        assertEquals(1, Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().getName()
                .startsWith("Thread-") && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName()
                .equals(AudioService.class.getName())) && Arrays.stream(thread.getValue()).noneMatch(frame -> frame
                .getClassName().startsWith("javazoom"))).count(), "one progress thread, the current player's");
        say("/ncmusic control stop", "音乐已停止");
        // Stop discards the position, so a later resume fails.
        say("/ncmusic control resume", "恢复失败");

        // Stopped while the song is still downloading: once the download ends, nothing plays.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Waits 1000 ms before serving the 1001 MP3, so stop() below lands while the download is
        // still running.
        slow.createContext("/", exchange -> {
            sleep(1000);
            byte[] mp3 = Files.readAllBytes(Paths.get(System.getProperty("api.data"), "audio/1001.mp3"));
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        slow.start();
        try {
            AudioService audio = NeteaseCloudMusicAPI.getAudioService();
            audio.playFromUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/1001.mp3", "1001", null, null);
            audio.stop();
            // 2500 ms outlasts the delayed download; no player may be active once it finishes.
            sleep(2500);
            assertEquals(0, audio.getPlaybackStatus().getAsJsonObject("data").get("activePlayers").getAsInt());
        } finally {
            // In finally so the port is released even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    @Order(5)
    void volumeMakesTheSamplesQuieter() {
        say("/ncmusic play 347230", "开始播放");
        double loud = awaitTone(440);
        say("/ncmusic volume 0.25", "音量已设置为: 0.25");
        sleep(800);
        double quiet = heard(300)[1];
        // Volume 0.25 must scale the measured level to a quarter of the full-volume level, within
        // 0.05.
        assertEquals(0.25, quiet / loud, 0.05);
        // 1.5 fails the argument's 1.0 upper bound; volume goes back to 1.0 because later tests
        // measure levels at full volume.
        say("/ncmusic volume 1.5", "Float must not be more than 1.0");
        say("/ncmusic volume 1.0", "音量已设置为: 1.0");
        say("/ncmusic control stop", "音乐已停止");
    }

    @Test
    @Order(6)
    void statusHelpAndBareCommand() {
        assertTrue(say("/ncmusic status", "播放状态").contains("已暂停/停止"));
        say("/ncmusic help", "播放器帮助");
        say("/ncmusic", "播放器帮助");
        // A truncated subcommand is not matched by prefix.
        say("/ncmusic statu", "Unknown or incomplete command");
    }

    @Test
    @Order(7)
    void cacheServesTheSecondPlayFromDisk() {
        say("/ncmusic cache on", "音频缓存已启用");
        say("/ncmusic play 1002", "开始播放");
        awaitTone(880);
        // The cache file is named songId_bitrate, here 1002 at 128000.
        assertTrue(Files.exists(Paths.get("ncm_cache/1002_128000.mp3")));
        say("/ncmusic cache status", "缓存状态");
        say("/ncmusic play 1002", "开始播放");
        // The second play must come from disk, shown by the console line.
        waitUntil("cached playback", () -> TestGame.console.contains("从缓存播放歌曲: 1002"), 10000);
        say("/ncmusic control stop", "音乐已停止");
        say("/ncmusic cache clear", "缓存目录已清理");
        // Clearing empties the directory but keeps it, since list() returns an array here.
        assertEquals(0, Paths.get("ncm_cache").toFile().list().length);
        say("/ncmusic cache off", "音频缓存已禁用");
        say("/ncmusic cache", "Unknown or incomplete command");
    }

    @Test
    @Order(8)
    void bossBarShowsSongArtistsTimeAndGrowingProgress() {
        say("/ncmusic bossbar show", "已显示BossBar");
        say("/ncmusic play 1001", "开始播放");
        awaitTone(660);
        // Waits until a bar exists and has started to fill.
        waitUntil("boss bar", () -> !game.player.bossBars.isEmpty()
                && game.player.bossBars.iterator().next().progress > 0, 5000);
        CustomBossEvent bar = game.player.bossBars.iterator().next();
        String title = bar.name.getString().replaceAll("§.", "");
        // Song 1001 lasts 10 seconds, so the title shows the total 0:10 after § codes are
        // stripped.
        assertTrue(title.contains("River Hum - Aria Lumen, Bo Field") && title.contains("/ 0:10"), title);
        float before = bar.progress;
        sleep(2100);
        // 2.1 s of a 10 s song should add about 0.21; requiring more than 0.1 leaves room for
        // update timing.
        assertTrue(bar.progress > before + 0.1f, before + " -> " + bar.progress);
        say("/ncmusic bossbar hide", "已隐藏BossBar");
        waitUntil("bar hidden", game.player.bossBars::isEmpty, 2000);
        say("/ncmusic control stop", "音乐已停止");
    }

    @Test
    @Order(9)
    void lyricsFollowPlaybackInActionBarAndChat() {
        say("/ncmusic lyrics inventory", "物品栏上方 (已启用)");
        say("/ncmusic play 347230", "开始播放");
        // Inventory mode puts lyrics in the action bar, where both lines must appear in turn.
        waitUntil("first line", () -> game.player.actionBar.getString().contains("First light on the hill"), 8000);
        waitUntil("second line", () -> game.player.actionBar.getString().contains("Hold the note"), 8000);
        int from = mark();
        say("/ncmusic lyrics chat", "聊天框 (已启用)");
        // Restarted after switching to chat mode so the first line is sent to chat, wrapped in ♪.
        say("/ncmusic play 347230", "开始播放");
        await(from, "♪ First light on the hill ♪");
        say("/ncmusic lyrics off", "已关闭歌词显示");
        say("/ncmusic lyrics load 1001", "正在加载歌曲 1001 的歌词");
        // The id argument is an integer, so abc fails to parse.
        say("/ncmusic lyrics load abc", "Invalid integer");
        say("/ncmusic control stop", "音乐已停止");
    }

    @Test
    @Order(10)
    void equalizerGainsChangeTheLevelOfPlaylistPlayback() {
        say("/ncmusic playlist load 2002", "已加载歌单: Morning Mix");
        // Playlist 2002 starts on a 440 Hz song; its level is the flat reference.
        double flat = awaitTone(440);
        say("/ncmusic equalizer preset quiet", "均衡器预设已设置为: 轻柔");
        sleep(800);
        // The quiet preset puts all five bands at -6 dB, and the expected ratio is 10^(-30/20) ≈
        // 0.032, the five cuts adding to -30 dB on this tone.
        assertEquals(Math.pow(10, -30 / 20.0), heard(300)[1] / flat, 0.01);
        say("/ncmusic equalizer preset loud", "未知的均衡器预设: loud");
        say("/ncmusic equalizer reset", "均衡器已重置");
        // The gain is echoed as a float, so 3 becomes 3.0dB; status then shows the changed bass
        // and an untouched treble at 0.0dB.
        say("/ncmusic equalizer band bass 3", "低音(60Hz) 增益已设置为: 3.0dB");
        String status = say("/ncmusic equalizer status", "均衡器状态");
        assertTrue(status.contains("低音(60Hz): 3.0dB") && status.contains("高音(16kHz): 0.0dB"), status);
        // Presets are listed in insertion order, flat first.
        say("/ncmusic equalizer presets", "flat - 平直");
        // Reset and clear leave a flat equalizer and no playlist for later tests.
        say("/ncmusic equalizer reset", "均衡器已重置");
        say("/ncmusic playlist clear", "已清除当前歌单");
        say("/ncmusic control stop", "音乐已停止");
    }

    @Test
    @Order(11)
    void playlistStepsAndStartsTheNextSongWhenOneEnds() {
        // Playlist 156934569 holds three songs and starts on 1002 at 880 Hz.
        say("/ncmusic playlist load 156934569", "已加载歌单: Short Tones (共 3 首歌曲)");
        awaitTone(880);
        assertTrue(say("/ncmusic playlist status", "歌单状态").contains("位置: 1/3"));
        // next and prev move between 1002 and 1003, checked by their tones.
        say("/ncmusic playlist next", "正在播放下一首: 1003 (第 2/3 首)");
        awaitTone(330);
        say("/ncmusic playlist prev", "正在播放上一首: 1002 (第 1/3 首)");
        awaitTone(880);
        int from = mark();
        game.type("/ncmusic playlist info");
        await(from, "3. River Hum - Aria Lumen, Bo Field");
        assertTrue(chat(from).contains("创建者: PhoneListener"));
        say("/ncmusic playlist sort repeat_all", "播放顺序已设置为: 列表循环");
        say("/ncmusic playlist sort sequential", "播放顺序已设置为: 顺序播放");
        // In sequential order, the end of 1003 must start the third track, 1001, heard within 33
        // Hz (5%) of 660 in up to 15 s.
        say("/ncmusic playlist play 1003", "正在播放歌曲: 1003");
        awaitTone(330);
        waitUntil("the next song", () -> Math.abs(heard(300)[0] - 660) < 33, 15000);
        assertEquals(1001, PlaylistPlayerService.getPlayerPlaylist(game.player).getCurrentSongId());
        say("/ncmusic playlist shuffle", "歌单已随机排序");
        // Shuffling reorders the list but keeps the current song.
        assertEquals(1001, PlaylistPlayerService.getPlayerPlaylist(game.player).getCurrentSongId());
        say("/ncmusic playlist clear", "已清除当前歌单");
        // After clear there is no playlist to step through.
        say("/ncmusic playlist next", "没有下一首歌曲或歌单未加载");
        say("/ncmusic control stop", "音乐已停止");
    }

    @Test
    @Order(12)
    void qrLoginSucceedsOnceTheScanPageIsOpened() throws Exception {
        say("/nclogin qr extra", "Unknown or incomplete command");
        String link = say("/nclogin qr", "或手动复制链接: ");
        String html = Files.readString(Paths.get(link.substring(link.indexOf("file:///") + 8)));
        Matcher image = Pattern.compile("base64,([A-Za-z0-9+/=]+)").matcher(html);
        assertTrue(image.find());
        // The page embeds the QR code as a base64 image, which ZXing decodes to the scan URL.
        String scanUrl = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode(image.group(1)))))))).getText();
        // Opening the scan URL must return the confirmation page, after which chat must report
        // success.
        assertTrue(new String(new URL(scanUrl).openStream().readAllBytes()).contains("已确认登录"));
        // Starting one line before the mark also covers a success message posted before this
        // check.
        await(mark() - 1, "✅ 登录成功！");
        // The login must leave a MUSIC_U cookie in the player's cookie file.
        assertTrue(Files.readString(cookieFile()).contains("MUSIC_U"));
        say("/nclogin logout", "已退出网易云音乐登录");
    }

    @Test
    @Order(13)
    void phoneLoginStatusAndLogout() {
        say("/nclogin phone 13800000000 wrong-pass", "错误信息: 密码错误");
        say("/nclogin phone 13800000000 tone-pass-1", "✅ 手机登录成功！");
        // The cookie file may be written after the success reply, so it is polled for.
        waitUntil("cookie file", () -> Files.exists(cookieFile()), 2000);
        say("/nclogin status", "✅ 已登录网易云音乐");
        say("/nclogin logout", "已退出网易云音乐登录");
        // Logout deletes the cookie file, and status then reports logged out.
        assertFalse(Files.exists(cookieFile()));
        say("/nclogin status", "❌ 未登录网易云音乐");
    }

    @Test
    @Order(14)
    void debugCommandsForOperatorsOnly() {
        int from = mark();
        game.type("/ncmdebug test search aria");
        await(from, "API测试成功");
        // The aria search matches two songs, as in the chat search test.
        assertTrue(await(from, "歌曲数量").contains("2"));
        from = mark();
        game.type("/ncmdebug structure detail");
        await(from, "=== detail API结构 ===");
        // With one id, the outlined song/detail response has a songs array of length 1.
        assertTrue(await(from, "songs: array[1]").startsWith("songs"));
        assertTrue(say("/ncmdebug example lyric", "接口").contains("lyric/new"));
        say("/ncmdebug mode", "调试模式 已启用");
        // The second toggle leaves debug printing off for later tests.
        say("/ncmdebug mode", "调试模式 已禁用");
        say("/ncmdebug", "NCMAPI调试命令");
        say("/ncmdebug test nothing", "未知API类型: nothing");
        ServerPlayer guest = new ServerPlayer("Alex", game.server, 0);
        // A player at permission level 0 cannot run the debug commands, so dispatch throws.
        assertThrows(CommandSyntaxException.class,
                () -> game.dispatcher.execute("ncmdebug mode", new CommandSourceStack(guest)));
    }

    @Test
    @Order(16)
    void authServiceCallsReachTheAccounts() throws Exception {
        AuthService auth = NeteaseCloudMusicAPI.getAuthService();
        // A wrong email password gives 502; the right one returns a cookie starting with MUSIC_U=.
        assertEquals(502, auth.emailLogin("listener@example.com", "nope").get("code").getAsInt());
        JsonObject login = auth.emailLogin("listener@example.com", "tone-pass-2");
        assertTrue(login.getAsJsonObject("data").get("cookie").getAsString().startsWith("MUSIC_U="));
        assertEquals(200, auth.activateProfile("Renamed").get("code").getAsInt());
        // The new nickname must show through the login status.
        assertEquals("Renamed", auth.getLoginStatus().getAsJsonObject("data").getAsJsonObject("profile")
                .get("nickname").getAsString());
        assertEquals(200, auth.refreshLogin().get("code").getAsInt());
        assertEquals(200, auth.logout().get("code").getAsInt());
        // refreshLogin succeeds while logged in and returns 301 after logout.
        assertEquals(301, auth.refreshLogin().get("code").getAsInt());
        String phone = "13900000001";
        // The new number is unknown (-1) until register succeeds, then reported as 1.
        assertEquals(-1, auth.checkPhoneExists(phone).get("exist").getAsInt());
        assertEquals(200, auth.sendCaptcha(phone).get("code").getAsInt());
        // The local API prints the sent captcha to the console; its last four characters are the
        // code.
        String sms = TestGame.console.stream().filter(line -> line.startsWith("[sms] captcha for " + phone))
                .findFirst().orElseThrow();
        String code = sms.substring(sms.length() - 4);
        // A wrong code chosen to differ from the real one must give 503.
        assertEquals(503, auth.verifyCaptcha(phone, code.equals("0000") ? "1111" : "0000").get("code").getAsInt());
        assertEquals(200, auth.verifyCaptcha(phone, code).get("code").getAsInt());
        assertEquals(200, auth.register(phone, "pw-3", code, "NewListener").get("code").getAsInt());
        assertEquals(1, auth.checkPhoneExists(phone).get("exist").getAsInt());
    }

    @Test
    @Order(17)
    void asyncHttpClientWithCallbacksAndFutures() throws Exception {
        CompletableFuture<JsonObject> detail = new CompletableFuture<>();
        // The success and error callbacks complete the future.
        AsyncHttpClientUtil.getAsync("song/detail", Map.of("ids", "1002"), detail::complete, detail::completeExceptionally);
        assertEquals("Glass Bell", detail.get(10, TimeUnit.SECONDS).getAsJsonArray("songs").get(0).getAsJsonObject()
                .get("name").getAsString());
        assertEquals(200, AsyncHttpClientUtil.postAsync("logout", null, Map.of("all", true)).get(10, TimeUnit.SECONDS)
                .get("code").getAsInt());
        String endpoint = ModConfig.API_ENDPOINT.get();
        // A free port with nothing listening makes both forms fail with an IOException, through
        // the error callback and as the future's cause.
        ModConfig.API_ENDPOINT.set("http://127.0.0.1:" + RulesTest.freePort() + "/");
        try {
            CompletableFuture<Exception> failed = new CompletableFuture<>();
            AsyncHttpClientUtil.postAsync("logout", null, null, result -> failed.complete(null), failed::complete);
            assertTrue(failed.get(20, TimeUnit.SECONDS) instanceof IOException);
            ExecutionException error = assertThrows(ExecutionException.class,
                    () -> AsyncHttpClientUtil.getAsync("song/detail", null).get(20, TimeUnit.SECONDS));
            assertTrue(error.getCause() instanceof IOException);
        } finally {
            // Restored in finally so later calls reach the local API again.
            ModConfig.API_ENDPOINT.set(endpoint);
        }
        ExecutionException malformed = assertThrows(ExecutionException.class,
                () -> AsyncHttpClientUtil.getAsync("qr/scan", null).get(10, TimeUnit.SECONDS), "a page, not JSON");
        assertTrue(malformed.getCause() instanceof RuntimeException);
    }

    @Test
    @Order(18)
    void audioServiceDownloadsAndPreloadsSongs() throws Exception {
        AudioService audio = NeteaseCloudMusicAPI.getAudioService();
        byte[] mp3 = Files.readAllBytes(Paths.get(System.getProperty("api.data"), "audio/1003.mp3"));
        assertEquals(200, audio.downloadSong(1003, 128000, "downloads/low.mp3").get("code").getAsInt());
        // The downloaded file must be byte-identical to the served MP3; song 999 has no download
        // link.
        assertArrayEquals(mp3, Files.readAllBytes(Paths.get("downloads/low.mp3")));
        assertEquals("无法获取歌曲下载链接", audio.downloadSong(999, 128000, "downloads/none.mp3").get("error").getAsString());
        // A preload requested at 320000 must leave the file under 1003_128000, and a second
        // preload at 128000 must find it cached.
        assertTrue(audio.preloadSong(1003, 320000).get("message").getAsString().startsWith("歌曲已预加载"));
        assertArrayEquals(mp3, Files.readAllBytes(Paths.get("ncm_cache/1003_128000.mp3")));
        assertTrue(audio.preloadSong(1003, 128000).get("message").getAsString().startsWith("歌曲已在缓存中"));
    }

    @Test
    @Order(19)
    void qrCodeDecoderSavesTheApisQrImage() throws Exception {
        String qrimg = NeteaseCloudMusicAPI.getAuthService().qrCodeLogin().getAsJsonObject("data").get("qrimg").getAsString();
        // The qrimg data URI from the QR login call is saved as an image whose path appears in the
        // returned text.
        String text = QrCodeDecoder.processQrCodeForChat(qrimg).replaceAll("§.", "");
        Matcher file = Pattern.compile("文件路径: (.+)").matcher(text);
        assertTrue(text.contains("二维码已生成") && file.find(), text);
        assertTrue(ImageIO.read(Paths.get(file.group(1).trim()).toFile()).getWidth() > 0);
        // A data URI whose payload is not an image yields the failure text instead of an
        // exception.
        assertTrue(QrCodeDecoder.processQrCodeForChat("data:image/png;base64,bm90IGFuIGltYWdl").startsWith("§c二维码处理失败"));
    }

    @Test
    @Order(100)
    void logoutAndStopClearThePlayersStateAndShutDown() throws Exception {
        // Turns on each per-player feature and starts a playlist, so shutdown has state to clear.
        say("/ncmusic bossbar show", "已显示BossBar");
        say("/ncmusic lyrics inventory", "已启用");
        say("/ncmusic equalizer preset rock", "均衡器预设已设置为");
        say("/ncmusic playlist load 156934569", "已加载歌单");
        awaitTone(880);
        waitUntil("lyrics", () -> !game.player.actionBar.getString().isEmpty(), 5000);
        game.type("stop");
        // Typing stop shuts the server down; the game loop thread must end within 15 s.
        TestGame.loop.join(15000);
        assertFalse(TestGame.loop.isAlive());
        // Boss bar, action bar, playlist and equalizer must be cleared and playback stopped.
        assertTrue(game.player.bossBars.isEmpty());
        assertEquals("", game.player.actionBar.getString());
        assertEquals(null, PlaylistPlayerService.getPlayerPlaylist(game.player));
        assertEquals(0f, EqualizerService.getEQSettings(game.player)[0]);
        assertFalse(NeteaseCloudMusicAPI.getAudioService().getPlaybackStatus()
                .getAsJsonObject("data").get("isPlaying").getAsBoolean());
        long size = Files.size(TestGame.SOUND);
        sleep(500);
        // The sound output file must not grow over 500 ms, so no samples are written after
        // shutdown.
        assertEquals(size, Files.size(TestGame.SOUND), "the sound card went quiet");
        List<String> last = TestGame.console.subList(Math.max(0, TestGame.console.size() - 5), TestGame.console.size());
        // The last five console lines must include the server's stop message.
        assertTrue(String.join("\n", last).contains("Server stopped"));
    }
}
