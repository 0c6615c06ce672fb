/*
 * Captures audio from one input device through AudioRecord, turning each periodic position
 * notification into a level reading and, outside monitoring, a block of float samples for the
 * sample listener and an optional WAV file. Calls must run in order: applyConfig builds the
 * AudioRecord and its listener from the settings, startMonitoring or startFileRecording start it,
 * stopMonitoring or stopCapture stop it, and release frees it. Position notifications arrive on
 * the main looper and share the flags, counters and timestamp fields with the control methods.
 * After a fixed number of delivered blocks the recorder derives a wall-clock start time, which
 * getTimestamp returns.
 */
package audio.input;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTimestamp;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.audio.wav.WavFileWriter;
import app.audio.format.ChannelCount;
import app.audio.format.FileEncoding;
import app.audio.format.SampleRate;
import app.audio3.TimestampSource;
import app.pitch.PcmConverter;
import app.pitch.SpatialLog;
import app.pitch.TimeConstants;

public class AndroidRecorder implements VoiceRecorder {

    public static final String TAG;

    /**
     * Frames per millisecond at the default sample rate, by integer division, so 44100 Hz would
     * give 44.
     */
    public static final int FRAMES_PER_MILLISECOND;

    public final Context context;

    public final AudioDeviceInfo device;

    public final Handler handler;

    /**
     * Null until applyConfig builds it and again after release; while it is null, start throws and
     * notifications return early.
     */
    public AudioRecord audioRecord = null;

    public final RecordingCallback recordingCallback = new RecordingCallback();

    /**
     * Set by applyConfig and read by PositionListener, WAV file setup and the timestamp math, so
     * it must be set before any of them run.
     */
    public RecordingFileConfig settings;

    /**
     * Non-null only once startFileRecording has opened a file; notifications skip writing while it
     * is null.
     */
    public WavFileWriter wavWriter;

    public SampleListener sampleListener;

    public LevelListener levelListener;

    /**
     * Counts notifications that delivered samples since the last start; the value 50 triggers the
     * start-time estimate.
     */
    public int notificationCount;

    /**
     * Incremented once per notification while a level listener is set and reset by applyConfig; it
     * also serves as the sample timestamp base.
     */
    public long levelSequence;

    /**
     * While true, notifications report levels only and deliver no samples.
     */
    public boolean monitoring;

    /**
     * Cleared by start and stop; while true, levels are still reported but samples are dropped.
     */
    public boolean paused;

    /**
     * False after each stop until AudioRecord first yields a timestamp; no samples are delivered
     * before then.
     */
    public boolean timestampReady;

    /**
     * Estimated wall-clock milliseconds of the first captured frame, 0 until updateTimestampOffset
     * has run.
     */
    public long timestampOffset;

    /**
     * Optional player clock from startFileRecording, used to shift the start estimate.
     */
    public TimestampSource timeSource;

    /**
     * Logs every field of each recording configuration the system reports; applyConfig registers
     * it on the main executor and stop unregisters it.
     */
    public static final class RecordingCallback extends AudioManager.AudioRecordingCallback {
        public RecordingCallback() {
        }

        @Override // android.media.AudioManager.AudioRecordingCallback
        public void onRecordingConfigChanged(List configs) {
            SpatialLog.debug("onRecordingConfigChanged() start");
            if (configs == null) {
                SpatialLog.error("onRecordingConfigChanged() configs is null");
                return;
            }
            for (AudioRecordingConfiguration audioRecordingConfiguration : (List<AudioRecordingConfiguration>) configs) {
                SpatialLog.debug("config.describeContents() = " + audioRecordingConfiguration.describeContents());
                SpatialLog.debug("config.getAudioDevice() = " + audioRecordingConfiguration.getAudioDevice());
                SpatialLog.debug("config.getAudioSource() = " + audioRecordingConfiguration.getAudioSource());
                SpatialLog.debug("config.getFormat() = " + audioRecordingConfiguration.getFormat());
                SpatialLog.debug("config.getEffects() = " + audioRecordingConfiguration.getEffects());
                SpatialLog.debug("config.getClientAudioSessionId() = " + audioRecordingConfiguration.getClientAudioSessionId());
                SpatialLog.debug("config.getClientAudioSource() = " + audioRecordingConfiguration.getClientAudioSource());
                SpatialLog.debug("config.getClientFormat() = " + audioRecordingConfiguration.getClientFormat());
                SpatialLog.debug("config.getClientEffects() = " + audioRecordingConfiguration.getClientEffects());
            }
        }
    }

    /**
     * Reads one notification period of audio per callback into a reused float buffer. The recorder
     * is held through a WeakReference, so this listener does not keep it reachable, and once it is
     * collected callbacks simply return.
     */
    public static final class PositionListener implements AudioRecord.OnRecordPositionUpdateListener {

        public final WeakReference recorderRef;
        public final float[] buffer;

        public final int bufferSize;

        /**
         * The buffer holds one period of interleaved frames, so 480 frames give 480 floats in mono
         * or 960 in stereo. It reads settings, which applyConfig stores before constructing this
         * listener.
         */
        public PositionListener(AndroidRecorder androidRecorder, int periodFrames) {
            SpatialLog.debug(AndroidRecorder.TAG, "OnRecordPositionUpdateListener");
            this.recorderRef = new WeakReference(androidRecorder);
            this.bufferSize = periodFrames * androidRecorder.settings.getChannelCount().getCount();
            this.buffer = new float[this.bufferSize];
        }

        @Override // android.media.AudioRecord.OnRecordPositionUpdateListener
        public void onMarkerReached(AudioRecord audioRecord) {
        }

        /**
         * Reads 16-bit PCM and scales it into the float buffer by 1/32768, so -32768 maps to -1.0
         * and 16384 to 0.5. It returns the count of shorts read; a negative count leaves the copy
         * loop empty.
         */
        private int readPcm16(AudioRecord recorder) {
            short[] shorts = new short[this.bufferSize];
            int read = recorder.read(shorts, 0, this.bufferSize, 1);
            for (int i = 0; i < read; i++) {
                this.buffer[i] = shorts[i] / 32768.0f;
            }
            return read;
        }

        @Override // android.media.AudioRecord.OnRecordPositionUpdateListener
        public void onPeriodicNotification(AudioRecord recorder) {
            AndroidRecorder androidRecorder = (AndroidRecorder) this.recorderRef.get();
            // Stop here if the recorder has been collected or released.
            if (androidRecorder == null || androidRecorder.audioRecord == null) {
                return;
            }
            // 1 = AudioRecord.RECORDSTATE_STOPPED
            if (recorder.getRecordingState() == 1) {
                SpatialLog.error(AndroidRecorder.TAG, "onPeriodicNotification() already stop recording");
                return;
            }
            // 1 = AudioRecord.READ_NON_BLOCKING
            int read = recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT
                    ? readPcm16(recorder) : recorder.read(this.buffer, 0, this.bufferSize, 1);
            // count is the number of frames per period, the most samples one notification can pass
            // on; read may be smaller.
            int count = this.bufferSize / androidRecorder.settings.getChannelCount().getCount();
            boolean stereo = androidRecorder.settings.getChannelCount().getCount() == 2;
            float[] samples = new float[count];
            int sampleIndex = 0;
            int hasSamples = 0;
            int summedCount = 0;
            double sumOfSquares = 0.0d;
            // Keeps one channel per frame and sums the squares of its PCM16-scaled values,
            // stopping once count samples are kept; unfilled slots of samples stay 0.
            for (int i = 0; i < read; i++) {
                // With two channels only the odd-indexed samples are taken
                if (!stereo || i % 2 != 0) {
                    if (count <= sampleIndex) {
                        break;
                    }
                    float sample = this.buffer[i];
                    samples[sampleIndex] = sample;
                    float pcm16 = PcmConverter.toPcm16(sample);
                    double maxAmplitude = 32767;
                    double normalized = pcm16 / maxAmplitude;
                    sumOfSquares += normalized * normalized;
                    summedCount++;
                    sampleIndex++;
                }
            }
            if (summedCount > 0) {
                sumOfSquares /= summedCount;
                hasSamples = 1;
            }
            // RMS is converted to dB through Decibels: an RMS of 1.0 gives 3 dB and 0.1 gives -17
            // dB; a block with nothing read reports -90 dB.
            double decibels = hasSamples != 0 ? Decibels.toDecibels(Math.sqrt(sumOfSquares)) : -90.0d;
            if (androidRecorder.levelListener != null) {
                LevelListener levelListener = androidRecorder.levelListener;
                long sequence = androidRecorder.levelSequence + 1;
                androidRecorder.levelSequence = sequence;
                levelListener.onLevels(sequence, Collections.singletonList(Double.valueOf(decibels)));
            }
            // Levels are reported even while monitoring or paused; only sample delivery stops
            // here.
            if (androidRecorder.monitoring || androidRecorder.paused) {
                return;
            }
            // Polls once per notification until AudioRecord reports a timestamp; samples flow only
            // after that.
            if (!androidRecorder.timestampReady) {
                androidRecorder.timestampReady = androidRecorder.hasTimestamp(recorder);
            }
            if (androidRecorder.timestampReady) {
                androidRecorder.updateTimestampOffset();
                // The timestamp is levelSequence times 10. With applyConfig's 10 ms notification
                // period this is milliseconds of counted periods, so sequence 7 gives 70.
                androidRecorder.sampleListener.onSamples(androidRecorder.levelSequence * 10, samples);
                if (androidRecorder.wavWriter != null) {
                    // A write failure is logged and capture goes on, so the file can miss blocks
                    // that the listeners still received.
                    try {
                        androidRecorder.wavWriter.writeSamples(samples);
                    } catch (RuntimeException e) {
                        SpatialLog.error(AndroidRecorder.TAG, "Writing wav file data failed", e);
                    }
                }
                // The count is raised after updateTimestampOffset, so the estimate runs on the
                // 51st delivered block, about 510 ms in at 10 ms per block. The count is also
                // published to TimeConstants.counter.
                androidRecorder.notificationCount++;
                TimeConstants.counter = androidRecorder.notificationCount;
            }
        }
    }

    /**
     * Position callbacks are posted through this main-looper handler.
     */
    public AndroidRecorder(Context context, AudioDeviceInfo audioDeviceInfo) {
        this.context = context;
        this.device = audioDeviceInfo;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // Maps a channel count to AudioFormat.CHANNEL_IN_MONO (16) or CHANNEL_IN_STEREO (12)
    public static final int toChannelMask(ChannelCount channelCount) {
        int count = channelCount.getCount();
        // Any count other than 1 or 2 yields 0.
        if (count != 1) {
            if (count != 2) {
                return 0;
            }
            return 12;
        }
        return 16;
    }

    // Maps a file encoding to the matching AudioFormat.ENCODING_* value
    public static final int toAudioEncoding(FileEncoding fileEncoding) {
        switch (fileEncoding) {
            case ENCODING_PCM_16BIT:
                return 2;
            case ENCODING_PCM_FLOAT:
                return 4;
            case ENCODING_MP3:
                return 9;
            case ENCODING_AAC_LC:
                return 10;
            // Encodings not listed map to 0.
            default:
                return 0;
        }
    }

    /**
     * Asks for a timestamp in the monotonic timebase and treats status 0, AudioRecord's SUCCESS,
     * as available; the timestamp itself is discarded.
     */
    public final boolean hasTimestamp(AudioRecord audioRecord) {
        AudioTimestamp audioTimestamp = new AudioTimestamp();
        return audioRecord.getTimestamp(audioTimestamp, 0) == 0;
    }

    // After 50 notifications, estimates the wall-clock start of the recording,
    // corrected by the offset to the player's timestamp
    public final void updateTimestampOffset() {
        if (this.notificationCount == 50) {
            AudioTimestamp audioTimestamp = new AudioTimestamp();
            this.audioRecord.getTimestamp(audioTimestamp, 0);
            TimestampSource source = this.timeSource;
            long playerOffsetMillis = 0;
            if (source != null) {
                AudioTimestamp playerTimestamp = source.getTimestamp();
                if (playerTimestamp != null) {
                    playerOffsetMillis = TimeUnit.NANOSECONDS.toMillis(playerTimestamp.nanoTime - audioTimestamp.nanoTime);
                } else {
                    SpatialLog.error(TAG, "getTimeStamp() playerTimeStamp is null");
                }
            }
            // framePosition is converted to milliseconds: 24000 frames at 48000 Hz is 500 ms, so a
            // timestamp at monotonic 10,500 ms gives a start of 10,000 ms. Adding
            // currentTimeMillis minus nanoTime in milliseconds moves that onto the wall clock. A
            // player timestamp 20 ms after the capture timestamp then subtracts 20.
            long frames = audioTimestamp.framePosition * 1000L / this.settings.getSampleRate().getHertz();
            long startMillis = TimeUnit.NANOSECONDS.toMillis(audioTimestamp.nanoTime) - frames;
            this.timestampOffset = (System.currentTimeMillis() - (System.nanoTime() / 1000000)) + startMillis - playerOffsetMillis;
        }
    }

    /**
     * Requires applyConfig first. Resetting notificationCount restarts the 50-block countdown to
     * the start-time estimate on every start.
     */
    public final void start() {
        AudioRecord audioRecord = this.audioRecord;
        if (audioRecord == null) {
            throw new IllegalStateException("Call initialize() before");
        }
        this.notificationCount = 0;
        this.paused = false;
        audioRecord.startRecording();
    }

    /**
     * Returns false and does nothing unless the AudioRecord exists and is recording. On success it
     * clears timestampReady so the next start waits for a fresh timestamp, unregisters the config
     * callback and sends a final -90 dB level.
     */
    public final boolean stop() {
        AudioRecord currentRecord = this.audioRecord;
        if (currentRecord == null) {
            return false;
        }
        // 3 = AudioRecord.RECORDSTATE_RECORDING
        if (currentRecord.getRecordingState() != 3) {
            return false;
        }
        this.timestampReady = false;
        this.audioRecord.stop();
        this.audioRecord.unregisterAudioRecordingCallback(this.recordingCallback);
        this.paused = false;
        LevelListener levelListener = this.levelListener;
        if (levelListener != null) {
            levelListener.onLevels(this.notificationCount, Collections.singletonList(Double.valueOf(-90.0d)));
        }
        return true;
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    @Override // audio.input.VoiceRecorder
    public void addLevelListener(LevelListener listener) {
        this.levelListener = listener;
    }

    /**
     * Restart listeners are ignored.
     */
    @Override // audio.input.VoiceRecorder
    public void addRestartListener(RestartListener listener) {
    }

    /**
     * Needs applyConfig first for its settings. Opens the WAV writer with the same encoding,
     * channels and rate as capture, caps its duration with TimeConstants.NINETY_MINUTES_MILLIS,
     * then starts; if opening fails, start is never reached and the failure is rethrown as an
     * IllegalStateException.
     */
    @Override // audio.input.VoiceRecorder
    public void startFileRecording(File filePath, TimestampSource timeSource) {
        this.timeSource = timeSource;
        SpatialLog.debug(TAG, "filePath " + filePath);
        try {
            this.wavWriter = new WavFileWriter(filePath, this.settings.getEncoding(), this.settings.getChannelCount(), this.settings.getSampleRate());
            this.wavWriter.setDurationLimit(TimeConstants.NINETY_MINUTES_MILLIS);
            start();
            SpatialLog.debug(TAG, "startRecording");
        } catch (IOException e) {
            SpatialLog.error(TAG, "Opening the wav file failed", e);
            throw new IllegalStateException("Opening the wav file failed", e);
        }
    }

    /**
     * monitoring is set before start, so even the first notification delivers levels only.
     */
    @Override // audio.input.VoiceRecorder
    public void startMonitoring() {
        this.monitoring = true;
        start();
    }

    /**
     * Accepts whatever settings are requested except the channel count, which is forced to mono.
     */
    @Override // audio.input.VoiceRecorder
    public RecordingFileConfig negotiateConfig(RecordingFileConfig expectedSettings) {
        return expectedSettings.withChannelCount(ChannelCount.getMono());
    }

    /**
     * The flag is cleared after stop whether or not stop found the recorder running.
     */
    @Override // audio.input.VoiceRecorder
    public void stopMonitoring() {
        stop();
        this.monitoring = false;
    }

    /**
     * detectFrameCount is 10 ms of frames, so 48000 Hz gives 480. If that exceeds the platform
     * minimum buffer size the buffer is 480 times 4, i.e. 1920; otherwise the minimum is used. The
     * listener is built after the settings are stored because its constructor reads them. Each
     * call builds a new AudioRecord, notifies every detectFrameCount frames, resets levelSequence
     * and returns the settings unchanged.
     */
    @Override // audio.input.VoiceRecorder
    public RecordingFileConfig applyConfig(RecordingFileConfig expectedSettings) {
        this.settings = expectedSettings;
        SpatialLog.debug("initialize() RecordingSettings = " + this.settings);
        int detectFrameCount = (int) (this.settings.getSampleRate().getHertz() * 0.01f);
        int minBufferSize = AudioRecord.getMinBufferSize(this.settings.getSampleRate().getHertz(), toChannelMask(this.settings.getChannelCount()), toAudioEncoding(this.settings.getEncoding()));
        int bufferSize = detectFrameCount > minBufferSize ? detectFrameCount * 4 : minBufferSize;
        SpatialLog.debug("initialize() : detectFrameCount = " + detectFrameCount + ", minBufSize = " + minBufferSize + ", audioFrameBufSize = " + bufferSize);
        AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(toAudioEncoding(this.settings.getEncoding())).setSampleRate(this.settings.getSampleRate().getHertz()).setChannelMask(toChannelMask(this.settings.getChannelCount())).build();
        // 9 = MediaRecorder.AudioSource.UNPROCESSED
        this.audioRecord = new AudioRecord.Builder().setAudioSource(9).setAudioFormat(audioFormat).setBufferSizeInBytes(bufferSize).build();
        this.audioRecord.setRecordPositionUpdateListener(new PositionListener(this, detectFrameCount), this.handler);
        this.audioRecord.setPositionNotificationPeriod(detectFrameCount);
        this.audioRecord.registerAudioRecordingCallback(this.context.getMainExecutor(), this.recordingCallback);
        this.audioRecord.setPreferredDevice(this.device);
        this.levelSequence = 0L;
        return expectedSettings;
    }

    /**
     * Must be set before non-monitoring capture, because notifications call it without a null
     * check.
     */
    @Override // audio.input.VoiceRecorder
    public void addSampleListener(SampleListener listener) {
        this.sampleListener = listener;
    }

    /**
     * Closes the WAV file only when stop actually ended a running recording; a close failure is
     * logged, not thrown.
     */
    @Override // audio.input.VoiceRecorder
    public void stopCapture() {
        if (!stop()) {
            return;
        }
        WavFileWriter wavFileWriter = this.wavWriter;
        if (wavFileWriter == null) {
            SpatialLog.error("AndroidRuntime", "mWaveFileEncoder == null");
            return;
        }
        try {
            wavFileWriter.close();
        } catch (IOException e) {
            SpatialLog.error(TAG, "Closing the wav file failed", e);
        }
    }

    /**
     * Returns the start estimate, which stays 0 until updateTimestampOffset has computed it.
     */
    @Override // audio.input.VoiceRecorder
    public long getTimestamp() {
        return this.timestampOffset;
    }

    /**
     * Repeated calls do nothing once the AudioRecord is gone; after this, start throws until
     * applyConfig runs again.
     */
    @Override // audio.input.VoiceRecorder
    public void release() {
        SpatialLog.debug("release()");
        AudioRecord audioRecord = this.audioRecord;
        if (audioRecord != null) {
            audioRecord.release();
            this.audioRecord = null;
        }
    }

    static {
        TAG = "e";
        FRAMES_PER_MILLISECOND = (int) (SampleRate.getDefault().getHertz() / TimeUnit.SECONDS.toMillis(1L));
    }
}
