/*
 * Drives one Android AudioTrack streaming 32-bit float PCM at 48 kHz in low-latency mode through
 * create, play, pause, stop, release and recreate, accepting writes only while the track is
 * playing. It watches routing changes and tells a BinauralListener when output moves to or from a
 * headset-like device. About 200 ms after each play it estimates output latency into a static
 * field shared by all players. Most state changes hold this object's monitor and call reset, whose
 * generation counter makes pending latency tasks from an earlier play or track do nothing.
 * setHandler must be called before play, which posts the latency task and position callbacks on
 * that handler.
 */
package app.audio3;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Handler;

import app.pitch.AudioDeviceNames;
import app.pitch.MainHandler;
import app.pitch.SpatialLog;

public class AudioTrackPlayer {
    public static final String TAG = "h";
    /**
     * Shared by every player; starts at 30 ms and is replaced only by a measurement in the
     * accepted range.
     */
    public static volatile int latencyMs = 30;

    public Context context;
    public AudioTrack track;
    public int bufferSize;
    /**
     * Bumped by each reset; a latency task keeps the value seen at play and returns early if it
     * has changed.
     */
    public long generation;
    /**
     * True only when play saw the track initialized and playing; reset clears it, and
     * getCurrentTimestamp needs it.
     */
    public boolean playing;
    public Handler handler;
    public Runnable latencyTask;
    public boolean binaural = false;
    public BinauralListener binauralListener;
    /**
     * Set by the constructor and recreate, cleared by stop and release; isPrepared reports it
     * together with a non-null track.
     */
    public boolean ready;

    public AudioTimestamp timestamp;
    public AudioTrack.OnPlaybackPositionUpdateListener positionListener;

    /**
     * The track is built at once; reset inside createTrack does not touch the handler yet because
     * no latency task exists.
     */
    public AudioTrackPlayer(Context context) {
        this.context = context;
        createTrack();
        ready = true;
    }

    public static AudioTrack.OnPlaybackPositionUpdateListener getPositionListener(AudioTrackPlayer audioTrackPlayer) {
        return audioTrackPlayer.positionListener;
    }

    public static int getLatency() {
        return latencyMs;
    }

    /**
     * Returns AudioTrack.write's result while playing and -1 otherwise, including when no track
     * exists.
     */
    public int write(float[] audioData, int offsetInWords, int sizeInFloats, int writeMode) {
        if (track != null) {
            if (getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                return track.write(audioData, offsetInWords, sizeInFloats, writeMode);
            }
        }
        return -1;
    }

    public void flush() {
        if (track != null) {
            track.flush();
        }
    }

    public final int generateSessionId() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
    }

    /**
     * Yields a timestamp only when the playing flag is set, the track is initialized and playing,
     * and getTimestamp succeeds; otherwise null.
     */
    public AudioTimestamp getCurrentTimestamp() {
        synchronized (this) {
            if (playing && track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    AudioTimestamp timestamp = new AudioTimestamp();
                    try {
                        if (track.getTimestamp(timestamp)) {
                            return timestamp;
                        }
                        return null;
                    } catch (IllegalStateException e) {
                        SpatialLog.warn(TAG, "getCurrentAudioTimestamp: AudioTrack released during callback: " + e.getMessage());
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns -1 if the track fails mid-call and 0 when there is no track or it is not playing.
     */
    public int getHeadPosition() {
        if (track != null) {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    return track.getPlaybackHeadPosition();
                } catch (IllegalStateException e) {
                    SpatialLog.warn(TAG, "getHeadPosition: AudioTrack released during callback: " + e.getMessage());
                    return -1;
                }
            }
        }
        return 0;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getPlayState() {
        if(track != null) {
            return track.getPlayState();
        }
        return -1;
    }
    public int getSampleRate() {
        return track != null ? track.getSampleRate() : 0;
    }

    /**
     * reset runs first so a pending latency task cannot act on the track being replaced, which is
     * detached and released before the new one is built.
     */
    public final synchronized void createTrack() {
        reset();
        if (track != null) {
            track.setPlaybackPositionUpdateListener(null);
            track.release();
        }
        // Minimum buffer in bytes for 48 kHz stereo float; the track gets four times that.
        bufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(48000).build();
        track = new AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(bufferSize * 4).setSessionId(generateSessionId()).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
        // Routing changes are delivered on the main handler, not the handler set by setHandler.
        track.addOnRoutingChangedListener((AudioRouting.OnRoutingChangedListener) this::onRoutingChanged, MainHandler.getInstance());
    }

    /**
     * latencyTask is non-null only after play posted it on handler, so handler is set whenever
     * this removes it.
     */
    public final void reset() {
        generation++;
        playing = false;
        if (latencyTask != null) {
            handler.removeCallbacks(latencyTask);
            latencyTask = null;
        }
    }

    /**
     * False when no track exists; true after release, because the field keeps the released track.
     */
    public boolean isReleased() {
        return track != null && track.getState() == AudioTrack.STATE_UNINITIALIZED;
    }

    public final void onRoutingChanged(AudioRouting routing) {
        boolean binaural = app.audio3.AudioRoutingUtils.isRoutedToBinaural(routing);
        // The listener is notified only when the routing result differs from the last recorded
        // value.
        if (binaural != this.binaural) {
            this.binaural = binaural;
            SpatialLog.debug(TAG, "Binaural audio preference changed: " + binaural + " (" + AudioDeviceNames.describe(routing.getRoutedDevice()) + ")");
            BinauralListener listener = binauralListener;
            if (listener != null) {
                listener.onBinauralChanged(binaural);
            }
        }
    }

    /**
     * Updates the estimate of the output latency.
     */
    public final void measureLatency(final long generation, final AudioTrack track, final long timeMs) {
        synchronized (AudioTrackPlayer.this) {
            // Stale tasks from an earlier play, a reset or a replaced track do nothing.
            if (generation != AudioTrackPlayer.this.generation || track != AudioTrackPlayer.this.track) {
                return;
            }
            // The task has run, so a later reset has nothing to remove.
            latencyTask = null;
            AudioTimestamp timestamp = getCurrentTimestamp();
            if (timestamp == null || timestamp.framePosition <= 0) {
                return;
            }
            // Monotonic time, in milliseconds, at which the first frame was played.
            final long firstFrameUptimeMs = timestamp.nanoTime / 1000000 - timestamp.framePosition * 1000 / 48000;
            // The current monotonic time, in milliseconds.
            final long uptimeMs = System.nanoTime() / 1000000;
            // Output latency, in milliseconds.
            long latency = System.currentTimeMillis() - (uptimeMs - firstFrameUptimeMs) - timeMs;
            // Only accept plausible latency values.
            if (timestamp.framePosition > 5000 && latency >= 5 && latency <= 80) {
                // For example, 9,600 frames played (200 ms) with a timestamp at uptime 9,990 ms
                // puts the first frame at 9,790 ms; at uptime 10,000 and wall time 1,230 with play
                // at wall 1,000, latency is 1,230 - 210 - 1,000 = 20 ms, kept because 9,600
                // exceeds 5,000 frames (about 104 ms).
                AudioTrackPlayer.latencyMs = (int) latency;
            }
        }
    }

    /**
     * reset cancels any pending latency measurement; a track that is not playing is left as is.
     */
    public synchronized void pause() {
        reset();
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause();
        }
    }

    public void play() {
        synchronized (this) {
            reset();
            SpatialLog.debug(TAG, " play state:" + track.getPlayState());
            // Only a paused or stopped track is started; the binaural state is refreshed here
            // directly, without calling the listener.
            if (track != null && (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED || track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)) {
                SpatialLog.debug(TAG, "mAudioTrack play");
                track.play();
                binaural = AudioRoutingUtils.isRoutedToBinaural(track);
                SpatialLog.debug(TAG, "Prefers binaural: " + binaural + " (" + AudioDeviceNames.describe(track.getRoutedDevice()) + ")");
            }

            if (track != null) {
                // Computed from the track's real state, so a failed start leaves playing false and
                // getCurrentTimestamp returns null.
                playing = (track.getState() == AudioTrack.STATE_INITIALIZED && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
                final AudioTrack startTrack = track;
                final long startGeneration = generation;
                timestamp = new AudioTimestamp();
                AudioTimestamp stampImmediately = getCurrentTimestamp();
                if (stampImmediately != null) {
                    timestamp = stampImmediately;
                    SpatialLog.debug(TAG, "getStartAudioTimestamp success");
                } else {
                    SpatialLog.debug(TAG, "Can't get AudioTimestamp immediately after AudioTrack start/ACTIVE");
                    // Fall back to the current head position and time.
                    timestamp.framePosition = track.getPlaybackHeadPosition();
                    timestamp.nanoTime = System.nanoTime();
                }

                // 960 frames is 20 ms at 48,000 Hz.
                track.setPositionNotificationPeriod(960);

                // The wrapper looks up positionListener on each callback, so setPositionListener
                // takes effect without re-registering, and it ignores callbacks from an
                // uninitialized track.
                track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack audioTrack) {
                        SpatialLog.debug("AudioTrackPlayer onMarkerReached");
                        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && getPositionListener(AudioTrackPlayer.this) != null) {
                            getPositionListener(AudioTrackPlayer.this).onMarkerReached(audioTrack);
                        }
                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack audioTrack) {
                        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && getPositionListener(AudioTrackPlayer.this) != null) {
                            getPositionListener(AudioTrackPlayer.this).onPeriodicNotification(audioTrack);
                        }
                    }
                }, handler);

                final long startTimeMql = System.currentTimeMillis();
                latencyTask = () -> AudioTrackPlayer.this.measureLatency(startGeneration, startTrack, startTimeMql);
                // If posting fails the task is dropped so reset will not try to remove it.
                if (!handler.postDelayed(latencyTask, 200 /* ms */)) {
                    latencyTask = null;
                    SpatialLog.error(TAG, " Unable to schedule output latency measurement");
                }
            }
        }
    }

    public boolean prefersBinaural() {
        return binaural;
    }

    /**
     * Replaces the track and marks the player ready again, even after stop or release.
     */
    public synchronized void recreate() {
        createTrack();
        ready = true;
    }

    public boolean isPrepared() {
        return track != null && ready;
    }

    /**
     * Detaches position callbacks before releasing; the field keeps the released track, so
     * isReleased reports true and isPrepared false.
     */
    public synchronized void release() {
        reset();
        ready = false;
        if (track != null) {
            track.setPlaybackPositionUpdateListener(null);
            track.release();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setBinauralListener(BinauralListener listener) {
        this.binauralListener = listener;
    }

    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener positionListener) {
        this.positionListener = positionListener;
    }

    public synchronized void stop() {
        reset();
        // A stopped player reports not prepared until recreate.
        ready = false;
        if (track != null) {
            track.setPlaybackPositionUpdateListener(null);
            if (getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Queued data is discarded after stopping. Both steps run only while playing.
                track.stop();
                flush();
            }
        }

    }
}
