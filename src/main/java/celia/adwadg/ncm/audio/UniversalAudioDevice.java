/*
 * JavaSound output device for the JLayer player that rewrites 16-bit PCM samples in place before
 * handing them to the parent class. When it was built with a player, each buffer is normalised,
 * passed through that player's equalizer gains and the volume, then scaled back to short range.
 * Otherwise only a volume scale is applied, and only when the volume is not 1.
 */
package celia.adwadg.ncm.audio;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.JavaSoundAudioDevice;

import celia.adwadg.ncm.service.EqualizerService;

import net.minecraft.server.level.ServerPlayer;

public class UniversalAudioDevice extends JavaSoundAudioDevice {
    private float volume = 1.0f;
    /**
     * The player whose equalizer settings are read on each buffer. It can be null, which turns the
     * equalizer path off.
     */
    private ServerPlayer player;
    private boolean hasEqualizer;

    public UniversalAudioDevice(ServerPlayer player) {
        this.player = player;
        // The processing path is chosen once here: a null player means writeImpl only ever applies
        // volume. Setting a player later is not possible because no setter exists.
        this.hasEqualizer = player != null; // 如果有玩家，尝试应用均衡器
    }

    /**
     * The volume is clamped to [0, 1]. For example, 1.5 becomes 1.0 and -0.2 becomes 0.0, so
     * scaling a sample by it can never push the sample past its original magnitude.
     */
    public void setVolume(float volume) {
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
    }

    public float getVolume() {
        return volume;
    }

    public boolean hasEqualizer() {
        return hasEqualizer;
    }

    @Override
    protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
        if (hasEqualizer) {
            // The settings are fetched on every write call, so an equalizer change takes effect
            // from the next buffer onward.
            float[] eqSettings = EqualizerService.getEQSettings(player);
            for (int i = offs; i < offs + len; i++) {
                // Dividing by 32768 maps the short range onto [-1, 1); for example, -32768 becomes
                // -1.0 and 16384 becomes 0.5.
                float sample = samples[i] / 32768.0f;
                sample = applyEQ(sample, eqSettings);
                sample *= volume;
                // Scaling by 32767 after clamping keeps the result within short range: 1.0 becomes
                // 32767 and -1.0 becomes -32767.
                samples[i] = (short) (sample * 32767.0f);
            }
        } else if (volume != 1.0f) {
            for (int i = offs; i < offs + len; i++) {
                // The cast truncates toward zero. With volume 0.5, a sample of 1001 becomes 500
                // and -1001 becomes -500.
                samples[i] = (short) (samples[i] * volume);
            }
        }
        // The parent class receives the same array, which has been modified in place, so the
        // caller's buffer also holds the processed samples afterwards.
        super.writeImpl(samples, offs, len);
    }

    /**
     * The loop multiplies every band's gain into one factor for the whole signal, so bands do not
     * act on separate frequencies. Gains within ±0.1 dB are skipped. With gains {6, -6}, the
     * factors are about 1.995 and 0.501, giving about 1.0 overall. With gains {6} alone, a sample
     * of 0.6 becomes about 1.197 and is clamped to 1.0.
     */
    private float applyEQ(float sample, float[] eqSettings) {
        // 简单的均衡器实现：将各频段增益叠加到样本上并限制在[-1, 1]
        float processed = sample;
        for (int i = 0; i < eqSettings.length; i++) {
            float gainDB = eqSettings[i];
            if (Math.abs(gainDB) > 0.1f) {
                float linearGain = (float) Math.pow(10.0, gainDB / 20.0);
                processed *= linearGain;
            }
        }
        return Math.max(-1.0f, Math.min(1.0f, processed));
    }
}
