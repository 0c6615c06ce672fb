package audio.input;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import app.audio3.SpatialAudioManager;

import app.audio.format.ChannelCount;

import app.pitch.SpatialLog;

import bridge.RecorderChannel;

/**
 * Manages audio recording and level monitoring using the selected microphone.
 * Supports dynamic switching between microphone types, live audio level
 * reporting, and file-based recording.
 */
public class MicRecorder {

    /**
     * Offset added to the period reported by the recorder when updating
     * {@link #recTimestamp}.
     */
    private long baseTimestamp;

    /**
     * Invoked only when an unexpected stop ends an active recording, not when it ends level
     * monitoring alone.
     */
    private ErrorListener mRecordingError;
    /**
     * Reports the channel count actually applied to the recorder, which may be lower than the
     * preference.
     */
    public interface LevelCallback {
        void onPreferredChannelCount(ChannelCount channelCount);
    }

    /**
     * Audio session manager whose playback state follows the recording state.
     */
    private SpatialAudioManager audioSession;

    /**
     * Provider responsible for selecting and supplying an appropriate
     * microphone implementation based on the requested microphone capabilities.
     */
    private final MicPicker micProvider;

    /**
     * Output file to which recorded audio samples are written during an active
     * recording session.
     */
    private File outputFile;

    private static final String TAG = "v";

    /**
     * Microphone implementation currently used for recording and level
     * monitoring.
     */
    private MicSource currentMic = null;

    /**
     * Completes with true once the recorder for the current mic exists. checkReady() requires it
     * to be done and true. It is cancelled on every mic switch and on release().
     */
    private CompletableFuture<Boolean> micReadyFuture;

    /**
     * Recorder implementation created from the most recently selected
     * MicSource. It remains bound to that MicSource until a different mic is
     * chosen through selectMic2().
     */
    private VoiceRecorder recorder;

    /**
     * Kept apart from recording: level monitoring refuses to start while recording, and recording
     * stops monitoring first.
     */
    private boolean levelMonitoring;

    private boolean recording;

    /**
     * The microphone category explicitly requested by the caller.
     */
    private MicType micType;

    /**
     * Notified when a mic switch interrupts an active recording.
     */
    private PauseCallback pauseCallback;
    /**
     * The channel count that the caller wants subsequent files to have.
     * <p>
     * This is a caller-owned preference, not necessarily the currently
     * negotiated file configuration. When a new {@link MicSource} is created,
     * this preference is used as a negotiation hint. If the selected mic
     * supports fewer channels, the actual {@link #fileConfig} may have a lower
     * channel count.
     */
    private ChannelCount preferredChannelCount = ChannelCount.getQuad();

    private MicRecorder.LevelCallback levelCallback;
    /**
     * Wall-clock milliseconds of the last error-driven restart attempt, used for the 2000 ms
     * throttle.
     */
    private long lastErrorTime = 0;
    /**
     * Updated by the sample listener only while recording is true, and reported by
     * stopRecording().
     */
    private long recTimestamp;
    /**
     * Current effective file configuration.
     * <p>
     * This value is negotiated from {@link #preferredChannelCount} and what
     * the current {@link #recorder} supports, so the channel count here may
     * differ from the caller's request.
     */
    private RecordingFileConfig fileConfig;

    private AudioDataListener levelListener;

    public MicRecorder(SpatialAudioManager session, MicPicker provider) {
        this.audioSession = session;
        this.micProvider = provider;

        final MicType defaultType = MicType.BUILT_IN;
        this.currentMic = provider.pick(defaultType, null);
        if (currentMic != null) {
            CompletableFuture<VoiceRecorder> createMic = this.currentMic.open();
            // The no-op recorder is used until open() completes with a recorder, which is then
            // installed; micReadyFuture tracks the open result.
            recorder = NoOpRecorder.INSTANCE;
            micReadyFuture = createMic.thenApply((newRecorder) -> {
                if (newRecorder == null) {
                    return false;
                }
                recorder = newRecorder;
                attachRecorderCallbacks();
                return true;
            });
            releaseIfCancelled(micReadyFuture, createMic);
        } else {
            recorder = NoOpRecorder.INSTANCE;
            // mic won't be initialized
            micReadyFuture = CompletableFuture.completedFuture(true);
            attachRecorderCallbacks();
        }

        this.micType = defaultType;
        // Not negotiated yet; the recorder applies it when monitoring or recording starts.
        fileConfig = defaultType.createFileConfig(preferredChannelCount);
    }

    /**
     * Switches to a microphone of the requested type.
     * If the new mic equals the current one, returns the existing readiness future.
     * Otherwise cancels pending creation, stops the current session, releases the
     * old recorder, and creates the new one asynchronously.
     *
     * @param micType the selected microphone type.
     * @return future resolving to whether the new recorder was created
     */
    public CompletableFuture selectMic2(MicType micType){
        SpatialLog.debug(TAG, "selectMic(" + micType + ")");

        // The current mic is passed so the provider can return it again.
        MicSource next = micProvider.pick(micType, this.currentMic);

        if (next == null) {
            SpatialLog.warn(TAG,"No microphones are available");

            // Only the pending creation is cancelled; recorder and currentMic are left as they
            // were.
            micReadyFuture.cancel(true);
            this.micType = micType;
            return CompletableFuture.completedFuture(false);
        }

        // Both the type and the mic must match; the same mic under a new type is still reopened.
        if (micType == this.micType && next.equals(this.currentMic)) {
            SpatialLog.debug(TAG, "The previous mic continues to be used");
            return micReadyFuture;
        }

        SpatialLog.debug(TAG, "The next mic is: " + next);

        // Captured before the flags are cleared. Either state leads to level monitoring being
        // resumed, never recording.
        boolean restart = levelMonitoring || recording;

        // Cancelling the earlier stage keeps its pending callback from running, so it cannot
        // install its recorder over the new one.
        micReadyFuture.cancel(true);
        this.micType = micType;

        // Built before the asynchronous step so it uses the preference as it is at call time.
        final RecordingFileConfig nextConfig = micType.createFileConfig(preferredChannelCount);
        if (recording) {
            recording = false;
            audioSession.setPlaybackActive(false);

            recorder.stopCapture();
            if (pauseCallback != null) {
                pauseCallback.onPause();
            }
        } else if (levelMonitoring) {
            levelMonitoring = false;
            recorder.stopMonitoring();
        }

        // The old recorder is released before the new one exists. Until the future completes,
        // checkReady() fails because the future is not done.
        recorder.release();
        recorder = NoOpRecorder.INSTANCE;

        // Create the next VoiceRecorder asynchronously
        CompletableFuture<VoiceRecorder> opening = next.open();
        micReadyFuture = opening.thenApply((newRecorder) -> {
            if (newRecorder == null) {
                SpatialLog.debug(TAG, "The next VoiceRecorder creation failed");
                return false;
            }

            SpatialLog.debug(TAG, "The next VoiceRecorder has been created");

            // Runs on whichever thread completes open(). Fields change only when creation
            // succeeds.
            recorder = newRecorder;
            fileConfig = nextConfig;
            currentMic = next;
            // The new recorder needs its own listeners; without this no levels, timestamps or stop
            // events would arrive.
            attachRecorderCallbacks();

            return true;
        });
        releaseIfCancelled(micReadyFuture, opening);

        // The returned future is a separate stage; micReadyFuture itself stays the creation stage
        // that checkReady() inspects.
        return micReadyFuture.handle((selected, t) -> {
            if (t == null) {
                SpatialLog.debug(TAG, "selectMic completed: " + selected);

                // Resume level monitoring if the previous mic was in use.
                if (restart && selected) {
                    try {
                        startLevelMonitoring();
                    } catch (RecorderException e) {
                        SpatialLog.error(TAG, "Failed to restart audio level monitoring after mic selection", e);
                    }
                }
                return selected;
            } else if (t instanceof CancellationException) {
                SpatialLog.info(TAG, "selectMic was canceled: " + t);
            } else {
                SpatialLog.error(TAG, "selectMic failed with an exception", t);
            }

            return false;
        });
    }

    /**
     * Sets the listener for audio level and spectrum updates.
     */
    public void setLevelListener(AudioDataListener mLevelListener) {
        this.levelListener = mLevelListener;
    }


    /**
     * Sets the callback notified of the effective channel count; repeated
     * values are not reported again.
     */
    public void setLevelCallback(MicRecorder.LevelCallback callback) {
        // Each call builds a fresh wrapper, so the last reported count is forgotten.
        if (callback == null) this.levelCallback = null;
        else {
            this.levelCallback = new DeduplicatingLevelCallback(callback);
        }
    }

    private static class DeduplicatingLevelCallback implements LevelCallback {
        private final LevelCallback delegate;
        private ChannelCount lastChannelCount;

        DeduplicatingLevelCallback(LevelCallback delegate) {
            this.delegate = delegate;
        }

        @Override public void onPreferredChannelCount(ChannelCount channelCount) {
            // The first call always forwards because lastChannelCount starts null. channelCount
            // must not be null.
            if (channelCount.equals(lastChannelCount)) return;
            lastChannelCount = channelCount;
            delegate.onPreferredChannelCount(channelCount);
        }
    }

    /**
     * Requests a preferred file channel count that subsequent recordings
     * should aim for. Unlike {@link #fileConfig} (the <em>actual</em>
     * negotiated config), this records the caller's <em>intent</em>. If the
     * mic does not support the requested count, the effective count may be
     * lower.
     *
     * <p>The preference cannot be changed during recording. During level
     * monitoring, monitoring is restarted so that it uses the negotiated
     * configuration.
     *
     * @param channelCount the requested channel count.
     * @return the final negotiated actual channel count.
     */
    public ChannelCount setPreferredChannelCount(ChannelCount channelCount) {
        // The request is dropped, not stored, and the current effective count is returned.
        if (recording) {
            SpatialLog.warn(TAG, "The preferred channel count cannot be changed during recording");
            return fileConfig.getChannelCount();
        }

        // An unchanged preference is still renegotiated because the mic's capability may have
        // changed.
        if (channelCount.equals(preferredChannelCount)) {
            RecordingFileConfig actual  = recorder.negotiateConfig(fileConfig.withChannelCount(
                    channelCount
            ));

            // A null result keeps the previous config.
            if (actual != null && !actual.equals(fileConfig)) {
                fileConfig = actual;
                SpatialLog.info(TAG, "Preferred channel count is unchanged but actual device capability changed. Actual: " + actual.getChannelCount());
            } else {
                SpatialLog.debug(TAG, "Preferred channel count is not changed");
            }

            return fileConfig.getChannelCount();
        }

        // Monitoring is restarted so that startLevelMonitoring() applies the newly negotiated
        // config to the recorder.
        final boolean reapply = levelMonitoring;

        // Stop monitoring before changing the file config; it is restarted below.
        if (reapply) {
            stopLevelMonitoring();
        }
        // The preference is stored even if negotiation below fails.
        preferredChannelCount = channelCount;
        RecordingFileConfig negotiated = recorder.negotiateConfig(fileConfig.withChannelCount(
                channelCount
        ));

        if (negotiated != null) {
            fileConfig = negotiated;
            SpatialLog.info(TAG, "Preferred channel count (" + channelCount + ") has been set. The actual one is: " + negotiated.getChannelCount());
        } else {
            SpatialLog.warn(TAG, "Preferred channel count (" + channelCount + ") has been set, but an unsupported mic is being used now.");
        }

        // Restart the monitor with the updated configuration.
        if (reapply) {
            try {
                startLevelMonitoring();
            } catch (RecorderException e) {
                SpatialLog.error(TAG, "Failed to restart audio level monitoring after channel count change", e);
            }
        }

        return fileConfig.getChannelCount();
    }

    /**
     * Sets the callback used to report recording failures originating from
     * unexpected recorder termination.
     */
    public void setErrorListener(ErrorListener recordingError) {
        mRecordingError = recordingError;
    }

    public void setPauseCallback(PauseCallback pauseCallback) {
        this.pauseCallback = pauseCallback;
    }

    /**
     * Starts audio level monitoring without recording to a file.
     */
    public void startLevelMonitoring() throws RecorderException {
        // Throws IllegalStateException before any state check if the mic is not ready.
        checkReady();

        if (levelMonitoring) {
            SpatialLog.warn(TAG, "Audio level monitoring has already been started");
            return;
        }

        if (recording) {
            SpatialLog.warn(TAG, "Audio level monitoring cannot start on recording");
            return;
        }

        // The result may be degraded from the request. If this throws, levelMonitoring stays
        // false.
        fileConfig = recorder.applyConfig(fileConfig);

        // Reported before monitoring starts, and passed through the deduplicating wrapper when one
        // is set.
        if (levelCallback != null) {
            levelCallback.onPreferredChannelCount(fileConfig.getChannelCount());
        }

        recorder.startMonitoring();

        levelMonitoring = true;
    }

    /**
     * Starts recording audio samples from the currently selected microphone
     * into the configured output file.
     */
    public void startRecording() throws RecorderException {
        checkReady();

        if (recording) {
            SpatialLog.warn(TAG, "Recording has already been started");
            return;
        }

        // Set only by setOutputPath(); there is no default file.
        final File output = outputFile;
        if (output == null) {
            throw new IllegalStateException("Recording was not prepared");
        }

        // Monitoring is stopped first so the two sessions never run at once.
        if (levelMonitoring) {
            stopLevelMonitoring();
        }

        // Set before the sample listener can fire, since it updates recTimestamp only while this
        // is true.
        recording = true;
        audioSession.setPlaybackActive(true);

        // On failure, the flag and playback state are rolled back, and monitoring is not
        // restarted.
        try {
            fileConfig = recorder.applyConfig(fileConfig);
            if (levelCallback != null) {
				    levelCallback.onPreferredChannelCount(fileConfig.getChannelCount());
			}
            recorder.startFileRecording(output, audioSession.getProcessor());
        } catch (RecorderException | RuntimeException e) {
            audioSession.setPlaybackActive(false);
            recording = false;
            throw e;
        }
    }

    /**
     * Stops audio level monitoring. An active recording is not affected.
     */
    public void stopLevelMonitoring() {
        if (!levelMonitoring) {
            SpatialLog.debug(TAG, "Audio level monitoring has already stopped");
            return;
        }

        levelMonitoring = false;
        recorder.stopMonitoring();
    }

    /**
     * Stops the active recording session, reports the recording timestamp and
     * resumes level monitoring.
     *
     * @param result result callback used to return the final recording timestamp
     */
    public void stopRecording(RecorderChannel.TimestampCallback result) {
        // A repeated stop still reports the last known timestamp.
        if (!recording) {
            SpatialLog.debug(TAG, "Recording has already stopped");
            result.onTimestamp(recTimestamp);
            return;
        }

        recording = false;
        audioSession.setPlaybackActive(false);

        recorder.stopCapture();

        result.onTimestamp(recTimestamp);
        SpatialLog.debug(TAG, " stopRec" + " mRecTimestamp " + recTimestamp);
        try {
            // Level monitoring resumes after every recording.
            startLevelMonitoring();
        } catch (RecorderException e) {
            SpatialLog.error(TAG, "Failed to restart audio level monitoring after recording stopped", e);
        }
    }

    /**
     * Cancels pending mic preparation and releases the recorder.
     */
    public void release() {
        // After this, checkReady() throws until a later selectMic2() succeeds.
        micReadyFuture.cancel(true);
        recorder.release();
        // Later calls reach the no-op recorder instead of the released one.
        recorder = NoOpRecorder.INSTANCE;
        currentMic = null;
    }

    private void checkReady() {
        if (!micReadyFuture.isDone()) {
            throw new IllegalStateException("The mic is not ready");
        }

        try {
            // getNow() throws CancellationException for a cancelled future and CompletionException
            // for a failed one.
            Boolean ready = micReadyFuture.getNow(null);
            // Both readiness sources, the open() stages and completedFuture(true), never
            // yield null.
            if (ready == null) {
                throw new AssertionError("getNow() returned null even though isDone() is true");
            }
            if (!ready) {
                throw new IllegalStateException("The mic is not ready");
            }
        } catch (CancellationException e) {
            throw new IllegalStateException("The mic preparation was cancelled", e);
        } catch (CompletionException e) {
            throw new IllegalStateException("The mic preparation was failed", e);
        }
    }

    /**
     * Returns the input latency in milliseconds currently reported by the
     * active recorder implementation.
     */
    public int getStatus() {
        return recorder.getInputLatencyMs();
    }

    /**
     * @return the current recording timestamp reported by the recorder.
     */
    public long getRecTimestamp() {
        // Read from the recorder directly, unlike recTimestamp, which only changes during
        // recording.
        SpatialLog.debug(TAG, " getRecTimestamp" + " " + recorder.getTimestamp());
        return recorder.getTimestamp();
    }

    private void postUnexpectedStop(String reason) {
        // State is changed only on the main thread: inline when already there, otherwise posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handleUnexpectedStop(reason);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> handleUnexpectedStop(reason));
    }

    public boolean isRecording() {
        return recording;
    }

    private void handleUnexpectedStop(String reason) {
        // Flags are captured first because they are cleared below.
        final boolean wasRecording = recording;
        final boolean wasMonitoring = levelMonitoring;

        // Duplicate or late stop reports are ignored.
        if (!wasRecording && !wasMonitoring) {
            SpatialLog.debug(TAG, "onUnexpectedRecorderStop: already stopped, ignoring: " + reason);
            return;
        }

        if (!wasRecording) {
            // Level monitoring active, not an actual recording.
            // Log it and recover so the level meter can continue.
            SpatialLog.warn(TAG, "onUnexpectedRecorderStop: audio-level monitoring (not an actual recording) was interrupted; the level meter will briefly freeze: " + reason);
            levelMonitoring = false;
            restartLevelMonitoringAfterError(reason);
            return;
        }

        SpatialLog.error(TAG, "onUnexpectedRecorderStop: notifying app of an error-driven stop: " + reason);

        // Both flags are cleared so the restart below does not return early as already monitoring.
        recording = false;
        audioSession.setPlaybackActive(false);

        levelMonitoring = false;

        SpatialLog.error(TAG, "onUnexpectedRecorderStop: about to invoke app callback (mRecordingError=" + (mRecordingError != null ? "set" : "null") + ")");
        if (mRecordingError != null) {
            mRecordingError.onError(reason);
            SpatialLog.error(TAG, "onUnexpectedRecorderStop: app callback invoked successfully");
        }

        // Level monitoring is also restarted after a recording error, subject to the throttle.
        restartLevelMonitoringAfterError(reason);
    }

    /**
     * Sets the target output file path.
     */
    public void setOutputPath(String path) {
        this.outputFile = new File(path);
    }

    /**
     * Called each time a recorder is installed, so every new recorder gets listeners.
     */
    public void attachRecorderCallbacks() {

        recorder.addLevelListener(new VoiceRecorder.LevelListener() {
            @Override
            public void onLevels(long periodCount, List<Double> levels) {
                // Empty lists are rejected before get(0) is used below.
                if (levels.isEmpty()) {
                    throw new IllegalArgumentException("levels must have at least 1 value");
                }

                // Forward levels only when the period is a multiple of 10.
                if (levelListener != null && periodCount % 10 == 0) {
                    // The first value is the level; the others are sent as spectrum only when
                    // present.
                    if (levels.size() > 1) {
                        levelListener.onSamples(levels);
                    }
                    levelListener.onLevel(levels.get(0));
                }
            }
        });

        recorder.addSampleListener(new VoiceRecorder.SampleListener() {
            @Override
            public void onSamples(long mSecondsOfPeriod, float[] samples) {
                SpatialLog.debug("mSecondsOfPeriod " + mSecondsOfPeriod);
                if (recording) {
                    // For example, base 0 and period 1500 give 1500.
                    recTimestamp = baseTimestamp + mSecondsOfPeriod;
                    SpatialLog.debug(TAG, " onRecordingUpdate" + " mRecTimestamp" + recTimestamp);
                }
            }
        });

        // A restart request from the recorder switches back to the built-in mic.
        recorder.addRestartListener(this::restartWithBuiltInMic);

        recorder.setStopListener(this::postUnexpectedStop);
    }

    private void restartWithBuiltInMic() {
        selectMic2(MicType.BUILT_IN);
    }

    private static void releaseIfCancelled(CompletableFuture<Boolean> stage, CompletableFuture<VoiceRecorder> opening) {
        stage.whenComplete((ok, t) -> {
            // A cancelled stage never installs its recorder, so that recorder is released here.
            if (t instanceof CancellationException) {
                opening.thenAccept((r) -> {
                    if (r != null) {
                        r.release();
                    }
                });
            }
        });
    }

    private void restartLevelMonitoringAfterError(String reason) {
        long now = System.currentTimeMillis();
        // The time is updated even when a restart is skipped. For example, errors every 1500 ms
        // keep every restart after the first suppressed.
        final boolean levelMonitoringAlreadyRestartedRecently = now - lastErrorTime < 2000;
        lastErrorTime = now;

        if (levelMonitoringAlreadyRestartedRecently) {
            SpatialLog.warn(TAG, "onUnexpectedRecorderStop: skipping immediate level-meter restart; another error-driven stop happened less than 2000ms ago (reason=" + reason + ")");
            return;
        }

        try {
            startLevelMonitoring();
        } catch (RecorderException e) {
            SpatialLog.error(TAG, "Failed to restart level-meter monitoring after a recording error (" + reason + ")", e);
        }
    }

    /**
     * Goes through the deduplicating wrapper, so an unchanged count is not sent again.
     */
    public void notifyChannelCount() {
        if (levelCallback != null) {
            levelCallback.onPreferredChannelCount(fileConfig.getChannelCount());
        }
    }
}
