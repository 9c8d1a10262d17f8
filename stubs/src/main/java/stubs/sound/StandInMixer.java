// Stand-in sound card: the mixer that hands out StandInLine source lines.
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Its open and close do nothing, so it reports itself open from the start, and getSourceLines
 * lists none of the lines it has handed out, where a real mixer starts closed and lists its open
 * source lines.
 */
public class StandInMixer extends LineBase implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "stubs", "Plays at a real line's pace", "1") {
    };
    private static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, -1, 16, -1, -1, -1, false)}, 0, -1);

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {LINE_INFO};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(LINE_INFO);
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        AudioFormat[] formats = ((DataLine.Info) info).getFormats();
        return new StandInLine(formats.length > 0 ? formats[0] : null);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

}
