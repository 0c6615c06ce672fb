package app.export;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.audio3.AudioTrackPlayer;
import app.pitch.SpatialLog;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

public class VideoPlaybackManager {
    private static final String TAG = "K";

    /** Receives player, preload and preview events. */
    public interface Listener {
        void onPlayerReady(MediaPlayer player, int width, int height);

        void onVideoSizeChanged(int width, int height);

        void onClipSwapped();

        void onPreloadStarted(MediaPlayer player);

        void onPreloadVideoSize(int width, int height);

        void onPreloadReleased();

        void onPlaybackStarted();

        void onDetached();
    }

    // Subtracted from the audio latency before the delayed player start
    private static final int FRAME_LAG_PAD_MS = 7;

    // Longest wait for the tail of a clip after its player reported completion
    private static final long LAST_POSITION_TIMEOUT_MS = 100;

    // Longest interval between two progress ticks
    private static final long PROGRESS_TICK_MS = 30;

    private final TrackList clips = new TrackList();

    private int currentIndex = -1;
    private int currentClipId = -1;

    private MediaPlayer player;
    private Listener listener;

    private boolean prepared = false;
    private boolean playing = false;

    // Raised so no further clip switch is scheduled while one is in flight
    private boolean advancing = false;

    // Last observed position of the current player, with its wall-clock time, for interpolation
    private long lastPosition = -1;
    private long lastPositionTime = -1L;

    private LongSupplier clock = () -> System.nanoTime() / 1000000;

    private long clipOffset;
    // End of the current clip's window
    private long clipTarget;
    // Set when the current clip's player reported completion
    private boolean playbackEnded;
    // Set once the tail wait after completion has been scheduled
    private boolean waitingForFrame;

    private MediaPlayer preloadPlayer;
    private int preloadClipId = -1;
    // Set once the preload has rendered its first frame
    private boolean preloadReady = false;
    // Set once the preload has been seeked and started
    private boolean preloadStarted = false;
    // Position the preload player was seeked to
    private long preloadStart;
    // Position where the preload player was paused once it was ready
    private long preloadPosition;

    // Paused preview position to restore, or -1 when there is none
    private long resumePosition = -1;
    // True while a seek is in flight; updates are deferred until it completes
    private boolean seeking = false;
    // Seek target for detecting a completion
    private long seekTarget = -1;
    // Actions deferred until the current seek completes
    private final List<Runnable> pendingSeekActions = new ArrayList<>();

    /**
     * All posted tasks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Progress updating loop. Used to swap the next clip as soon as possible.
    private Runnable progressRunnable;
    // Delayed player start task
    private Runnable delayedStartRunnable;
    // Fallback that reports the preview ready after a new player is built
    private Runnable firstFrameRunnable;

    private int videoWidth = 0;
    private int videoHeight = 0;

    // State of a forced preview render of the paused player
    private boolean previewForced = false;
    private MediaPlayer forcedPreviewPlayer;
    private boolean forcedRenderPending = false;
    private Runnable forcedRenderRunnable;

    // Runnables run via runWhenVideoReady, holding them till the first frame is ready
    private final Object lock = new Object();
    /**
     * lock guards only deferredActions and this flag.
     */
    private boolean deferredActionsReady = false;
    private final List<Runnable> deferredActions = new ArrayList<>();
    // Pause at the first frame once playback renders it
    private boolean startAtFirstFrame = false;

    /** Player has finished clip, starts playing back the next clip. */
    private void onPlayerCompletion(MediaPlayer mp) {
        // Ignore callbacks from a released or replaced player
        if (mp != player)
            return;

        // End of stream after a seek while paused: restore the saved frame position
        if (!playing) {
            // Only a paused player reaches this.
            restoreAfterEndOfStream(mp);
            return;
        }

        // Hands the completion to the loop, which runs now instead of on its queued tick, so the
        // tail wait and the advance happen in one place.
        Runnable r = progressRunnable;
        if (r != null) {
            // Hand a clean end over to delay loop as if it ended a tick early
            playbackEnded = true;
            handler.removeCallbacks(r);
            r.run();
        } else {
            // Progress task already gone - advance directly
            startFromBeginning();
        }
    }

    /** Seek complete. */
    private void onPlayerSeekComplete(MediaPlayer mp) {
        // Ignore callbacks from a released or replaced player
        if (mp != player)
            return;

        // The seek counts as done only when the player landed within 50 ms of the last target. A
        // completion from an older seek leaves seeking set and the queued actions waiting.
        if (seeking && Math.abs(mp.getCurrentPosition() - seekTarget) <= 50L) {
            seeking = false;

            // Run the updates deferred while the seek was running
            if (!pendingSeekActions.isEmpty()) {
                // The list is copied and cleared before running, so an action that starts another
                // seek can queue into it without disturbing this loop.
                List<Runnable> toRun = new ArrayList<>(pendingSeekActions);
                pendingSeekActions.clear();
                for (Runnable r : toRun)
                    r.run();
            }
        }

        // A completed seek confirms the forced first-frame render
        if (mp == player && forcedRenderPending) {
            forcedRenderPending = false;
            cancelForcedRender();
        }
    }

    /**
     * Moves playback from the current clip to next one.
     *
     * @param nextStartAt offset to start next clip from
     */
    private void advanceToNextClip(long nextStartAt) {
        // Set until startProgressTask or stopPlayback clears it, so repeated completions or ticks
        // trigger one switch.
        if (advancing)
            return;
        advancing = true;

        // Reset the offset; only a swap to the preloaded player carries one
        clipOffset = 0;

        int nextIndex = currentIndex + 1;

        // Timeline end, no preview should play
        if (clips.isPastEnd(nextIndex)) {
            // Past the last clip, so the next play() rewinds to 0
            currentIndex = nextIndex;
            releasePreload();
            stopPlayback();
            SpatialLog.debug(TAG, "All video clips finished, stopped video playback");
            return;
        }

        MediaTrack nextClip = clips.getTrack(nextIndex);
        // Throws if no clip is at the next index.
        Objects.requireNonNull(nextClip);

        // Ready preload?
        if (preloadPlayer != null && preloadReady && preloadClipId == nextClip.getTrackId()) {
            // Only this path keeps a carried offset. computeClipTime subtracts it, so the new
            // clip's end is checked that many ms earlier.
            clipOffset = nextStartAt;
            swapToPreloadedPlayer(nextIndex, nextClip);
            return;
        } else {
            // No usable preload
            releasePreload();
        }

        try {
            // playing is still true here, so preparePlayback neither clamps the seek nor forces a
            // preview render.
            preparePlayback(nextClip.getStartOffset());
        } catch (IOException e) {
            stopPlayback();
            SpatialLog.error(TAG, "Failed to start playback for next video clip", e);
            return;
        }

        startPlayback(false);
    }

    // region Multiple clips management

    /**
     * Starts the preloaded player for the next clip.
     *
     * @param newIndex newly started clip index
     * @param nextClip newly started clip
     */
    private void swapToPreloadedPlayer(int newIndex, MediaTrack nextClip) {
        MediaPlayer fresh = preloadPlayer;
        clearPreload();

        // Drop the preload info callback and unmute
        fresh.setOnInfoListener(null);
        fresh.setVolume(1f, 1f);

        // Playing, just seamless start
        fresh.start();

        MediaPlayer old = player;

        // Hand over to the new player
        player = fresh;
        currentIndex = newIndex;
        currentClipId = nextClip.getTrackId();
        videoWidth = fresh.getVideoWidth();
        videoHeight = fresh.getVideoHeight();

        // Switch the callbacks to the new player
        fresh.setOnVideoSizeChangedListener(this::onPlayerVideoSizeChanged);
        fresh.setOnCompletionListener(this::onPlayerCompletion);
        fresh.setOnErrorListener(this::onPlayerError);
        fresh.setOnSeekCompleteListener(this::onPlayerSeekComplete);
        // Actions queued for the old player are dropped. The flush then runs nothing but sets the
        // ready flag, so later runWhenVideoReady calls run immediately, since the preload already
        // rendered a frame.
        synchronized (lock) {
            deferredActionsReady = false;
            deferredActions.clear();
        }

        // Carry the loop over to this player with its own deadline
        startProgressTask(nextClip.getWindowEnd());

        // Flush any queued waits
        flushDeferredActions();

        if (listener != null)
            listener.onClipSwapped();

        // The old player is released only after the new one is started and the listener has been
        // told of the swap.
        releasePlayer(old);

        SpatialLog.debug(TAG, "Swapped to preloaded player for clip ID: " + currentClipId);
    }

    /** Detaches and releases the previous clip's player. */
    private void releasePlayer(MediaPlayer mp) {
        if (mp == null)
            return;

        mp.setOnCompletionListener(null);
        mp.setOnErrorListener(null);
        mp.setOnInfoListener(null);
        mp.setOnSeekCompleteListener(null);
        mp.setOnVideoSizeChangedListener(null);
        try {
            mp.pause();
        } catch (IllegalStateException e) {
            SpatialLog.warn(TAG, "pause() of the previous clip's player failed: " + e.getMessage());
        }
        // Release is posted to a later turn of the main looper. Its callbacks are already
        // detached, so nothing from it reaches this class meanwhile.
        handler.post(() -> mp.release());
    }

    /** Keeps progress loop for finished clip, quickly switches to the next one. */
    private void startProgressTask(long clipWindowEnd) {
        // Only one progress loop may be queued at a time.
        if (progressRunnable != null)
            handler.removeCallbacks(progressRunnable);

        // Clearing advancing here is what re-enables clip switches after a swap or a rebuild.
        advancing = false;

        clipTarget = clipWindowEnd;
        playbackEnded = false;
        waitingForFrame = false;

        // Fresh counters - a position from a previous clip must not extrapolate this one
        lastPosition = -1;
        lastPositionTime = -1L;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (player == null || !playing || advancing)
                    return;

                // Adjusted end position of the current clip
                long now = computeClipTime(clipWindowEnd);

                if (playbackEnded) {
                    // The clip completed; wait out the remaining sync error once before advancing
                    long syncingOffset = computeSyncError(now);
                    // After completion the loop waits at most once, and only when the extrapolated
                    // gap is between 1 and 100 ms. A second pass, or a gap outside that range,
                    // advances at once.
                    if (waitingForFrame || syncingOffset <= 0 || syncingOffset > LAST_POSITION_TIMEOUT_MS) {
                        advanceToNextClip(0);
                        return;
                    }

                    waitingForFrame = true;
                    handler.postDelayed(this, syncingOffset);
                    return;
                }

                // Record the live position and when it was read
                long pos = lastPosition = player.getCurrentPosition();
                // computeSyncError extrapolates from this pair after the clip completes.
                lastPositionTime = clock.getAsLong();

                long remaining = now - pos;
                if (remaining <= 0) {
                    // Clip end reached; carry the overrun into the next clip
                    advanceToNextClip(clampedDifference(pos, now, 66L));
                    return;
                }

                // Start preloading early
                if (preloadPlayer == null && firstFrameRunnable == null && clipWindowEnd - pos <= 1000)
                    preloadNextClip();

                // Wait whatever is left, at most PROGRESS_TICK_MS
                handler.postDelayed(this, Math.min(PROGRESS_TICK_MS, remaining));
            }
        };

        progressRunnable = r;
        // While paused the loop is only stored; startPlayback posts it.
        if (playing)
            handler.post(r);
    }

    /** Creates and starts preparing a muted player for the next clip. */
    private void preloadNextClip() {
        int nextIndex = currentIndex + 1;
        if (clips.isPastEnd(nextIndex))
            return;

        MediaTrack nextClip = clips.getTrack(nextIndex);
        if (nextClip == null)
            return;

        int nextClipId = nextClip.getTrackId();
        // The start is captured per preloader, so a late prepared callback seeks with its own
        // clip's start.
        long preloadStart = nextClip.getWindowStart();

        MediaPlayer preloader = new MediaPlayer();
        preloader.setOnVideoSizeChangedListener((mp, w, h) -> onPreloadVideoSizeChanged(mp, w, h));
        preloader.setOnInfoListener((mp, w, h) -> onPreloadInfo(mp, w, h));
        preloader.setOnErrorListener((mp, w, h) -> onPreloadError(mp, w, h));

        preloader.setOnPreparedListener(mp -> onPreloadPrepared(preloadStart, mp));
        try {
            // The preloader stays muted until it is swapped in.
            preloader.setVolume(0f, 0f);
            preloader.setDataSource(nextClip.getFilePath().toString());
            preloader.prepareAsync();
        } catch (IOException e) {
            SpatialLog.error(TAG, "Failed to preload next video clip", e);
            preloader.release();
            return;
        }

        preloadPlayer = preloader;
        preloadClipId = nextClipId;
        preloadReady = false;
        preloadStarted = false;
        this.preloadStart = preloadStart;

        if (listener != null)
            listener.onPreloadStarted(preloader);
    }

    private void onPreloadPrepared(long preloadStart, MediaPlayer mp) {
        // A prepared callback from a preloader that was already replaced is released here.
        if (mp != preloadPlayer) {
            mp.release();
            return;
        }

        try {
            // Players start muted, so stale audio cannot arrive
            mp.seekTo(preloadStart, MediaPlayer.SEEK_CLOSEST);
            mp.start();
            preloadStarted = true;
        } catch (IllegalStateException e) {
            SpatialLog.warn(TAG, "seekTo/start failed while preloading next clip: " + e.getMessage());
        }
    }

    private void onPreloadVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mp == preloadPlayer && listener != null)
            listener.onPreloadVideoSize(width, height);
    }

    private void onPreloadRendered(MediaPlayer preloader) {
        // Acts once per preload, and only after it was seeked and started.
        if (preloader != preloadPlayer || !preloadStarted || preloadReady)
            return;

        // First frame is rendered - hold the preload here until it is swapped in
        preloadReady = true;
        try {
            preloader.pause();
            // computePreloadOffset measures how far the preload ran past preloadStart from this
            // reading.
            preloadPosition = preloader.getCurrentPosition();
        } catch (IllegalStateException e) {
            SpatialLog.warn(TAG, "pause() after preload render confirm failed: " + e.getMessage());
        }
    }

    /**
     * External confirmation of the preload's first frame. The same checks apply, so repeats are
     * ignored.
     */
    public void notifyPreloadRendered(MediaPlayer preloader) {
        onPreloadRendered(preloader);
    }

    private boolean onPreloadInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
            onPreloadRendered(mp);

        return false;
    }

    private boolean onPreloadError(MediaPlayer mp, int what, int extra) {
        SpatialLog.error(TAG, "Preload MediaPlayer error: what=" + what + " extra=" + extra);
        // Preload failed - next play will prepare it from scratch
        if (mp == preloadPlayer)
            releasePreload();
        // Handled, preload is best effort
        return true;
    }

    /** Stops and drops preload, if any. */
    private void releasePreload() {
        MediaPlayer preloader = preloadPlayer;
        if (preloader == null)
            return;

        // Detach callbacks before releasing
        preloader.setOnPreparedListener(null);
        preloader.setOnInfoListener(null);
        preloader.setOnErrorListener(null);
        preloader.setOnVideoSizeChangedListener(null);
        preloader.release();

        // Only a real release notifies the listener. A swap clears the fields without notifying.
        clearPreload();

        if (listener != null)
            listener.onPreloadReleased();
    }

    private void clearPreload() {
        preloadPlayer = null;
        preloadClipId = -1;
        preloadReady = false;
        preloadStarted = false;
    }

    // endregion

    // region Player building

    /** Prepares the player at the given timeline position. */
    private void preparePlayback(long elapsedTimeMs) throws IOException {
        int videoIndex = clips.findTrackIndexAt(elapsedTimeMs);
        MediaTrack clip = clips.getTrack(videoIndex);
        if (clip == null)
            throw new IllegalStateException("Invalid video index in preparePlayback");

        // A new player is built only when the target falls in another clip. Otherwise the current
        // player is just seeked.
        if (currentIndex != videoIndex) {
            prepareClipPlayer(clip);
            currentIndex = videoIndex;
        }

        if (player == null)
            throw new IllegalStateException("VideoPlayer is unexpectedly null in preparePlayback");

        // Maps a timeline time to a file position. For example, a clip placed at 10000 with window
        // start 2000 seeks to 2500 for elapsed 10500.
        long seekMs = elapsedTimeMs - clip.getStartOffset() + clip.getWindowStart();
        // While paused, the seek stays at least 50 ms before the window end but never below the
        // window start. For example, window 2000 to 6000 and a seek of 7000 gives 5950; a window
        // shorter than 50 ms gives its start.
        if (!playing) {
            long last = clip.getWindowEnd() - 50;
            long floor = clip.getWindowStart();
            if (last < floor)
                last = floor;
            if (seekMs > last)
                seekMs = last;
        }
        player.seekTo(seekMs, MediaPlayer.SEEK_CLOSEST);
        seeking = true;
        seekTarget = seekMs;

        prepared = true;

        // update static preview
        if (!playing) {
            resumePosition = seekMs;
            forcePreviewRender();
        }
    }

    /** Briefly starts the muted player so the current frame is rendered while paused. */
    private void forcePreviewRender() {
        if (player == null)
            return;

        previewForced = true;
        forcedPreviewPlayer = player;
        forcedRenderPending = true;

        // Drops an earlier timeout so only one 300 ms fallback is pending.
        cancelForcedRender();

        forcedRenderRunnable = this::onForcedRenderTimeout;
        // If no seek completion clears the pending flag within 300 ms, the timeout resolves the
        // forced render anyway.
        handler.postDelayed(forcedRenderRunnable, 300);

        try {
            player.setVolume(0f, 0f);
            player.start();
        } catch (IllegalStateException e) {
            SpatialLog.warn(TAG, "start() to force preview render failed: " + e.getMessage());
            restoreVolume();
        }
    }

    private void onForcedRenderTimeout() {
        forcedRenderRunnable = null;
        forcedRenderPending = false;
        handleForcedRender();
    }

    /**
     * Does nothing while the forced render is still pending. Afterwards it restores the paused,
     * unmuted state and reports the preview once.
     */
    public void handleForcedRender() {
        if (forcedRenderPending)
            return;

        if (resolveForcedRender())
            onPreviewReady();
    }

    private boolean resolveForcedRender() {
        // Applies only while the forced render belongs to the current player. A replaced player
        // yields false and no preview report.
        if (previewForced && forcedPreviewPlayer != null && forcedPreviewPlayer == player) {
            clearForcedRender();
            try {
                // restoring as paused
                if (!playing)
                    player.pause();
                player.setVolume(1f, 1f);
            } catch (IllegalStateException e) {
                SpatialLog.warn(TAG, "pause() after forced preview render failed: " + e.getMessage());
            }
            return true;
        }
        return false;
    }

    private void restoreVolume() {
        MediaPlayer vp = forcedPreviewPlayer;
        clearForcedRender();

        if (vp != null && vp == player) {
            try {
                vp.setVolume(1f, 1f);
            } catch (IllegalStateException e) {
                SpatialLog.warn(TAG, "setVolume() failed: " + e.getMessage());
            }
        }
    }

    private void clearForcedRender() {
        previewForced = false;
        forcedPreviewPlayer = null;
        forcedRenderPending = false;
        cancelForcedRender();
    }

    private void cancelForcedRender() {
        if (forcedRenderRunnable != null) {
            handler.removeCallbacks(forcedRenderRunnable);
            forcedRenderRunnable = null;
        }
    }

    private void restoreAfterEndOfStream(MediaPlayer mp) {
        if (resumePosition == -1)
            return;

        try {
            mp.seekTo(resumePosition, MediaPlayer.SEEK_CLOSEST);
        } catch (IllegalStateException e) {
            SpatialLog.warn(TAG, "seekTo() after paused preview EOS failed: " + e.getMessage());
            return;
        }
        seeking = true;
        seekTarget = resumePosition;
    }

    public void onSurfaceRecreated() {
        // Only restore the preview when prepared and paused
        if (player == null || playing || !prepared)
            return;

        try {
            // Remember the current position if none is saved
            if (resumePosition == -1)
                resumePosition = player.getCurrentPosition();
            player.seekTo(resumePosition, MediaPlayer.SEEK_CLOSEST);
            if (!seeking) {
                seeking = true;
                seekTarget = resumePosition;
            }
        } catch (IllegalStateException e) {
            SpatialLog.warn(TAG, "seekTo failed on surface recreate: " + e.getMessage());
            return;
        }

        forcePreviewRender();
    }

    /** Creates and prepares player for the specified clip. */
    private void prepareClipPlayer(MediaTrack clip) throws IOException {
        releasePreload();

        MediaPlayer newVideoPlayer = new MediaPlayer();

        newVideoPlayer.setOnVideoSizeChangedListener(this::onPreparedVideoSizeChanged);
        try {
            newVideoPlayer.setDataSource(clip.getFilePath().toString());
            // Prepare is synchronous. On failure the new player is released and the current player
            // stays in place.
            newVideoPlayer.prepare();
        } catch (IOException e) {
            newVideoPlayer.release();
            throw e;
        }

        newVideoPlayer.setOnCompletionListener(this::onPlayerCompletion);
        newVideoPlayer.setOnErrorListener(this::onPlayerPrepareError);
        newVideoPlayer.setOnInfoListener(this::onPlayerInfo);
        newVideoPlayer.setOnSeekCompleteListener(this::onPlayerSeekComplete);

        startProgressTask(clip.getWindowEnd());

        // Unlike releasePlayer, the replaced player is released at once, with its callbacks still
        // attached.
        if (player != null)
            player.release();

        player = newVideoPlayer;
        currentClipId = clip.getTrackId();
        videoWidth = newVideoPlayer.getVideoWidth();
        videoHeight = newVideoPlayer.getVideoHeight();

        if (listener != null)
            listener.onPlayerReady(player, videoWidth, videoHeight);

        // If no rendering-start info arrives within 300 ms, the preview is reported ready anyway.
        // While pending, this task also holds back preloading.
        cancelFirstFrameTask();
        firstFrameRunnable = this::onPreviewReady;
        handler.postDelayed(firstFrameRunnable, 300);
    }

    private void onPlayerVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mp != player || listener == null)
            return;

        videoWidth = width;
        videoHeight = height;
        listener.onVideoSizeChanged(width, height);
    }

    private void onPreparedVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mp != player || listener == null)
            return;

        videoWidth = width;
        videoHeight = height;
        listener.onVideoSizeChanged(width, height);
    }

    private boolean onPlayerInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mp == player)
            onFirstFrameRendered();

        return false;
    }

    private void onFirstFrameRendered() {
        // A requested first-frame start pauses and seeks to file position 0 once, on the first
        // rendered frame.
        if (startAtFirstFrame) {
            if (player != null) {
                try {
                    player.pause();
                    player.seekTo(0, MediaPlayer.SEEK_CLOSEST);
                } catch (IllegalStateException e) {
                    SpatialLog.warn(TAG, "pause/seek at first frame failed: " + e.getMessage());
                }
                startAtFirstFrame = false;
            }
        }

        // Read before resolveForcedRender clears the forced state. While a forced render is
        // pending, its seek-completion or timeout path reports the preview, not this method.
        boolean renderPending = forcedRenderPending;
        if (!renderPending)
            resolveForcedRender();

        List<Runnable> toRun;
        // The list is swapped out under the lock and run outside it. Once ready is set, later
        // runWhenVideoReady calls run directly instead of queueing.
        synchronized (lock) {
            deferredActionsReady = true;
            toRun = new ArrayList<>(deferredActions);
            deferredActions.clear();
        }
        for (Runnable r : toRun)
            r.run();

        // A pending forced render reports the preview itself
        if (renderPending)
            return;

        onPreviewReady();
    }

    private boolean onPlayerPrepareError(MediaPlayer mp, int what, int extra) {
        SpatialLog.error(TAG, "MediaPlayer error: what=" + what + " extra=" + extra);
        stopPlayback();
        return true;
    }

    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        SpatialLog.error(TAG, "MediaPlayer error: what=" + what + " extra=" + extra);
        stopPlayback();
        return true;
    }

    /**
     * Removes from the seek queue only, not from the video-ready list.
     */
    private void removeDeferredAction(Runnable r) {
        pendingSeekActions.remove(r);
    }

    private void clearDeferredActions() {
        synchronized (lock) {
            deferredActionsReady = false;
            deferredActions.clear();
        }
    }

    private void flushDeferredActions() {
        List<Runnable> toRun;
        synchronized (lock) {
            deferredActionsReady = true;
            toRun = new ArrayList<>(deferredActions);
            deferredActions.clear();
        }
        for (Runnable r : toRun)
            r.run();
    }

    private void cancelFirstFrameTask() {
        if (firstFrameRunnable != null) {
            handler.removeCallbacks(firstFrameRunnable);
            firstFrameRunnable = null;
        }
    }

    /** Cancels all pending delayed tasks. */
    private void cancelPendingTasks() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
        cancelDelayedStart();
        cancelFirstFrameTask();
        cancelForcedRender();
    }

    /** Completely stops playback and preloading. */
    private void stopPlayback() {
        // The player is paused but kept. releasePlayers releases it.
        cancelPendingTasks();
        releasePreload();
        MediaPlayer vp = player;
        if (vp != null) {
            try {
                vp.pause();
            } catch (IllegalStateException e) {
                SpatialLog.warn(TAG, "pause() while stopping playback failed: " + e.getMessage());
            }
        }
        prepared = false;
        playing = false;
        advancing = false;
        clearDeferredActions();
        SpatialLog.debug(TAG, "Stopped video playback");
    }

    /** Stops current player, clears all fields and notifies listener. */
    private void releasePlayers() {
        stopPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        currentIndex = -1;
        currentClipId = -1;
        // Drop any in-flight seek state, nothing will switch it off now
        seeking = false;
        seekTarget = -1;
        resumePosition = -1;
        pendingSeekActions.clear();
        // invalidates old
        if (listener != null)
            listener.onDetached();
    }

    // endregion

    // region Delayed playing utilities

    /** Starts the player after the audio output latency. */
    public void schedulePlaybackStart() {
        if (player == null || !playing) {
            return;
        }

        // The start runs the audio latency less 7 ms, never below 0. For example, a latency of 40
        // gives 33.
        int delay = Math.max(0, AudioTrackPlayer.getLatency() - FRAME_LAG_PAD_MS);
        cancelDelayedStart();

        delayedStartRunnable = this::startDelayedPlayback;
        handler.postDelayed(delayedStartRunnable, delay);
    }

    private void startDelayedPlayback() {
        delayedStartRunnable = null;
        MediaPlayer vp = player;
        if (vp == null || !playing)
            return;
        vp.start();
    }

    /** Starts the given player after the given delay. */
    private void delayStart(MediaPlayer mp, long delayMs) {
        SpatialLog.debug(TAG, "Delaying video start by " + delayMs + "ms");
        cancelDelayedStart();
        delayedStartRunnable = () -> startDelayedPlayer(mp);
        handler.postDelayed(delayedStartRunnable, delayMs);
    }

    private void startDelayedPlayer(MediaPlayer mp) {
        delayedStartRunnable = null;
        // A start meant for a replaced player, or arriving after pause, is dropped.
        if (mp != player || !playing)
            return;
        mp.start();
    }

    private void cancelDelayedStart() {
        if (delayedStartRunnable == null)
            return;
        handler.removeCallbacks(delayedStartRunnable);
        delayedStartRunnable = null;
    }

    /** Marks preview as ready once first frame is rendered to surface. */
    private void onPreviewReady() {
        cancelFirstFrameTask();
        if (listener != null)
            listener.onPlaybackStarted();
    }

    // endregion

    // region Playback control

    /** Starts the current player, delayed by the paused preview's lag if any. */
    private void startPlayback(boolean startAtFirst) {
        if (player == null)
            throw new IllegalStateException("VideoPlayer is unexpectedly null in startPlayback");

        synchronized (lock) {
            deferredActionsReady = false;
            deferredActions.clear();
        }

        startAtFirstFrame = startAtFirst;

        // The delay is how far the player already ran past the saved paused position, capped at
        // 300 ms. For example, resume 2500 with the player at 2580 delays the start by 80 ms. It
        // is 0 while a forced preview render is still active.
        long baseResumeMs = startAtFirst ? 0 : computeResumePosition();
        // Cleared so a later end of stream while paused does not seek back to this position.
        resumePosition = -1;

        // Unmutes the player and drops any forced-render state before it is started for real.
        restoreVolume();

        MediaPlayer vp = player;
        if (baseResumeMs > 0) {
            delayStart(vp, baseResumeMs);
        } else {
            vp.start();
        }

        playing = true;
        // Resume the progress loop
        Runnable r = progressRunnable;
        if (r != null)
            handler.post(r);

        SpatialLog.debug(TAG, "Started video playback");
    }

    private long computeResumePosition() {
        if (player != null && resumePosition != -1 && !previewForced)
            return clampedDifference(player.getCurrentPosition(), resumePosition, 300);
        return 0;
    }

    public void play(boolean atFirstFrame) throws IOException {
        if (clips.isEmpty()) {
            SpatialLog.warn(TAG, "No video clips to play");
            return;
        }

        // Past the end, play only seeks back to 0 as a paused preview. Another play call starts
        // it.
        if (!playing) {
            // Finished previously, start from the beginning.
            if (clips.isPastEnd(currentIndex)) {
                preparePlayback(0);
                return;
            }

            clipOffset = 0;
            // Without a prepared player nothing starts.
            if (prepared)
                startPlayback(atFirstFrame);
        }
    }

    private void startFromBeginning() {
        advanceToNextClip(0);
    }

    public void pause() {
        if (!playing || !prepared)
            return;

        pausePlayback();
    }

    private void pausePlayback() {
        MediaPlayer vp = player;
        if (vp != null)
            vp.pause();

        playing = false;
        cancelDelayedStart();
        clearDeferredActions();
        SpatialLog.debug(TAG, "Paused video playback");
    }

    // endregion

    // region Seeking

    public void seekPlayback(long timeMs) throws IOException {
        MediaPlayer before = player;
        preparePlayback(timeMs);
        // A new player built for another clip must be started when playing
        if (playing && player != before)
            player.start();
    }

    /**
     * The returned handle removes the action from the seek queue. When the action already ran, the
     * handle does nothing.
     */
    public Runnable runAfterSeek(Runnable r) {
        if (!seeking) {
            r.run();
            return () -> {
            };
        }

        pendingSeekActions.add(r);
        return () -> removeDeferredAction(r);
    }

    /**
     * Guarded by lock, so it may be called from any thread. The action itself runs outside the
     * lock.
     */
    public void runWhenVideoReady(Runnable r)
    {
        boolean run;
        synchronized (lock) {
            run = deferredActionsReady;
            if (!run)
                deferredActions.add(r);
        }
        if (run)
            r.run();
    }

    // endregion

    // region Listener management

    public void setListener(Listener listener) {
        Listener previous = this.listener;
        // The preload is released before the swap, so the old listener gets onPreloadReleased and
        // then onDetached.
        if (listener != null && previous != null && previous != listener)
            releasePreload();
        this.listener = listener;
        if (listener != null && previous != null && previous != listener)
            previous.onDetached();
    }

    public void releaseIfCurrentListener(Listener listener) {
        if (isCurrentListener(listener))
            releasePreload();
    }

    public boolean isCurrentListener(Listener listener) {
        return listener != null && this.listener == listener;
    }

    /**
     * Unlike setListener, this sends no onDetached.
     */
    public void removeListener(Listener listener) {
        if (this.listener == listener)
            this.listener = null;
    }

    // endregion

    // region Video clips management

    public void addClip(int videoId, Path filePath, long startTimeMs, int position) {
        if (clips.containsTrackId(videoId))
            throw new IllegalArgumentException("Video clip with ID " + videoId + " already exists");
        // position equal to size appends.
        if (position < 0 || position > clips.size())
            throw new IllegalArgumentException("Invalid position: " + position);

        MediaTrack clip = new MediaTrack(videoId, filePath, startTimeMs);
        clips.insertTrack(clip, position);
        SpatialLog.debug(TAG, "Added video clip with ID: " + videoId);
    }

    public void trimClip(int videoId, long trimmedStartTime, long trimmedEndTime) {
        if (playing) {
            SpatialLog.warn(TAG, "Cannot trim video clip while playing");
            return;
        }

        int index = clips.indexOfTrackId(videoId);
        if (index == -1)
            throw new IllegalArgumentException("Video clip with ID " + videoId + " not found");

        long fullDuration = clips.getTrackDuration(index);
        // Requires 0 <= start < end <= full duration.
        if (trimmedStartTime < 0 || trimmedEndTime > fullDuration || trimmedStartTime >= trimmedEndTime)
            throw new IllegalArgumentException("Invalid trimmed time for clip ID " + videoId);

        clips.setTrackWindow(index, trimmedStartTime, trimmedEndTime);

        // The preload was seeked to the old window start, so it is rebuilt for the new window.
        if (videoId == preloadClipId) {
            releasePreload();
            SpatialLog.debug(TAG, "Discarded preload of trimmed clip ID: " + videoId);
            if (firstFrameRunnable == null)
                preloadNextClip();
        }

        // Restart the progress loop with the new end if this is the current clip
        if (index == currentIndex && prepared) {
            startProgressTask(trimmedEndTime);
        }
    }

    public void removeClip(int videoId) {
        int index = clips.indexOfTrackId(videoId);
        if (index == -1)
            throw new IllegalArgumentException("Video clip with ID " + videoId + " not found");

        // Captured before removal shifts the indices.
        boolean removedCurrent = videoId == currentClipId;

        if (videoId == preloadClipId)
            releasePreload();

        clips.removeTrack(index);
        SpatialLog.debug(TAG, "Removed video clip with ID: " + videoId);

        // Nothing left
        if (clips.isEmpty()) {
            releasePlayers();
            return;
        }

        // Show the clip that took the removed one's place
        if (removedCurrent) {
            // The removed slot now holds the following clip. If the last clip was removed, the new
            // last one is shown; for example, removing index 2 of 3 shows index 1.
            int touch = Math.min(index, clips.size() - 1);
            MediaTrack neighbour = clips.getTrack(touch);
            // Reset so the player is rebuilt
            currentIndex = -1;
            try {
                Objects.requireNonNull(neighbour);
                preparePlayback(neighbour.getStartOffset());
                if (playing)
                    player.start();
            } catch (IOException e) {
                SpatialLog.error(TAG, "Failed to refresh preview after removing current clip", e);
                releasePlayers();
            }
        } else {
            // Another clip was removed - re-resolve the current clip's index
            int playingId = currentClipId;
            // Removing an earlier clip shifts the current clip's index down.
            if (playingId != -1)
                currentIndex = clips.indexOfTrackId(playingId);
        }
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void clearClips() {
        releasePlayers();
        clips.clear();
        SpatialLog.debug(TAG, "Cleared all video clips");
    }

    public int[] getVideoSize() {
        return new int[]{videoWidth, videoHeight};
    }

    public boolean isPreviewing() {
        return playing;
    }

    public List<MediaTrack> getClips() {
        return clips.copyTracks();
    }

    public void dispose() {
        // Cleared first, so releasePlayers sends no onDetached during dispose.
        listener = null;
        clearClips();
        SpatialLog.debug(TAG, "VideoPlaybackManager disposed");
    }

    // endregion

    /**
     * Adjusted end position of the current clip: the preload's lag added, the carried offset
     * removed.
     */
    private long computeClipTime(long pos) {
        return pos + computePreloadOffset() - clipOffset;
    }

    /** Time to keep waiting out the tail of the clip, extrapolated from the last position reading. */
    private long computeSyncError(long now) {
        // With no position read yet the wait is 0, so the clip advances at once.
        if (lastPositionTime == -1)
            return 0;
        long linear = clock.getAsLong() - lastPositionTime;
        // Extrapolates the position by the time elapsed since it was read. For example, target
        // 5000 and position 4960 read 15 ms ago leaves 25 ms.
        return now - (lastPosition + linear);
    }

    /**
     * How far the ready preload has run past its start position, capped.
     */
    private long computePreloadOffset() {
        if (preloadPlayer == null || !preloadReady)
            return 0;

        // If the next clip is not following as expected
        MediaTrack nextClip = clips.getTrack(currentIndex + 1);
        // The preload counts only when it is for the clip right after the current one.
        if (nextClip == null || nextClip.getTrackId() != preloadClipId)
            return 0;

        long elapsed = preloadPosition;
        return clampedDifference(elapsed, preloadStart, 66L);
    }

    /**
     * Result is kept between 0 and max. For example, (5100, 5000, 66) gives 66, and (4990, 5000,
     * 66) gives 0.
     */
    private static long clampedDifference(long minuend, long subtrahend, long max) {
        long keep = minuend - subtrahend;
        return Math.max(0, Math.min(max, keep));
    }
}
