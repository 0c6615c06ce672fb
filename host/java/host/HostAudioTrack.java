package host;

import android.media.AudioFormat;
import android.media.AudioTrack;

import app.audio.wav.WaveFileHeader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The host's speaker behind Robolectric's AudioTrack: float writes are taken as the byte writes of
 * ShadowAudioTrack are (the head position moves by what is written, as if played at once), the
 * track reports its played frames as timestamps and its periodic position notifications as a
 * device does, and everything written is kept until {@link #save} writes it as a WAV file in the
 * track's rate, channel count and encoding. Installed with
 * {@code @Config(shadows = HostAudioTrack.class)} (HostSession and the tests).
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
    private static final int NATIVE_EVENT_NEW_POS = 4;
    private static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private static AudioFormat writtenFormat;

    @RealObject
    private AudioTrack track;
    private int periodFrames;
    private long framesPlayed;

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(data, offset, size);
        int result = native_write_byte(bytes.array(), 0, size * 4, format, blocking);
        if (result < 0) {
            return result;
        }
        synchronized (written) {
            written.write(bytes.array(), 0, result);
            writtenFormat = track.getFormat();
        }
        long before = framesPlayed;
        framesPlayed += result / track.getFormat().getFrameSizeInBytes();
        if (periodFrames > 0) {
            for (long n = before / periodFrames; n < framesPlayed / periodFrames; n++) {
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(track)),
                        ClassParameter.from(int.class, NATIVE_EVENT_NEW_POS),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
            }
        }
        return result / 4;
    }

    @Implementation
    protected int native_set_pos_update_period(int frames) {
        periodFrames = frames;
        return AudioTrack.SUCCESS;
    }

    /** The frames played so far, as of now. */
    @Implementation
    protected int native_get_timestamp(long[] longArray) {
        longArray[0] = framesPlayed;
        longArray[1] = System.nanoTime();
        return AudioTrack.SUCCESS;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        framesPlayed = 0;
    }

    /**
     * Writes what the app has written to its audio tracks since the last save as a WAV file, and
     * forgets it. Returns a description of the file.
     */
    public static String save(File file) throws IOException {
        byte[] data;
        AudioFormat format;
        synchronized (written) {
            data = written.toByteArray();
            format = writtenFormat;
            written.reset();
        }
        int channels = format == null ? 2 : format.getChannelCount();
        int rate = format == null ? 48000 : format.getSampleRate();
        boolean isFloat = format == null || format.getEncoding() == AudioFormat.ENCODING_PCM_FLOAT;
        int bits = isFloat ? 32 : 16;
        byte[] header = new WaveFileHeader(data.length, (short) channels, rate, (short) bits,
                (short) (isFloat ? 3 : 1)).toBytes();
        byte[] wav = new byte[44 + data.length];
        System.arraycopy(header, 0, wav, 0, 44);
        System.arraycopy(data, 0, wav, 44, data.length);
        Files.write(file.toPath(), wav);
        return file + ": " + data.length / (channels * bits / 8) + " frames, " + rate + " Hz, " + channels
                + " channels, " + bits + "-bit " + (isFloat ? "float" : "PCM");
    }

    /** The bytes written since the last save. */
    public static int size() {
        synchronized (written) {
            return written.size();
        }
    }

    /** Forgets what was written (the tests start each from silence). */
    public static void clear() {
        synchronized (written) {
            written.reset();
            writtenFormat = null;
        }
    }
}
