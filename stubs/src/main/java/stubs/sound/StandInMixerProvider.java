// Stand-in sound card: a javax.sound mixer provider (registered in META-INF/services) for machines without one.
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {
    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StandInMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(StandInMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
