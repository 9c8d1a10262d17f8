/*
 * Starts one shared ConsoleGame for the test JVM and gives tests helpers to drive it and observe
 * it. start copies System.out into the console list, wipes working directories, and starts the
 * music API server. It then writes a config pointing the mod at that server plus an expired cookie
 * file, loads the game and runs its loop on a daemon thread; later calls return the same game.
 * Tests type commands with say and read the player's chat through mark, chat and await. They check
 * the audio written to heard.wav with heard and awaitTone.
 */
package celia.adwadg.ncm;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.api.MusicApiServer;
import stubs.game.ConsoleGame;

/** The mod loaded once per test JVM by the console game, with the music API stand-in and the stand-in sound card. */
final class TestGame {
    /**
     * Lines printed to System.out. The game thread appends while tests read, hence the
     * copy-on-write list.
     */
    static final List<String> console = new CopyOnWriteArrayList<>();
    /**
     * The game is told to write its sound here through the ncm.soundOut property.
     */
    static final Path SOUND = Paths.get("heard.wav").toAbsolutePath();
    static MusicApiServer api;
    static ConsoleGame game;
    static Thread loop;

    /**
     * Synchronized so tests racing to start create only one game.
     */
    static synchronized ConsoleGame start() throws Exception {
        if (game != null) {
            return game;
        }
        // The tee is set up first so console captures everything printed afterwards.
        teeConsole();
        for (String dir : new String[] {"config", "ncm_cache", "qrcodes", "qrcodes_html"}) {
            deleteTree(Paths.get(dir));
        }
        // Port 0 lets the server pick a port, read back with api.port(); its data directory comes
        // from the api.data property.
        api = new MusicApiServer(0, Paths.get(System.getProperty("api.data")));
        api.start();
        Files.createDirectories(Paths.get("config/ncm/cookies"));
        // One retry and a very long connect timeout for the mod's client.
        Files.writeString(Paths.get("config/ncm-common.toml"), "[\"NeteaseCloudMusicAPI Configuration\"]\n"
                + "apiEndpoint = \"http://127.0.0.1:" + api.port() + "/\"\nmaxRetries = 1\nconnectTimeout = 999999\n");
        // An expired cookie file is present before the game loads.
        Files.writeString(Paths.get("config/ncm/cookies/old.json"), "{\"expiryTime\":1,\"cookies\":{\"MUSIC_U\":\"x\"}}");
        System.setProperty("ncm.soundOut", SOUND.toString());
        game = new ConsoleGame("Steve", 4, System.out);
        game.load();
        loop = new Thread(game::run, "game");
        // A daemon thread, so the running loop does not keep the JVM alive.
        loop.setDaemon(true);
        loop.start();
        return game;
    }

    /**
     * Each byte goes to the original stream and into a buffer. On a newline the buffer is decoded
     * as UTF-8 into one console entry, so multi-byte characters written byte by byte decode whole.
     * The newline itself is not kept.
     */
    private static void teeConsole() {
        PrintStream original = System.out;
        StringBuilder line = new StringBuilder();
        System.setOut(new PrintStream(new OutputStream() {
            private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b == '\n') {
                    console.add(bytes.toString(StandardCharsets.UTF_8));
                    bytes.reset();
                } else {
                    bytes.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse order puts children before their parent, so each directory is empty when
                // it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    static int mark() {
        // The current chat size, used as the start index for later reads.
        return game.player.chat.size();
    }

    /** The player's chat lines from index from on, without formatting codes. */
    static List<String> chat(int from) {
        List<String> lines = new ArrayList<>();
        List<net.minecraft.network.chat.Component> all = game.player.chat;
        for (int i = from; i < all.size(); i++) {
            lines.add(all.get(i).getString().replaceAll("§.", ""));
        }
        return lines;
    }

    /** Waits for a chat line, from index from on, that contains the text. */
    static String await(int from, String text) {
        // Polls every 50 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String line : chat(from)) {
                if (line.contains(text)) {
                    return line;
                }
            }
            sleep(50);
        }
        // fail throws; its generic return type lets the method return it.
        return fail("no chat line with '" + text + "' in " + chat(from));
    }

    /** Types a command and waits for the chat line with the text. */
    static String say(String command, String text) {
        // The mark is taken before typing, so a fast reply is not missed and older lines are
        // ignored.
        int from = mark();
        game.type(command);
        return await(from, text);
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    /**
     * An interrupt is rethrown unchecked so callers need no throws clause.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the sound card played in its last millis: {frequency in Hz, RMS level 0..1} of the left channel. */
    static double[] heard(int millis) {
        try {
            // Reads a 44-byte header followed by 16-bit stereo frames of 4 bytes, taking the left
            // sample at each frame's start. For 300 ms, count is 13230 frames; fewer than 4410
            // returns zeros.
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(SOUND)).order(ByteOrder.LITTLE_ENDIAN);
            int frames = (wav.limit() - 44) / 4;
            int count = Math.min(frames, 44100 * millis / 1000);
            if (count < 4410) {
                return new double[] {0, 0};
            }
            double sum = 0;
            int crossings = 0;
            short previous = 0;
            for (int i = frames - count; i < frames; i++) {
                short sample = wav.getShort(44 + i * 4);
                sum += (sample / 32768.0) * (sample / 32768.0);
                // Counts sign changes after the first sample. Each cycle crosses twice, so 264
                // crossings in 0.3 s give 264/2/0.3 = 440 Hz. The level is the RMS of samples
                // scaled by 32768.
                if (i > frames - count && (previous < 0) != (sample < 0)) {
                    crossings++;
                }
                previous = sample;
            }
            return new double[] {crossings / 2.0 / (count / 44100.0), Math.sqrt(sum / count)};
        } catch (IOException e) {
            // A missing or unreadable file reads as silence.
            return new double[] {0, 0};
        }
    }

    /** Waits until the sound card plays a tone near the frequency; returns its level. */
    static double awaitTone(double hz) {
        // The array lets the lambda keep the last reading. The tolerance is 5%, so 440 Hz passes
        // between 418 and 462. The level is measured again once the tone is found.
        double[] last = {0, 0};
        waitUntil(hz + " Hz on the sound card", () -> {
            last[0] = heard(300)[0];
            return Math.abs(last[0] - hz) < hz * 0.05;
        }, 15000);
        return heard(300)[1];
    }

    private TestGame() {
    }
}
