// Stand-in sound card: a source line that takes PCM at the pace a real line plays it (write blocks while its
// 0.2 s buffer is full, close ends a blocked write at once), reports its position from what it has played, and,
// when the system property ncm.soundOut names a file, writes what it plays there as a WAV file.
package stubs.sound;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * Unlike a real line, its clock starts at the first write and keeps running whether or not start
 * has been called, and start and stop only set the flag that isRunning and isActive report, so
 * stop never pauses the position.
 */
public class StandInLine extends LineBase implements SourceDataLine {
    private static final double BUFFER_SECONDS = 0.2;

    private AudioFormat format;
    private boolean open;
    private boolean running;
    private long startNanos;
    private long framesWritten;
    private RandomAccessFile wav;
    private long wavBytes;

    StandInLine(AudioFormat format) {
        this.format = format;
    }

    /**
     * The requested buffer size is ignored and the buffer is always 0.2 s, where a real line tries
     * to use the size asked for.
     */
    @Override
    public void open(AudioFormat format, int bufferSize) {
        open(format);
    }

    @Override
    public synchronized void open(AudioFormat format) {
        this.format = format;
        open = true;
        startNanos = 0;
        framesWritten = 0;
        String out = System.getProperty("ncm.soundOut");
        if (out != null && !out.isEmpty()) {
            try {
                wav = new RandomAccessFile(out, "rw");
                wav.setLength(0);
                wavBytes = 0;
                writeWavHeader();
            } catch (IOException e) {
                System.err.println("Stand-in sound card cannot record to " + out + ": " + e.getMessage());
                wav = null;
            }
        }
    }

    @Override
    public void open() {
        open(format);
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        if (!open) {
            return 0;
        }
        int frameSize = format.getFrameSize();
        // A length that is not a whole number of frames is cut down to whole frames, where a real
        // line throws IllegalArgumentException.
        len -= len % frameSize;
        if (startNanos == 0) {
            startNanos = System.nanoTime();
        }
        record(b, off, len);
        framesWritten += len / frameSize;
        long bufferFrames = (long) (BUFFER_SECONDS * format.getFrameRate());
        waitUntil(framesWritten - bufferFrames);
        return len;
    }

    /** Blocks until that many frames have played, or the line is closed. */
    private void waitUntil(long frames) {
        while (open && playedFrames() < frames) {
            long aheadNanos = (long) ((frames - playedFrames()) * 1e9 / format.getFrameRate());
            try {
                wait(Math.max(1, aheadNanos / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized long playedFrames() {
        if (startNanos == 0) {
            return 0;
        }
        long elapsed = (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
        return Math.min(framesWritten, elapsed);
    }

    private void record(byte[] b, int off, int len) {
        if (wav == null) {
            return;
        }
        try {
            wav.seek(44 + wavBytes);
            wav.write(b, off, len);
            wavBytes += len;
            writeWavHeader();
        } catch (IOException e) {
            System.err.println("Stand-in sound card cannot record: " + e.getMessage());
        }
    }

    private void writeWavHeader() throws IOException {
        int channels = format.getChannels();
        int rate = (int) format.getSampleRate();
        int bits = format.getSampleSizeInBits();
        wav.seek(0);
        wav.writeBytes("RIFF");
        wav.writeInt(Integer.reverseBytes((int) (36 + wavBytes)));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) channels));
        wav.writeInt(Integer.reverseBytes(rate));
        wav.writeInt(Integer.reverseBytes(rate * channels * bits / 8));
        wav.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
        wav.writeShort(Short.reverseBytes((short) bits));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes((int) wavBytes));
    }

    @Override
    public synchronized void drain() {
        waitUntil(framesWritten);
    }

    @Override
    public synchronized void flush() {
        framesWritten = playedFrames();
    }

    @Override
    public synchronized void start() {
        running = true;
    }

    @Override
    public synchronized void stop() {
        running = false;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running && playedFrames() < framesWritten;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return (int) (BUFFER_SECONDS * format.getFrameRate()) * format.getFrameSize();
    }

    @Override
    public synchronized int available() {
        return getBufferSize() - (int) (framesWritten - playedFrames()) * format.getFrameSize();
    }

    @Override
    public int getFramePosition() {
        return (int) playedFrames();
    }

    @Override
    public long getLongFramePosition() {
        return playedFrames();
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (playedFrames() * 1e6 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }

    @Override
    public synchronized void close() {
        open = false;
        running = false;
        notifyAll();
        if (wav != null) {
            try {
                wav.close();
            } catch (IOException e) {
                System.err.println("Stand-in sound card cannot close its recording: " + e.getMessage());
            }
            wav = null;
        }
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }
}
