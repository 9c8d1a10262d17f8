/*
 * Stores downloaded audio as key.mp3 files in ncm_cache under the working directory, with
 * songId_bitrate as the key. cacheAudio writes through a .tmp file and then trims the directory to
 * the size cap, oldest first. getCachedAudio returns a stream only for files younger than the
 * expiry age. The directory path is static, so every instance works on the same files, each with
 * its own limits.
 */
package celia.adwadg.ncm.util;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 音频缓存管理器
 * 缓存文件位于 ./ncm_cache，按修改时间判断过期，超出大小上限时先删除最旧的文件
 */
public class AudioCacheManager {
    private static final Path CACHE_DIR = Paths.get(".", "ncm_cache");

    private final long maxSizeBytes;
    private final long expireMillis;

    public AudioCacheManager(int maxSizeMB, int expireHours) throws IOException {
        // The L suffixes keep the math in long: 4096 MB gives 4,294,967,296 bytes instead of
        // overflowing int, and 168 hours gives 604,800,000 ms.
        this.maxSizeBytes = maxSizeMB * 1024L * 1024L;
        this.expireMillis = expireHours * 60L * 60L * 1000L;
        Files.createDirectories(CACHE_DIR);
    }

    /**
     * 缓存键：歌曲ID与码率
     */
    public static String generateCacheKey(long songId, int bitrate) {
        // Song 1002 at 128000 gives 1002_128000, stored as 1002_128000.mp3.
        return songId + "_" + bitrate;
    }

    /**
     * 读取缓存；不存在或已过期（过期文件会被删除）时返回null
     */
    public InputStream getCachedAudio(String key) throws IOException {
        File file = getCacheFile(key);
        if (!file.exists()) {
            return null;
        }
        // Age comes from the last-modified time, so writing a key again restarts its expiry.
        if (System.currentTimeMillis() - file.lastModified() > expireMillis) {
            Files.deleteIfExists(file.toPath());
            return null;
        }
        // The caller owns the returned stream and must close it.
        return Files.newInputStream(file.toPath());
    }

    /**
     * 写入缓存，然后在超出上限时删除最旧的文件；length 不大于0时表示长度未知，不做校验
     */
    public void cacheAudio(String key, InputStream data, long length) throws IOException {
        // Created again here in case the directory was removed after construction.
        Files.createDirectories(CACHE_DIR);
        Path temp = CACHE_DIR.resolve(key + ".tmp");
        // Copying under a separate .tmp name means the .mp3 path only appears once complete,
        // through the move below.
        long written = Files.copy(data, temp, StandardCopyOption.REPLACE_EXISTING);
        if (length > 0 && written != length) {
            Files.deleteIfExists(temp);
            throw new IOException("缓存数据长度不符: " + written + "/" + length);
        }
        Files.move(temp, getCacheFile(key).toPath(), StandardCopyOption.REPLACE_EXISTING);
        evictOldest();
    }

    private void evictOldest() throws IOException {
        File[] files = listFiles();
        // Oldest first; the file just moved in is the newest, so it is considered last.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = Arrays.stream(files).mapToLong(File::length).sum();
        // With files of 3, 4 and 5 MB and an 8 MB cap the total is 12: deleting the 3 leaves 9,
        // deleting the 4 leaves 5, and the loop stops. Every regular file counts, .tmp included.
        for (File file : files) {
            if (total <= maxSizeBytes) {
                break;
            }
            total -= file.length();
            Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * 缓存目录与JVM内存的使用情况
     */
    public JsonObject getCacheStatus() {
        File[] files = listFiles();
        long totalSize = Arrays.stream(files).mapToLong(File::length).sum();
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();

        JsonObject status = new JsonObject();
        status.addProperty("totalFiles", files.length);
        // Integer division truncates, so 1.9 MB shows as 1; 768 MB used of 2048 gives a
        // memoryUsagePercent of 37.
        status.addProperty("totalSizeMB", (int) (totalSize / (1024 * 1024)));
        status.addProperty("usedMemoryMB", (int) (usedMemory / (1024 * 1024)));
        status.addProperty("maxMemoryMB", (int) (maxMemory / (1024 * 1024)));
        status.addProperty("memoryUsagePercent", (int) (usedMemory * 100 / maxMemory));
        return status;
    }

    private File[] listFiles() {
        // listFiles gives null when the directory is missing or unreadable; the empty array keeps
        // sums and counts at zero.
        File[] files = CACHE_DIR.toFile().listFiles(File::isFile);
        return files != null ? files : new File[0];
    }

    private File getCacheFile(String key) {
        return CACHE_DIR.resolve(key + ".mp3").toFile();
    }
}
