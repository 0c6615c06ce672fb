package host;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.os.Handler;
import android.os.Looper;

import com.draratro.spatialsound.usbdriver.MicSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's built-in microphone for the start and the tests: a shadow of AudioRecord (in place
 * of Robolectric's) that records what MicSignal describes (the file of the start's "mic FILE",
 * else a 1 kHz test tone). Like a device, while recording it makes the frames available as the
 * real clock runs, calls the position listener every notification period once that period's frames
 * are there (through the record's own event path, on the listener's handler) and answers timestamps
 * of the frames read. install()
 * describes the device's audio ports: a built-in microphone, the speaker and wired headphones.
 * Installed with {@code @Config(shadows = HostMic.class)} (HostSession and the tests).
 */
@Implements(AudioRecord.class)
public class HostMic {
    private static final int NATIVE_EVENT_NEW_POS = 3;

    @RealObject
    private AudioRecord record;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable notification = this::notifyPosition;
    private MicSignal signal;
    private int period;
    private long startNanos;
    private long framesRead;

    public static void install(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC)));
        shadowOf(audio).setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
                device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)));
        MicSignal.setFile(null);
    }

    /** What the microphones hear from now on: a WAV file, or null for the test tone. */
    public static void hear(File wav) {
        MicSignal.setFile(wav);
        MicSignal.open(48000); // fails here on a file that can't be read
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 20 ms of frames
        return sampleRate / 50 * channelCount * (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : 4);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        signal = MicSignal.open(record.getSampleRate());
        startNanos = System.nanoTime();
        framesRead = 0;
        if (period > 0) {
            handler.postDelayed(notification, periodMillis());
        }
        return 0;
    }

    @Implementation
    protected void native_stop() {
        handler.removeCallbacks(notification);
    }

    @Implementation
    public void native_release() {
        handler.removeCallbacks(notification);
    }

    @Implementation
    protected int native_set_pos_update_period(int frames) {
        period = frames;
        return 0;
    }

    @Implementation
    protected int native_get_pos_update_period() {
        return period;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }

    @Implementation
    protected int native_read_in_float_array(float[] buffer, int offset, int size, boolean blocking) {
        int channels = record.getChannelCount();
        int frames = (int) Math.min(size / channels, blocking ? size / channels : captured() - framesRead);
        if (signal == null || frames <= 0) {
            return 0;
        }
        signal.read(buffer, offset, frames, channels);
        framesRead += frames;
        return frames * channels;
    }

    @Implementation
    protected int native_get_timestamp(AudioTimestamp timestamp, int timebase) {
        if (signal == null) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        timestamp.framePosition = framesRead;
        timestamp.nanoTime = startNanos + framesRead * 1_000_000_000L / record.getSampleRate();
        return AudioRecord.SUCCESS;
    }

    /** The frames captured since the start, on the real clock. */
    private long captured() {
        return (System.nanoTime() - startNanos) * record.getSampleRate() / 1_000_000_000L;
    }

    private long periodMillis() {
        return Math.max(1, period * 1000L / record.getSampleRate());
    }

    private void notifyPosition() {
        // The app's clock may run ahead of the real one: wait until the period has been captured.
        while (captured() < framesRead + period) {
            LockSupport.parkNanos(100_000);
        }
        handler.postDelayed(notification, periodMillis());
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(record)),
                ClassParameter.from(int.class, NATIVE_EVENT_NEW_POS),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }
}
