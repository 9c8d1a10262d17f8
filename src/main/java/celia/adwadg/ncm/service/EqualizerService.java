/*
 * Keeps per-player equalizer gains in dB, one float per band in FrequencyBand order, in a static
 * map keyed by the UUID that player.m_20148_() returns. A preset copies its fixed five-value array
 * into the map, setBandGain rewrites one slot, and reset removes the entry so reads fall back to
 * all zeros. Each mutator and status call returns a small JsonObject with code 200 (404 for an
 * unknown preset) carrying a message or the band values.
 */
package celia.adwadg.ncm.service;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * 均衡器服务
 * 按玩家保存五个频段的增益(dB)，UniversalAudioDevice 播放时读取
 */
public class EqualizerService {

    /**
     * Declaration order is the index into every gains array, and the preset arrays below list
     * their values in this order, BASS first.
     */
    public enum FrequencyBand {
        BASS("低音", "60Hz"),
        LOW_MID("中低音", "250Hz"),
        MID("中音", "1kHz"),
        HIGH_MID("中高音", "4kHz"),
        TREBLE("高音", "16kHz");

        private final String displayName;
        private final String frequency;

        FrequencyBand(String displayName, String frequency) {
            this.displayName = displayName;
            this.frequency = frequency;
        }
    }

    private static final class Preset {
        final String displayName;
        final float[] gains;

        Preset(String displayName, float... gains) {
            this.displayName = displayName;
            this.gains = gains;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so getPresetList reports flat first and the rest as
     * written.
     */
    private static final Map<String, Preset> PRESETS = new LinkedHashMap<>();

    static {
        PRESETS.put("flat", new Preset("平直", 0, 0, 0, 0, 0));
        PRESETS.put("bass_boost", new Preset("低音增强", 6, 4, 0, 0, 0));
        PRESETS.put("treble_boost", new Preset("高音增强", 0, 0, 0, 4, 6));
        PRESETS.put("vocal", new Preset("人声", -2, 0, 4, 3, 0));
        PRESETS.put("rock", new Preset("摇滚", 4, 2, -2, 2, 4));
        PRESETS.put("quiet", new Preset("轻柔", -6, -6, -6, -6, -6));
    }

    /**
     * ConcurrentHashMap lets callers on different threads read and replace entries without extra
     * locking; no entry means no equalizer set.
     */
    private static final Map<UUID, float[]> playerSettings = new ConcurrentHashMap<>();

    /**
     * 玩家的各频段增益，按频段顺序；未设置时全为0
     */
    public static float[] getEQSettings(ServerPlayer player) {
        float[] gains = playerSettings.get(player.m_20148_());
        // Hands out a copy so the stored array cannot be changed by callers; an unset player gets
        // a new array of five zeros.
        return gains != null ? gains.clone() : new float[FrequencyBand.values().length];
    }

    public static void clearEQSettings(ServerPlayer player) {
        playerSettings.remove(player.m_20148_());
    }

    public static JsonObject setEQPreset(ServerPlayer player, String presetName) {
        Preset preset = PRESETS.get(presetName);
        if (preset == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 404);
            result.addProperty("error", "未知的均衡器预设: " + presetName);
            return result;
        }
        // Cloned so the stored array is separate from the preset's own array.
        playerSettings.put(player.m_20148_(), preset.gains.clone());
        return createSuccessResult("均衡器预设已设置为: " + preset.displayName);
    }

    public static JsonObject setBandGain(ServerPlayer player, FrequencyBand band, float gain) {
        // Starts from the current copy, so setting BASS to 3 on a fresh player stores [3, 0, 0, 0,
        // 0] and the float concatenation reports "3.0dB".
        float[] gains = getEQSettings(player);
        gains[band.ordinal()] = gain;
        playerSettings.put(player.m_20148_(), gains);
        return createSuccessResult(band.displayName + "(" + band.frequency + ") 增益已设置为: " + gain + "dB");
    }

    public static JsonObject resetEQ(ServerPlayer player) {
        clearEQSettings(player);
        return createSuccessResult("均衡器已重置");
    }

    public static JsonObject getEQStatus(ServerPlayer player) {
        float[] gains = getEQSettings(player);
        JsonObject bands = new JsonObject();
        for (FrequencyBand band : FrequencyBand.values()) {
            // Keys are enum constant names such as BASS, not the display names.
            bands.addProperty(band.name(), gains[band.ordinal()]);
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.add("bands", bands);
        return result;
    }

    public static JsonObject getPresetList() {
        JsonObject presets = new JsonObject();
        PRESETS.forEach((name, preset) -> presets.addProperty(name, preset.displayName));
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.add("presets", presets);
        return result;
    }

    private static JsonObject createSuccessResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", message);
        return result;
    }
}
