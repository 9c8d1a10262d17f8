/*
 * Unit tests that pin down how the mod's helpers behave: playlist navigation and reordering, LRC
 * and word-timed lyric parsing, equalizer presets and gains, the on-disk audio cache, cookie
 * files, the HTTP client's retry, query encoding and proxy use, the boss bar title, and sample
 * scaling in the audio device. Several tests create ServerPlayer objects against the server field
 * and call static services. The cache and cookie tests work in fixed relative directories such as
 * ncm_cache and config/ncm/cookies. The HTTP test changes ModConfig values and restores them, then
 * re-inits the client, in a finally block.
 */
package celia.adwadg.ncm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import celia.adwadg.ncm.audio.UniversalAudioDevice;
import celia.adwadg.ncm.config.ModConfig;
import celia.adwadg.ncm.service.BossBarService;
import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.EqualizerService.FrequencyBand;
import celia.adwadg.ncm.service.PlaylistPlayerService.PlayOrder;
import celia.adwadg.ncm.service.PlaylistPlayerService.PlaylistState;
import celia.adwadg.ncm.util.AudioCacheManager;
import celia.adwadg.ncm.util.CookieManager;
import celia.adwadg.ncm.util.HttpClientUtil;
import celia.adwadg.ncm.util.LyricsParser;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.JavaLayerException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server; the
     * boss bar test drains its queued work with runAllTasks.
     */
    private final MinecraftServer server = new MinecraftServer();

    /**
     * Binds port 0 so the OS picks an unused port, then closes the socket and returns the number;
     * the port is free again but nothing holds it until it is reused.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void playlistNextAndPreviousForEachOrder() {
        // A new state starts on the first song, so there is no previous and two next calls give 20
        // and 30; the default order stops at the last song.
        PlaylistState state = new PlaylistState(1, List.of(10L, 20L, 30L));
        assertFalse(state.hasPrevious());
        assertEquals(20, state.getNextSong());
        assertEquals(30, state.getNextSong());
        assertFalse(state.hasNext(), "sequential stops at the end");
        assertEquals(20, state.getPreviousSong());
        state.setPlayOrder(PlayOrder.REPEAT_ALL);
        // Under REPEAT_ALL the ends wrap: next from 30 gives 10 and previous from 10 gives 30.
        state.setCurrentSong(30);
        assertTrue(state.hasNext());
        assertEquals(10, state.getNextSong());
        assertEquals(30, state.getPreviousSong());
        // REPEAT_ONE keeps 30 in both directions.
        state.setPlayOrder(PlayOrder.REPEAT_ONE);
        assertEquals(30, state.getNextSong());
        assertEquals(30, state.getPreviousSong());
        state.setPlayOrder(PlayOrder.SHUFFLE);
        // Alternates next and previous twenty times, and each step must land on a song other than
        // the current one.
        for (int i = 0; i < 20; i++) {
            long before = state.getCurrentSongId();
            assertNotEquals(before, i % 2 == 0 ? state.getNextSong() : state.getPreviousSong());
        }
        // With one song, shuffle has nowhere else to go, so hasNext is false; an empty list has no
        // next and getNextSong returns -1.
        PlaylistState single = new PlaylistState(2, List.of(5L));
        single.setPlayOrder(PlayOrder.SHUFFLE);
        assertFalse(single.hasNext());
        PlaylistState empty = new PlaylistState(3, List.of());
        assertFalse(empty.hasNext());
        assertEquals(-1, empty.getNextSong());
    }

    @Test
    void playlistShuffleAndSortKeepTheCurrentSong() {
        // Song 30 is the current song at index 2 of the unsorted list; shuffle must keep it
        // current. After sortById it is third in 10..50 and getCurrentPosition reports 3, so
        // positions count from 1.
        PlaylistState state = new PlaylistState(1, List.of(50L, 40L, 30L, 20L, 10L));
        state.setCurrentSong(30);
        state.shuffle();
        assertEquals(30, state.getCurrentSongId());
        state.sortById();
        assertEquals(List.of(10L, 20L, 30L, 40L, 50L), state.songIds);
        assertEquals(3, state.getCurrentPosition());
    }

    @Test
    void lyricsParserOnLrcAndYrc() {
        // The ti tag and the untagged line are dropped, a line with two time tags gives one entry
        // per tag, and entries are sorted: 00:01.123 is 1123 ms, 00:03.50 is 3500 ms, 01:05.00 is
        // 65000 ms. The CRLF ending must not leak into B.
        List<LyricsParser.LyricLine> lines = LyricsParser.parseStandardLyrics(
                "[ti:x]\r\n[00:03.50]B\nno tag\n[00:01.123][01:05.00]A\n");
        assertEquals(List.of(1123L, 3500L, 65000L), lines.stream().map(line -> line.time).toList());
        // Before the first entry the lyric is empty. After that the latest entry not later than
        // the time wins, so 3499 shows A, 3500 shows B, and 99999 shows the 65000 entry, A.
        assertEquals("", LyricsParser.getCurrentLyric(lines, 1122));
        assertEquals("A", LyricsParser.getCurrentLyric(lines, 3499));
        assertEquals("B", LyricsParser.getCurrentLyric(lines, 3500));
        assertEquals("A", LyricsParser.getCurrentLyric(lines, 99999));
        assertTrue(LyricsParser.parseStandardLyrics(null).isEmpty());
        assertEquals("", LyricsParser.getCurrentLyric(LyricsParser.parseStandardLyrics(""), 5));

        // The JSON line is skipped, leaving two lines. The first starts at 1000 and lasts 2000, so
        // it ends at 3000: at 1200 only He has begun, at 2999 both words have, at 3500 no line is
        // active, and at 4000 Bye starts.
        List<LyricsParser.WordLyric> words = LyricsParser.parseWordLyrics(
                "[1000,2000](1000,500,0)He(1500,500,0)llo\n{\"t\":0,\"c\":[]}\n[4000,1000](4000,1000,0)Bye");
        assertEquals(2, words.size());
        assertEquals(List.of("He"), LyricsParser.getCurrentWords(words, 1200));
        assertEquals(List.of("He", "llo"), LyricsParser.getCurrentWords(words, 2999));
        assertEquals(List.of(), LyricsParser.getCurrentWords(words, 3500));
        assertEquals(List.of("Bye"), LyricsParser.getCurrentWords(words, 4000));
        assertTrue(LyricsParser.parseWordLyrics("").isEmpty());
    }

    @Test
    void equalizerPresetsAndGains() {
        ServerPlayer player = new ServerPlayer("Eq", server, 0);
        // A player with no settings gets five zero gains.
        assertArrayEquals(new float[5], EqualizerService.getEQSettings(player));
        assertEquals(200, EqualizerService.setEQPreset(player, "bass_boost").get("code").getAsInt());
        // The next assertion shows that writing into the returned array leaves the stored gains
        // unchanged.
        EqualizerService.getEQSettings(player)[0] = 99;
        assertArrayEquals(new float[] {6, 4, 0, 0, 0}, EqualizerService.getEQSettings(player));
        // Preset names are case-sensitive, so Bass_Boost gets a non-200 code.
        assertNotEquals(200, EqualizerService.setEQPreset(player, "Bass_Boost").get("code").getAsInt());
        // Setting one band keeps the preset's other gains: TREBLE becomes 2.5 while band 0 stays
        // 6.
        EqualizerService.setBandGain(player, FrequencyBand.TREBLE, 2.5f);
        assertEquals(2.5f, EqualizerService.getEQStatus(player).getAsJsonObject("bands").get("TREBLE").getAsFloat());
        assertEquals(6f, EqualizerService.getEQSettings(player)[0]);
        EqualizerService.resetEQ(player);
        assertArrayEquals(new float[5], EqualizerService.getEQSettings(player));
        assertTrue(EqualizerService.getPresetList().getAsJsonObject("presets").has("flat"));
    }

    @Test
    void audioCacheExpiryAndSizeEviction() throws IOException {
        // Both limits are 1. A file aged two hours counts as expired, and three 400 KB files go
        // over the size cap.
        AudioCacheManager cache = new AudioCacheManager(1, 1);
        String key = AudioCacheManager.generateCacheKey(77, 128000);
        cache.cacheAudio(key, new ByteArrayInputStream(new byte[] {1, 2, 3}), 3);
        try (InputStream in = cache.getCachedAudio(key)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        // The key is stored as ncm_cache/<key>.mp3.
        Path file = Paths.get("ncm_cache", key + ".mp3");
        // Back-dating the file by two hours makes the next read return null, and that read also
        // deletes the file.
        file.toFile().setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        assertNull(cache.getCachedAudio(key));
        assertFalse(Files.exists(file), "an expired file is deleted");

        // Three 400 KB blocks make 1200 KB, which is over 1 MB. old is back-dated to a fixed past
        // time so it is the oldest, and it is the one evicted when new is written.
        byte[] block = new byte[400 * 1024];
        cache.cacheAudio("old", new ByteArrayInputStream(block), block.length);
        Paths.get("ncm_cache/old.mp3").toFile().setLastModified(946684800000L);
        cache.cacheAudio("mid", new ByteArrayInputStream(block), block.length);
        cache.cacheAudio("new", new ByteArrayInputStream(block), block.length);
        assertFalse(Files.exists(Paths.get("ncm_cache/old.mp3")));
        assertTrue(Files.exists(Paths.get("ncm_cache/new.mp3")));
        assertTrue(cache.getCacheStatus().get("totalSizeMB").getAsInt() <= 1);
        // A declared length of 5 that does not match the 400 KB stream must raise IOException.
        assertThrows(IOException.class, () -> cache.cacheAudio("short", new ByteArrayInputStream(block), 5));
    }

    @Test
    void cookieExpiryAndFileRoundTrip() throws IOException {
        ServerPlayer saved = new ServerPlayer("Cookie", server, 0);
        // The cookies expire an hour from now, so the info reports one cookie and the player's
        // name.
        CookieManager.saveCookies(saved, Map.of("MUSIC_U", "abc"), System.currentTimeMillis() + 3600_000L);
        assertEquals(1, CookieManager.getCookieInfo(saved).get("cookieCount").getAsInt());
        assertEquals("Cookie", CookieManager.getCookieInfo(saved).get("playerName").getAsString());

        ServerPlayer fromFile = new ServerPlayer("FromFile", server, 0);
        // A file written by hand, named from m_20149_(), must be read back: expiryTime is in epoch
        // milliseconds, next to a cookies map.
        Path file = Paths.get("config/ncm/cookies", fromFile.m_20149_() + ".json");
        Files.writeString(file, "{\"expiryTime\":" + (System.currentTimeMillis() + 3600_000L)
                + ",\"cookies\":{\"MUSIC_U\":\"xyz\",\"__csrf\":\"t\"}}", StandardCharsets.UTF_8);
        assertTrue(CookieManager.hasValidCookies(fromFile));
        assertEquals(Map.of("MUSIC_U", "xyz", "__csrf", "t"), CookieManager.loadCookies(fromFile));
        // The cookie string joins entries as name=value.
        assertTrue(CookieManager.getCookieString(fromFile).contains("MUSIC_U=xyz"));

        ServerPlayer expired = new ServerPlayer("Expired", server, 0);
        Path old = Paths.get("config/ncm/cookies", expired.m_20149_() + ".json");
        // expiryTime 1 is long past. The cookies are invalid, loading gives an empty map and
        // removes the file, and login status reports not logged in.
        Files.writeString(old, "{\"expiryTime\":1,\"cookies\":{\"MUSIC_U\":\"x\"}}");
        assertFalse(CookieManager.hasValidCookies(expired));
        assertTrue(CookieManager.loadCookies(expired).isEmpty());
        assertFalse(Files.exists(old));
        assertFalse(CookieManager.getLoginStatus(expired).get("loggedIn").getAsBoolean());
    }

    @Test
    void httpClientRetriesEncodesAndUsesTheProxy() throws Exception {
        // The original values are saved for the finally block.
        String endpoint = ModConfig.API_ENDPOINT.get();
        int retries = ModConfig.MAX_RETRIES.get();
        int port = freePort();
        HttpServer[] echo = new HttpServer[1];
        // One retry, and an endpoint on a free port where nothing listens yet.
        ModConfig.MAX_RETRIES.set(1);
        ModConfig.API_ENDPOINT.set("http://127.0.0.1:" + port + "/");
        HttpClientUtil.init();
        try {
            long start = System.currentTimeMillis();
            // The call fails. With one retry it takes at least 1000 ms before giving up.
            assertThrows(IOException.class, () -> HttpClientUtil.get("down", null));
            assertTrue(System.currentTimeMillis() - start >= 1000, "one retry after a second");
            // The echo server binds the same port 300 ms later on another thread, so the next
            // request has to outlast that gap.
            new Thread(() -> {
                TestGame.sleep(300);
                echo[0] = echo(port);
            }).start();
            // The echo replies with host|raw query. A direct request carries only a path, so the
            // host is null. A space becomes +, & becomes %26, and each of the two CJK characters
            // becomes its three UTF-8 bytes, percent-encoded.
            assertEquals("null|keywords=two+words+%26+%E4%B8%AD%E6%96%87",
                    HttpClientUtil.get("up", Map.of("keywords", "two words & 中文")).get("uri").getAsString());
            HttpClientUtil.close();
            assertEquals(200, HttpClientUtil.get("again", null).get("code").getAsInt(), "a closed pool is rebuilt");
            // With PROXY_URL at the echo server, the request for music.invalid goes to the proxy
            // with an absolute URI, so the echo reports that host.
            ModConfig.API_ENDPOINT.set("http://music.invalid/");
            ModConfig.PROXY_URL.set("http://127.0.0.1:" + port);
            HttpClientUtil.init();
            assertEquals("music.invalid|ids=1", HttpClientUtil.get("song/detail", Map.of("ids", "1")).get("uri").getAsString());
        } finally {
            // echo[0] stays null if the thread failed to bind.
            if (echo[0] != null) {
                echo[0].stop(0);
            }
            ModConfig.PROXY_URL.set("");
            ModConfig.API_ENDPOINT.set(endpoint);
            ModConfig.MAX_RETRIES.set(retries);
            HttpClientUtil.init();
        }
    }

    private static HttpServer echo(int port) {
        try {
            HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            echo.createContext("/", exchange -> {
                byte[] body = ("{\"code\":200,\"uri\":\"" + exchange.getRequestURI().getHost() + "|"
                        + exchange.getRequestURI().getRawQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
                // The body length is known, so the response is sent with a fixed length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            echo.start();
            return echo;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void bossBarTitleAndProgressText() {
        ServerPlayer player = new ServerPlayer("Bar", server, 0);
        // The title joins play icon, song, artists and elapsed/total: 83000 ms prints as 1:23,
        // 180000 ms as 3:00, and progress is 83000/180000.
        BossBarService.updateSongInfo("Song", "A, B", 83000, 180000, true);
        BossBarService.setLoadingState(false);
        BossBarService.showBossBar(player);
        // Queued server tasks are run before the bar is read from the player.
        server.runAllTasks();
        CustomBossEvent bar = player.bossBars.iterator().next();
        assertEquals("§a▶ §bSong §7- §6A, B §8(§61:23 §7/ §f3:00)", bar.name.getString());
        assertEquals(83000f / 180000f, bar.progress, 1e-6);
        // The loading flag changes the title of the same bar object.
        BossBarService.setLoadingState(true);
        assertTrue(bar.name.getString().contains("§7加载中..."));
        BossBarService.setLoadingState(false);
        // An elapsed time past the total still prints (3:20) while progress is capped at 1. Paused
        // shows the red pause icon, and empty artists leave two spaces.
        BossBarService.updateSongInfo("Song", "", 200000, 180000, false);
        assertEquals("§c⏸ §bSong §7-  §8(§63:20 §7/ §f3:00)", bar.name.getString());
        assertEquals(1f, bar.progress);
        // Reset removes the bar from the player, and the status returns to the idle text.
        BossBarService.resetSongInfo();
        assertTrue(player.bossBars.isEmpty());
        assertEquals("无歌曲播放", BossBarService.getCurrentStatus());
    }

    @Test
    void audioDeviceVolumeAndEqualizerClamping() throws JavaLayerException {
        // Sets Java Sound's default SourceDataLine property to the provider class named here
        // before any device is opened.
        System.setProperty("javax.sound.sampled.SourceDataLine", "stubs.sound.StandInMixerProvider");
        TestDevice plain = new TestDevice(null);
        // Volume is clamped to 0..1. At 0.5, 1000 and -1000 become 500 and -500 in place.
        plain.setVolume(1.5f);
        assertEquals(1f, plain.getVolume());
        plain.setVolume(-1f);
        assertEquals(0f, plain.getVolume());
        plain.setVolume(0.5f);
        assertArrayEquals(new short[] {500, -500}, plain.play(1000, -1000));

        ServerPlayer player = new ServerPlayer("Device", server, 0);
        // BASS and MID at +6 dB each add up to +12 dB, about 3.98 times. 4096 becomes near 16306
        // (within 20), while ±16384 would leave the 16-bit range and clamp to ±32767.
        EqualizerService.setBandGain(player, FrequencyBand.BASS, 6f);
        EqualizerService.setBandGain(player, FrequencyBand.MID, 6f);
        short[] boosted = new TestDevice(player).play(16384, -16384, 4096);
        assertEquals(32767, boosted[0]);
        assertEquals(-32767, boosted[1]);
        assertEquals(4096 * Math.pow(10, 12 / 20.0), boosted[2], 20);
        // Drops this player's settings after the checks.
        EqualizerService.clearEQSettings(player);
    }

    /**
     * Opens writeImpl to tests: the constructor sets mono 16-bit signed little-endian 44.1 kHz.
     * play narrows the ints to shorts, writes them, closes the device and returns the same array,
     * which shows the in-place scaling.
     */
    private static class TestDevice extends UniversalAudioDevice {
        TestDevice(ServerPlayer player) {
            super(player);
            setAudioFormat(new AudioFormat(44100, 16, 1, true, false));
        }

        short[] play(int... values) throws JavaLayerException {
            short[] samples = new short[values.length];
            for (int i = 0; i < values.length; i++) {
                samples[i] = (short) values[i];
            }
            writeImpl(samples, 0, samples.length);
            close();
            return samples;
        }
    }
}
