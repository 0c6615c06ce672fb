/*
 * Captures audio from a USB microphone through a leased recorder and sends it to level meters, a
 * sample listener and an optional WAV file. applyConfig (or negotiateConfig, which only checks)
 * picks the device parameter that best fits a requested config and stores the resulting settings,
 * which every later start requires. startMonitoring and startFileRecording then start capture, and
 * stopCapture or stopMonitoring end it. Driver buffers arrive in onAudioData, which converts them
 * to float and computes per-channel levels; only when capture runs with monitoring off does it
 * also advance the frame position, calibrate latency and start time, and write samples. A 10 ms
 * main-thread tick publishes the latest levels, and the state integer (2 not running, 0 running)
 * gates both paths.
 */
package app.usb;

import app.audio.wav.WavFileWriter;

import android.media.AudioTimestamp;
import android.os.Handler;
import android.os.Looper;

import com.draratro.spatialsound.usbdriver.UsbAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.audio3.TimestampSource;

import audio.input.Decibels;
import audio.input.RecordingFileConfig;
import audio.input.VoiceRecorder;
import audio.input.RecorderException;

import app.audio.format.ChannelCount;
import app.audio.format.FileEncoding;
import app.audio.format.PcmEncoding;
import app.audio.format.SampleRate;

import app.pitch.PcmConverter;
import app.pitch.ScheduledTask;
import app.pitch.SpatialLog;
import app.pitch.TimeConstants;

/**
 * Each instance registers itself with the mic registry when constructed and unregisters only in
 * release(); close() leaves the registration in place.
 */
public final class UsbAudioCapture implements VoiceRecorder, RecorderControl {
    public static final String TAG = "r";

    public final UsbMic registry;
    public final UsbAudioRecorderPool.RecorderLease recorderProvider;

    public UsbAudioCapture(UsbMic registry, UsbAudioRecorderPool.RecorderLease recorderProvider) {
        this.registry = registry;
        this.recorderProvider = recorderProvider;
        registry.addListener(this);
    }

    /**
     * Each listener field holds one listener: every add or set call replaces the previous listener
     * instead of adding to a list.
     */
    public SampleListener dataListener;
    public LevelListener levelListener;
    public RestartListener stallListener;
    public ErrorListener messageListener;

    public TimestampSource timestampSource;
    public RecordingFileConfig settings;
    /**
     * Non-null only during file recording; stopCapture and a failed start both close it and clear
     * it.
     */
    public WavFileWriter wavWriter;

    /**
     * Counts 10 ms poll ticks since the last start, not audio frames; multiplied by 10 it gives
     * the millisecond timestamp handed to the sample listener.
     */
    public final AtomicLong frameCount = new AtomicLong(0);
    /**
     * Holds the latest per-channel levels in dB. A start seeds it with -90 dB per channel and a
     * stop empties it, and an empty list stops onPollTick from reporting.
     */
    public final AtomicReference<List<Double>> levels = new AtomicReference<>(Collections.emptyList());

    /**
     * Set by close() and release(). Once it is true, negotiateConfig returns null, applyConfig
     * throws and driver error callbacks are ignored.
     */
    public final AtomicBoolean released = new AtomicBoolean(false);

    public ScheduledTask pollTask;
    /**
     * Counts poll ticks only while capture runs with monitoring off; reaching 50 triggers the
     * one-time start-time calibration.
     */
    public int bufferCount = 0;

    /**
     * Epoch-millisecond start of the file recording; startFileRecording sets it from the wall
     * clock and calibrateStartTime later replaces it.
     */
    public long startTimeMs = 0;
    public boolean timestampCalibrated = false;

    /**
     * Holds elapsedRealtime at the start of file recording; the first recorded buffer measures
     * input latency against it.
     */
    public volatile long startElapsedMs = 0;
    public final AtomicBoolean latencyCalibrated = new AtomicBoolean(false);
    /**
     * Holds the default input latency until the first recorded buffer replaces it with a measured
     * value clamped to 0–200 ms.
     */
    public volatile int latencyMs = 83;

    /**
     * Frame position of the recorded audio; each recorded buffer advances it by its frame count,
     * and each file recording resets it to frame 0.
     */
    public Timestamp position = Timestamp.ofFrame(0);

    /**
     * When true, buffers only update the levels: they do not advance the position or reach the
     * sample listener or the WAV writer.
     */
    public boolean monitoring = false;

    /**
     * Capture state: 2 means not running and 0 means running. startCapture moves it from 2 to 0 by
     * compare-and-set, so only one of two concurrent starts wins.
     */
    public final AtomicInteger state = new AtomicInteger(2);

    /**
     * Starts the USB recorder and the periodic level polling.
     */
    public final boolean startCapture() {
        // The settings come from applyConfig, and their channel count sizes the level list, so a
        // start without them is rejected.
        RecordingFileConfig config = settings;
        if (config == null) {
            throw new IllegalStateException("Not initialized");
        }
        UsbAudioRecorder recorder = recorderProvider.getRecorder();
        // The compare-and-set both checks the state and claims it; a failed start below must put 2
        // back so that a later start can succeed.
        if (!state.compareAndSet(2, 0)) {
            throw new IllegalStateException("Already started");
        }

        // The counters restart at zero for each capture, so tick timestamps and the 50-tick
        // calibration are measured from this start.
        bufferCount = 0;
        int numChannels = config.getChannelCount().getCount();
        levels.set(Collections.nCopies(numChannels, -90.0));

        frameCount.set(0);

        // Any status other than SUCCESS undoes the state change and reports failure; the poll task
        // is then never scheduled.
        UsbAudioRecorder.KeyPath status = recorder.J();
        if (status != UsbAudioRecorder.KeyPath.SUCCESS) {
            SpatialLog.error(TAG, "Starting USB Audio Recorder failed: " + status);
            state.set(2);
            return false;
        }

        // Polls the level listener every 10 ms on the main thread.
        pollTask = ScheduledTask.schedule(new Handler(Looper.getMainLooper()), () -> onPollTick(), 10, 10, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Stops capture without touching the WAV writer. It returns true only when this call moved the
     * state to 2, so callers can tell whether they ended a running capture.
     */
    public final boolean stopCapture2() {
        RecordingFileConfig config = settings;
        if (config == null) {
            return false;
        }

        UsbAudioRecorder recorder = recorderProvider.getRecorder();

        // Loops until it wins the compare-and-set from whatever the current state is, so two
        // concurrent stops cannot both return true.
        while (true) {
            int currentState = state.get();
            if (currentState == 2) {
                SpatialLog.debug(TAG, "Already stopped");
                return false;
            }

            if (state.compareAndSet(currentState, 2)) {
                break;
            }
        }

        // The field is cleared before cancelling, so a later stop finds null and skips the cancel.
        ScheduledTask task = pollTask;
        pollTask = null;
        if (task != null) {
            task.cancel();
        }

        // A failing status is only logged: the state is already 2 and the cleanup below still
        // runs.
        UsbAudioRecorder.KeyPath status = recorder.L();
        if (status != UsbAudioRecorder.KeyPath.SUCCESS) {
            SpatialLog.debug(TAG, "Stopping USB Audio Recorder failed: " + status);
        }

        // Sends one last reading of -90 dB per channel so the meters drop to silence. This reading
        // carries bufferCount rather than the tick count.
        LevelListener listener = levelListener;
        if (listener != null) {
            int numChannels = config.getChannelCount().getCount();
            listener.onLevels(bufferCount, Collections.nCopies(numChannels, -90.0));
        }

        // Emptying the list makes any poll tick still queued skip the level listener.
        levels.set(Collections.emptyList());
        return true;
    }

    @Override
    public void addLevelListener(LevelListener listener) {
        levelListener = listener;
    }

    @Override
    public void addRestartListener(RestartListener listener) {
        stallListener = listener;
    }

    @Override
    public void stopCapture() {
        // The writer is closed only when this call actually ended a running capture; if capture
        // was already stopped, nothing is closed.
        if (this.stopCapture2()) {
            WavFileWriter localWavWriter = this.wavWriter;

            this.wavWriter = null;

            if (localWavWriter != null) {
                try {
                    localWavWriter.close();
                } catch (IOException e) {
                    SpatialLog.error(TAG, "Closing the wav file failed", e);
                    // Besides the log entry, the error listener hears about a failed close,
                    // because the file could not be finalized.
                    this.notifyError("Failed to finalize the recorded audio file");
                }
            }
        }
    }

    @Override
    public void startFileRecording(File filePath, TimestampSource timestampSource) {
        // Requires applied settings and a stopped capture. Both checks run before any field is
        // reset, so a rejected call leaves a running recording untouched.
        RecordingFileConfig localSettings = this.settings;
        if (localSettings == null) {
            throw new IllegalStateException("Not initialized");
        }
        if (this.state.get() != 2) {
            throw new IllegalStateException("Already started");
        }

        this.timestampSource = timestampSource;
        SpatialLog.debug(TAG, "filePath " + filePath);
        // Resets all timing state. The wall-clock start time is provisional until
        // calibrateStartTime replaces it, and latency returns to 83 ms until the first recorded
        // buffer measures it.
        this.startTimeMs = Instant.now().toEpochMilli();
        this.timestampCalibrated = false;
        this.position = Timestamp.ofFrame(0);
        this.startElapsedMs = android.os.SystemClock.elapsedRealtime();
        this.latencyCalibrated.set(false);
        this.latencyMs = 83;

        try {
            // The file is always float PCM with the device's channel count and sample rate, which
            // matches the float samples onAudioData produces after conversion.
            this.wavWriter = new WavFileWriter(
                filePath, FileEncoding.ENCODING_PCM_FLOAT, localSettings.getChannelCount(), localSettings.getSampleRate()
            );
            this.wavWriter.setDurationLimit(TimeConstants.NINETY_MINUTES_MILLIS);
        } catch (IOException e) {
            SpatialLog.error(TAG, "Opening the wav file failed", e);
            // Capture is not started and the error listener is notified.
            this.notifyError("Failed to create the recorded audio file");
            return;
        }

        // The finally block covers both a false return and an exception from startCapture. In
        // either case it closes and drops the writer (which is non-null here, since it was just
        // opened), and an exception still propagates.
        boolean initialized = false;

        try {
            initialized = this.startCapture();
        } finally {
            if (!initialized) {
                WavFileWriter localWavWriter = this.wavWriter;

                this.wavWriter = null;

                try {
                    localWavWriter.close();
                } catch (IOException e) {
                    SpatialLog.error(TAG, "Closing the wav file failed", e);
                }
            }
        }

        if (initialized) {
            SpatialLog.debug(TAG, "startRecording");
        }
    }

    @Override
    public void startMonitoring() {
        // The flag is set before starting, so the very first buffers already skip the recording
        // path; a start that returns false clears it again.
        this.monitoring = true;

        if (!this.startCapture()) {
            this.monitoring = false;
        }
    }

    @Override
    public void notifyStall() {
        // close() posts this call to the main looper; the restart listener decides how to recover.
        RestartListener localStallListener = this.stallListener;

        if (localStallListener != null) {
            localStallListener.onRestart();
        }
    }

    @Override
    public RecordingFileConfig negotiateConfig(RecordingFileConfig candidate) {
        // Only checks: it picks the best parameter and maps it to settings without storing
        // anything. It returns null when released, when the device lists no parameters, or when
        // the best parameter has unusable channels or format.
        if (released.get()) {
            return null;
        }
        UsbAudioRecorder recorder = recorderProvider.getRecorder();
        UsbAudioRecorder.AudioParameter param = pickBestParameter(recorder, candidate);
        if (param == null || !isUsable(param)) {
            return null;
        }
        return toSettings(param, candidate.getSampleRate());
    }

    @Override
    public int getInputLatencyMs() {
        // Returns 83 ms until the first recorded buffer of the current file recording has measured
        // the latency.
        return latencyMs;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.messageListener = listener;
    }

    @Override
    public void setStopListener(StopListener stopListener) {
        // Driver errors end the capture; the recorder's owner hears them as an unexpected stop.
        setErrorListener(stopListener::onStop);
    }

    @Override
    public void close() {
        // The mic is closing under this capture (detached or replaced): stop, give the lease back
        // and, once the mic has gone through its recorders, ask the owner for another mic. The
        // listener stays registered, since the mic is iterating its listeners.
        if (released.getAndSet(true)) {
            // A close after an earlier close or release returns here, so this path gives the lease
            // back at most once.
            return;
        }
        stopCapture();
        recorderProvider.release();
        settings = null;
        timestampSource = null;
        // The notification is posted rather than called directly, so the restart listener runs on
        // the main thread after close() has returned to the mic.
        new Handler(Looper.getMainLooper()).post(this::notifyStall);
    }

    @Override
    public void stopMonitoring() {
        // Stops capture without the writer handling that stopCapture adds, then clears the
        // monitoring flag.
        this.stopCapture2();
        this.monitoring = false;
    }

    @Override
    public RecordingFileConfig applyConfig(RecordingFileConfig requested) {
        try {
            if (released.get()) {
                throw new RecorderException("USB audio recorder was released; re-acquisition needed via selectMic()");
            }
            UsbAudioRecorder recorder = recorderProvider.getRecorder();
            // If the best parameter maps to the settings already applied, nothing is re-prepared;
            // the config matching the stored one is returned.
            if (this.settings != null) {
                UsbAudioRecorder.AudioParameter param = pickBestParameter(recorder, requested);

                SampleRate freq = requested.getSampleRate();

                if (param != null) {
                    RecordingFileConfig currentSettings = toSettings(param, freq);

                    if (currentSettings.equals(this.settings)) {
                        SpatialLog.info(TAG, "Already initialized");
                        return currentSettings;
                    }
                }
            }

            // For requests of 3 or more channels, this waits up to about 1 s for the device to
            // list a usable parameter. It may still return null or an unusable parameter, which is
            // rejected here.
            UsbAudioRecorder.AudioParameter param = awaitBestParameter(recorder, requested);

            if (param == null || !isUsable(param)) {
                throw new RecorderException("The USB mic doesn't support the expected audio settings");
            }

            // Fewer channels than requested is allowed. The settings stored below carry the
            // device's channel count, so level lists, frame counts and the WAV file all follow it.
            int requestedChannels = requested.getChannelCount().getCount();
            int actualChannels = param.getChannels();
            if (actualChannels < requestedChannels) {
                SpatialLog.warn(TAG, "USB mic supports only " + actualChannels + "ch but " + requestedChannels
                        + "ch was requested. Proceeding with " + actualChannels + "ch.");
            }

            SpatialLog.info(TAG, "The picked audio parameter is: " + "{" + "format=" + param.getFormat() + ", channels=" + actualChannels + "}");

            SampleRate sampleRate = requested.getSampleRate();

            UsbAudioRecorder.KeyPath status;
            // Ten retries after the first attempt allow at most 11 calls with about 1 s of
            // sleeping in total. Retries happen only for requests of 3 or more channels; any other
            // request fails on its first exception.
            int remainingRetries = 10;

            while (true) {
                try {
                    status = recorder.x(param, sampleRate.getHertz());
                    break;
                }

                catch (RuntimeException e) {
                    if (remainingRetries > 0 && requestedChannels >= 3) {
                        SpatialLog.error(TAG, "prepare() threw exception; USB audio HAL may not be ready yet. " + "Retrying... (" + remainingRetries + " attempts left)", e);

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw new RecorderException("USB input HAL polling interrupted", ie);
                        }

                        --remainingRetries;

                        // After each wait the parameter list is read again, and a usable result
                        // replaces the parameter; otherwise the previous one is used for the next
                        // try.
                        UsbAudioRecorder.AudioParameter refreshedParam = pickBestParameter(recorder, requested);
                        if (refreshedParam != null && isUsable(refreshedParam)) {
                            param = refreshedParam;
                        }
                    } else {
                        throw new RecorderException("USB audio input HAL not ready after polling (requested=" + requestedChannels + "ch, available=" + param.getChannels() + "ch): " + e.getMessage(), e);
                    }
                }
            }

            if (status != UsbAudioRecorder.KeyPath.SUCCESS) {
                throw new RecorderException("Preparation of USB Audio Recorder failed: " + status);
            } else {
                // Settings are stored only after a SUCCESS status, so a failed attempt leaves any
                // earlier settings in place.
                RecordingFileConfig config = toSettings(param, sampleRate);
                this.settings = config;

                SpatialLog.debug(TAG, "initialize() RecordingSettings = " + config);

                // Both callbacks route to this instance: data goes to onAudioData and errors go to
                // onRecordingError.
                recorder.I((buffer) -> this.onAudioData(buffer));
                recorder.H((error) -> this.onRecordingError(error));
                return config;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void addSampleListener(SampleListener listener) {
        this.dataListener = listener;
    }

    @Override
    public long getTimestamp() {
        // Returns the wall-clock value set in startFileRecording until 50 ticks have passed, and
        // the calibrated start after that.
        return startTimeMs;
    }

    @Override
    public void release() {
        // The released flag is set first so that driver error callbacks arriving during or after
        // the stop are ignored. Unlike close(), this also unregisters from the mic registry and
        // posts no restart notification.
        released.set(true);
        stopCapture();
        recorderProvider.release();
        registry.removeListener(this);
        settings = null;
        timestampSource = null;
    }

    public final void notifyError(String message) {
        // The listener is read once into a local, so the null check and the call see the same
        // listener even if setErrorListener runs concurrently.
        ErrorListener errorListener = messageListener;
        if (errorListener != null) {
            errorListener.onError(message);
        }
    }

    /**
     * Driver data callback. It converts the buffer from the stored encoding to little-endian float
     * and computes per-channel RMS levels over the interleaved samples. When capture runs with
     * monitoring off, it also feeds timing, the sample listener and the WAV file. Buffers that
     * arrive with no settings are dropped.
     */
    public final void onAudioData(byte[] buffer) {
        RecordingFileConfig localSettings = this.settings;
        if (localSettings != null) {
            buffer = PcmConverter.convertPcm(buffer, toSampleFormat(localSettings.getEncoding()), PcmEncoding.PCM_FLOAT, 1f, ByteOrder.LITTLE_ENDIAN);

            // Float samples take 4 bytes each, so a length that is not a multiple of 4 means the
            // converted data ends in a partial sample.
            if (buffer.length % 4 != 0) {
                throw new IllegalStateException("The float data size is not multiples of the float size");
            } else {
                FloatBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                float[] values = new float[data.limit()];
                data.get(values);

                int numChannels = localSettings.getChannelCount().getCount();
                int numFrames = numChannels > 0 ? values.length / numChannels : 0;

                double[] summedSquares = new double[numChannels];
                int channelIndex = 0;
                // Samples are interleaved, so the channel index cycles through 0 to n-1. For 2
                // channels with values 0.5, 0.1, 0.5, 0.1, the sums are 0.5 and 0.02, giving RMS
                // values of 0.5 and 0.1 over 2 frames.
                for (float v : values) {
                    summedSquares[channelIndex] += (double) v * v;
                    channelIndex = (channelIndex + 1) >= numChannels ? 0 : channelIndex + 1;
                }

                List<Double> dbSpl = new ArrayList<>(numChannels);
                for (int channel = 0; channel < numChannels; channel++) {
                    // A buffer with zero frames reports -90 dB per channel instead of dividing by
                    // zero.
                    if (numFrames > 0) {
                        double rms = Math.sqrt(summedSquares[channel] / numFrames);
                        double db = Decibels.toDecibels(rms);
                        dbSpl.add(db);
                    } else {
                        dbSpl.add(-90.0);
                    }
                }

                levels.set(Collections.unmodifiableList(dbSpl));

                if (!monitoring && state.get() == 0) {
                    int frameCount = values.length / numChannels;

                    // Runs only for the first recorded buffer. Latency is the time since
                    // startFileRecording minus this buffer's duration, plus 55 ms, clamped to
                    // 0–200 ms. With 40 ms elapsed and 480 frames at 48000 Hz (10 ms), the
                    // measurement is 30 ms and the latency 85 ms; with 300 ms elapsed, the result
                    // clamps to 200 ms.
                    if (latencyCalibrated.compareAndSet(false, true)) {
                        long elapsedSinceStart = android.os.SystemClock.elapsedRealtime() - startElapsedMs;
                        int sampleRate = localSettings.getSampleRate().getHertz();
                        long dataStartEstimate = sampleRate > 0 ? (long) frameCount * 1000L / sampleRate : 0;
                        long measuredLatency = elapsedSinceStart - dataStartEstimate;
                        latencyMs = (int) Math.max(0, Math.min(200, 55 + measuredLatency));
                        SpatialLog.debug(TAG, "USB input latency: measured=" + measuredLatency + "ms, calibrated=" + latencyMs + "ms");
                    }

                    position = position.advance(frameCount);

                    calibrateStartTime(position, localSettings.getSampleRate());

                    if (dataListener != null) {
                        // This timestamp is the tick count times the 10 ms period; it is not
                        // derived from the frame position.
                        long timestamp = this.frameCount.get() * 10L;
                        dataListener.onSamples(timestamp, values);
                    }

                    if (wavWriter != null) {
                        try {
                            // A failed write is logged and that buffer is skipped; capture
                            // continues and the error listener is not told.
                            wavWriter.writeSamples(values);
                        } catch (RuntimeException e) {
                            SpatialLog.error(TAG, "Writing wav file data failed", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs every 10 ms on the main thread while capture runs. The tick count increases even with
     * no listener set, and levels are reported only when the list is non-empty, so nothing is sent
     * after a stop has emptied it.
     */
    public final void onPollTick() {
        long frames = frameCount.incrementAndGet();
        LevelListener listener = levelListener;
        if (listener != null) {
            List<Double> currentLevels = levels.get();
            Objects.requireNonNull(currentLevels);

            if (!currentLevels.isEmpty()) {
                listener.onLevels(frames, currentLevels);
            }
        }

        // Only ticks during capture with monitoring off count toward the calibration threshold;
        // the count is also published to TimeConstants.counter.
        if (!monitoring && state.get() == 0) {
            TimeConstants.counter = ++bufferCount;
        }
    }

    public final void onRecordingError(UsbAudioRecorder.KeyPath error) {
        if (released.get()) {
            // Callbacks arriving after release() are ignored.
            SpatialLog.debug(TAG, "onRecordingError: ignoring stale callback after release(): " + error);
            return;
        }

        SpatialLog.error(TAG, "onRecordingError: " + error);
        // Captured before stopping, because stopCapture sets the state to 2. The stop always runs,
        // but the error listener is told only if capture was running.
        boolean wasCapturing = this.state.get() != 2;

        this.stopCapture();

        if (wasCapturing) {
            this.notifyError("USB audio driver reported an error: " + error);
        }
    }

    public final void calibrateStartTime(Timestamp api, SampleRate sampleRate) {
        // Fifty ticks of 10 ms place the calibration about half a second into the recording.
        final int CALIBRATION_BUFFER_COUNT = 50;

        // Runs once per file recording: startFileRecording clears the flag and this block sets it.
        if (!timestampCalibrated && bufferCount >= CALIBRATION_BUFFER_COUNT) {
            Duration diff = Duration.ZERO;

            Instant now = Instant.now();
            if (timestampSource != null) {
                AudioTimestamp playerTimeStamp = timestampSource.getTimestamp();

                if (playerTimeStamp != null) {
                    // The player's nanoTime is read as nanoseconds counted from epoch second zero
                    // before it is compared with the frame position.
                    Instant playerAt = Instant.ofEpochSecond(0, playerTimeStamp.nanoTime);
                    diff = api.durationSince(playerAt);
                } else {
                    SpatialLog.error(TAG, "getTimeStamp() playerTimeStamp is null");
                }
            }

            // The start is now, minus the duration of all frames recorded so far, minus the offset
            // from the player's timestamp. For example, if toDuration gives 500 ms and there is no
            // timestamp source, the start is placed 500 ms before now.
            Duration fromZeroAdj = api.toDuration(sampleRate);
            Instant calAt = now.minus(fromZeroAdj).minus(diff);

            timestampCalibrated = true;

            ZoneId zone = ZoneId.systemDefault();

            SpatialLog.info(TAG, "timestamp=" + api + ", diff=" + diff + ", result=" + calAt.atZone(zone) + " (before: " + Instant.ofEpochMilli(startTimeMs).atZone(zone) + ")");

            startTimeMs = calAt.toEpochMilli();
        }
    }

    /**
     * Logs each parameter the device lists and returns the highest-scoring one, or null if the
     * list is empty; when scores are equal, Stream.max keeps the earlier parameter.
     */
    public static UsbAudioRecorder.AudioParameter pickBestParameter(UsbAudioRecorder recorder, RecordingFileConfig fileSettings) {
        UsbAudioRecorder.AudioParameter[] params = recorder.p();
        for (UsbAudioRecorder.AudioParameter p : params) {
            SpatialLog.debug(TAG, "Param: {format=" + p.getFormat().name() + ", channels=" + p.getChannels() + "}");
        }
        return Arrays.stream(params).max(Comparator.comparingInt(p -> scoreParameter(p, fileSettings))).orElse(null);
    }

    // Scores a single USB audio parameter (channel count matching + format type).
    public static int scoreParameter(UsbAudioRecorder.AudioParameter param, RecordingFileConfig fileSettings) {
        // An exact channel match (10) outweighs any format score (at most 4). For a 4-channel
        // request, a 4-channel 16-bit parameter scores 11 and beats a 2-channel float parameter at
        // 5.
        return channelScore(param.getChannels(), fileSettings.getChannelCount()) + formatScore(param.getFormat());
    }

    /**
     * Usable means 2 or 4 channels and one of the four scored formats. Passing null here means an
     * exact match earns nothing, so any other channel count is rejected even when it was the one
     * requested.
     */
    public static boolean isUsable(UsbAudioRecorder.AudioParameter param) {
        return channelScore(param.getChannels(), null) != 0
            && formatScore(param.getFormat()) != 0;
    }

    /**
     * An exact match with the request scores 10; otherwise only 2 channels (1) or 4 channels (2)
     * score, and every other count scores 0.
     */
    public static int channelScore(int channels, ChannelCount requested) {
        if (requested != null && channels == requested.getCount()) {
            return 10;
        }

        switch (channels) {
            case 2:
                return 1;

            case 4:
                return 2;

            default:
                return 0;
        }
    }

    /**
     * Returns immediately when the first pick is usable or when fewer than 3 channels were
     * requested; otherwise it picks again every 100 ms, up to 10 times. The result may still be
     * null or unusable, so callers must check it.
     */
    public static UsbAudioRecorder.AudioParameter awaitBestParameter(UsbAudioRecorder recorder, RecordingFileConfig fileSettings) {
        UsbAudioRecorder.AudioParameter param = pickBestParameter(recorder, fileSettings);
        if (param != null && isUsable(param)) {
            return param;
        }
        if (fileSettings.getChannelCount().getCount() < 3) {
            return param;
        }

        final int MAX_POLL_ATTEMPTS = 10;
        final long POLL_INTERVAL_MS = 100;
        for (int attempt = 1; attempt <= MAX_POLL_ATTEMPTS; attempt++) {
            SpatialLog.debug(TAG, "No valid USB input params yet; waiting for HAL enumeration" + " (attempt " + attempt + "/" + MAX_POLL_ATTEMPTS + ")");
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                SpatialLog.warn(TAG, "awaitInputParamsReady() interrupted on attempt " + attempt);
                return param;
            }
            param = pickBestParameter(recorder, fileSettings);
            if (param != null && isUsable(param)) {
                SpatialLog.info(TAG, "USB input params became available after " + (attempt * POLL_INTERVAL_MS) + "ms");
                return param;
            }
        }

        SpatialLog.warn(TAG, "USB input params still not available after " + (MAX_POLL_ATTEMPTS * POLL_INTERVAL_MS) + "ms polling");
        return param;
    }

    /**
     * Ranks float highest and 16-bit lowest; any other format scores 0 and fails isUsable.
     */
    public static int formatScore(UsbAudioRecorder.AudioFormat format) {
        switch (format) {
            case USB_AUDIO_FORMAT_PCM_FLOAT:
                return 4;

            case USB_AUDIO_FORMAT_PCM_32_BIT:
                return 3;

            case USB_AUDIO_FORMAT_PCM_24_BIT_PACKED:
                return 2;

            case USB_AUDIO_FORMAT_PCM_16_BIT:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * Throws for any format that formatScore scores 0, so toSettings relies on being given a
     * scored format.
     */
    public static FileEncoding toEncoding(UsbAudioRecorder.AudioFormat format) {
        switch (format) {
            case USB_AUDIO_FORMAT_PCM_FLOAT:
                return FileEncoding.ENCODING_PCM_FLOAT;

            case USB_AUDIO_FORMAT_PCM_32_BIT:
                return FileEncoding.ENCODING_PCM_32BIT;

            case USB_AUDIO_FORMAT_PCM_24_BIT_PACKED:
                return FileEncoding.ENCODING_PCM_24BIT;

            case USB_AUDIO_FORMAT_PCM_16_BIT:
                return FileEncoding.ENCODING_PCM_16BIT;

            default:
                throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    /**
     * The channel count and encoding come from the device parameter, while the sample rate is the
     * requested one.
     */
    public static RecordingFileConfig toSettings(UsbAudioRecorder.AudioParameter format, SampleRate sampleRate) {
        FileEncoding encoding = toEncoding(format.getFormat());
        return new RecordingFileConfig(sampleRate, encoding, new ChannelCount(format.getChannels()));
    }

    /**
     * Gives onAudioData the converter's input format for the stored encoding; any unlisted
     * encoding throws.
     */
    public static PcmEncoding toSampleFormat(FileEncoding encoding) {
        switch (encoding) {
            case ENCODING_PCM_16BIT:
                return PcmEncoding.PCM_16;

            case ENCODING_PCM_24BIT:
                return PcmEncoding.PCM_24;

            case ENCODING_PCM_32BIT:
                return PcmEncoding.PCM_32;

            case ENCODING_PCM_FLOAT:
                return PcmEncoding.PCM_FLOAT;

            default:
                throw new IllegalArgumentException("Unsupported encoding: " + encoding);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
