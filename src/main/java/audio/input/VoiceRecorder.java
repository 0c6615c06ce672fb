package audio.input;

import java.io.File;
import java.util.List;

import app.audio3.TimestampSource;

/**
 * Abstraction for recording audio samples from an input source and
 * writing them to an output file.
 */
public interface VoiceRecorder {
    interface LevelListener {
        /**
         * MicRecorder treats the first value as the level and the rest as spectrum, and requires
         * at least one.
         */
        void onLevels(long periodCount, List<Double> levels);
    }

    interface SampleListener {
        void onSamples(long mSecondsOfPeriod, float[] samples);
    }

    /**
     * MicRecorder reacts by selecting the built-in mic.
     */
    interface RestartListener {
        void onRestart();
    }

    interface StopListener {
        void onStop(String reason);
    }

    void addLevelListener(LevelListener listener);

    void addSampleListener(SampleListener listener);

    void addRestartListener(RestartListener listener);

    /**
     * The default ignores the listener, so such recorders never report unexpected stops.
     */
    default void setStopListener(StopListener stopListener) {}

    /**
     * Returns the input latency in milliseconds.
     * Returns 0 unless an implementation reports it.
     */
    default int getInputLatencyMs() {
        return 0;
    }

    /**
     * Returns the actual supported config that {@code wanted} would resolve
     * to against this recorder's source, or {@code null} if this recorder
     * does not support it.
     *
     * @param wanted the desired output config
     * @return the negotiated actual config, or null if incompatible
     */
    RecordingFileConfig negotiateConfig(RecordingFileConfig wanted);

    /**
     * Starts a level monitoring session without writing an output file.
     */
    void startMonitoring();

    /**
     * Starts recording to the given output file.
     */
    void startFileRecording(File output, TimestampSource audioSession);

    /**
     * Stops an active audio-level monitoring session.
     */
    void stopMonitoring();

    /**
     * Applies {@code next} and returns the configuration actually in effect.
     * If the device does not support everything {@code next} requires, the
     * resulting config may be degraded.
     *
     * @return the current on-device configuration.
     */
    RecordingFileConfig applyConfig(RecordingFileConfig next) throws RecorderException;

    /**
     * Read directly by MicRecorder.getRecTimestamp().
     */
    long getTimestamp();

    /**
     * Stops an active audio capture session held by this recorder.
     */
    void stopCapture();

    /**
     * Releases the recorder itself and any resources it owns.
     */
    void release();
}
