/*
 * Bridges playback channel calls to a VideoPlaybackManager. Clip edits (add, remove, clear, trim),
 * play, pause, seek and status queries each call the player and reply once. The two await calls
 * reply later with a status string: a player callback races a main-looper timeout, and an
 * AtomicBoolean lets only the first of the two complete the Result. Time arguments are read
 * through Number, so Integer and Long values are both accepted, while clip ids and positions are
 * unboxed as int.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import app.export.VideoPlaybackManager;

import app.pitch.SpatialLog;

public class VideoPlaybackHandler extends BaseHandler {
    /**
     * Tag for the error logs written when seeking or starting playback fails.
     */
    public static final String LOG_TAG = "X";
    public final VideoPlaybackManager player;

    public VideoPlaybackHandler(VideoPlaybackManager player) {
        supportedMethods = new String[]{"addVideoClip", "removeVideoClip", "clearVideoClip",
                "setTrimmedTimeVideoClip", "startPlayVideo", "awaitVideoFirstFrame",
                "awaitVideoSeekReady", "resumePlayVideo", "stopPlayVideo", "seekVideo",
                "isPlayingVideo"};
        this.player = player;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "addVideoClip":
                handleAddVideoClip(call, result);
                break;
            case "removeVideoClip":
                handleRemoveVideoClip(call, result);
                break;
            case "clearVideoClip":
                handleClearVideoClip(call, result);
                break;
            case "setTrimmedTimeVideoClip":
                handleSetTrimmedTimeVideoClip(call, result);
                break;
            case "startPlayVideo":
                handleStartPlayVideo(call, result);
                break;
            case "awaitVideoFirstFrame":
                handleAwaitVideoFirstFrame(call, result);
                break;
            case "awaitVideoSeekReady":
                handleAwaitVideoSeekReady(call, result);
                break;
            case "resumePlayVideo":
                // Takes no arguments; it replies as soon as the player has scheduled the start.
                player.schedulePlaybackStart();
                result.success(null);
                break;
            case "stopPlayVideo":
                handleStopPlayVideo(call, result);
                break;
            case "seekVideo":
                handleSeekVideo(call, result);
                break;
            case "isPlayingVideo":
                // Replies with whatever isPreviewing reports.
                result.success(player.isPreviewing());
                break;
            default:
                result.error("METHOD_NOT_IMPLEMENTED", "VideoPlaybackHandler didn't handle the " + call.method + " method", null);
                break;
        }
    }

    public final void handleAddVideoClip(MethodCall call, Result result) {
        if (call.hasArgument("clipId") &&
                call.hasArgument("filePath") &&
                call.hasArgument("durationMs") &&
                call.hasArgument("position")) {

            // clipId and position are unboxed as int, so a null value throws here even though
            // hasArgument passed.
            int clipId = call.argument("clipId");
            // The string is turned into a Path; a malformed path makes Paths.get throw
            // InvalidPathException.
            var filePath = Paths.get((String) call.argument("filePath"));
            // Going through Number accepts either boxed type, so a duration of 5000 sent as an
            // Integer becomes 5000L.
            long durationMs = ((Number) call.argument("durationMs")).longValue();
            int position = call.argument("position");

            player.addClip(clipId, filePath, durationMs, position);
            result.success(null);
        } else {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "addVideoClip"), null);
        }
    }

    // Replies "rendered" once the player reports the first frame, or "timedOut"
    // after 500 ms, whichever comes first.
    public final void handleAwaitVideoFirstFrame(MethodCall call, Result result) {
        // Bound to the main looper, so both the timeout and the posted reply run on the main
        // thread.
        final var handler = new Handler(Looper.getMainLooper());
        // A MethodChannel Result accepts only one reply. Whichever of timeout or rendered flips
        // this flag first answers, and the other then does nothing.
        final var resolved = new AtomicBoolean(false);
        Runnable timeout = () -> {
            if (resolved.compareAndSet(false, true)) {
                result.success("timedOut");
            }
        };
        // Lets the safety net be cancelled from inside the rendered callback below.
        final var timeoutHolder = new Runnable[]{timeout};
        Runnable rendered = () -> {
            if (resolved.compareAndSet(false, true)) {
                // Drops the pending timeout; if the timeout has already run, the flag check above
                // has stopped this branch anyway.
                handler.removeCallbacks(timeoutHolder[0]);
                // The reply is posted rather than sent directly, so it reaches the main thread
                // whatever thread the player runs rendered on.
                handler.post(() -> result.success("rendered"));
            }
        };
        // The timeout is posted before the callback is registered. If the player calls rendered
        // straight away, removeCallbacks can still find the timeout and remove it.
        handler.postDelayed(timeout, 500);
        player.runWhenVideoReady(rendered);
    }

    // Replies "ready" once the player reports seek readiness, or "timedOut"
    // after 700 ms, whichever comes first.
    public final void handleAwaitVideoSeekReady(MethodCall call, Result result) {
        final var handler = new Handler(Looper.getMainLooper());
        // The same one-reply guard as the first-frame wait, here shared by ready and the 700 ms
        // timeout.
        final var resolved = new AtomicBoolean(false);
        // Holds the cancel action returned by runAfterSeek so the timeout can drop the
        // pending ready callback.
        final var cancelCallback = new Runnable[1];
        Runnable timeout = () -> {
            if (resolved.compareAndSet(false, true)) {
                // The null check covers runAfterSeek having returned no cancel action, or not
                // having returned yet.
                if (cancelCallback[0] != null) cancelCallback[0].run();
                // No post is needed here because the timeout already runs on the main looper.
                result.success("timedOut");
            }
        };
        final var timeoutHolder = new Runnable[]{timeout};
        Runnable ready = () -> {
            if (resolved.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutHolder[0]);
                handler.post(() -> result.success("ready"));
            }
        };
        handler.postDelayed(timeout, 700);
        // Stored after runAfterSeek returns. If ready runs during the call, the timeout is removed
        // and this cancel action is never used.
        cancelCallback[0] = player.runAfterSeek(ready);
    }

    public final void handleClearVideoClip(MethodCall call, Result result) {
        // Takes no arguments and replies as soon as the clips are cleared.
        player.clearClips();
        result.success(null);
    }

    public final void handleRemoveVideoClip(MethodCall call, Result result) {
        if (!call.hasArgument("clipId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "removeVideoClip"), null);
            return;
        }
        // Unboxed as int, so a present but null clipId throws here.
        int clipId = call.argument("clipId");
        player.removeClip(clipId);
        result.success(null);
    }

    public final void handleSeekVideo(MethodCall call, Result result) {
        if (!call.hasArgument("playTimeMs")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "seekVideo"), null);
            return;
        }
        // Read through Number, so both Integer and Long values work.
        long playTimeMs = ((Number) call.argument("playTimeMs")).longValue();
        try {
            player.seekPlayback(playTimeMs);
        } catch (IOException e) {
            SpatialLog.error(LOG_TAG, "Error seeking video playback", e);
            // The early return keeps the success reply below from running after this error reply.
            result.error("IO_ERROR", e.getMessage(), null);
            return;
        }
        result.success(null);
    }

    public final void handleSetTrimmedTimeVideoClip(MethodCall call, Result result) {
        if (call.hasArgument("clipId") &&
                call.hasArgument("startTrimmedTimeMs") &&
                call.hasArgument("endTrimmedTimeMs")) {
            int clipId = call.argument("clipId");
            long startTrimmedTimeMs = ((Number) call.argument("startTrimmedTimeMs")).longValue();
            long endTrimmedTimeMs = ((Number) call.argument("endTrimmedTimeMs")).longValue();
            // Start and end are passed as given; this handler does not check their order or range.
            player.trimClip(clipId, startTrimmedTimeMs, endTrimmedTimeMs);
            result.success(null);
        } else {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setTrimmedTimeVideoClip"), null);
        }
    }

    public final void handleStartPlayVideo(MethodCall call, Result result) {
        try {
            // Optional flag: an absent or null value means false. A non-Boolean value throws
            // ClassCastException from this cast, which the IOException catch does not handle.
            Boolean pauseValue = (Boolean) call.argument("pauseAtFirstFrame");
            boolean pauseAtFirstFrame = pauseValue != null && pauseValue.booleanValue();
            player.play(pauseAtFirstFrame);
        } catch (IOException e) {
            SpatialLog.error(LOG_TAG, "Error starting video playback", e);
            result.error("IO_ERROR", e.getMessage(), null);
            return;
        }
        result.success(null);
    }

    public final void handleStopPlayVideo(MethodCall call, Result result) {
        // Only pauses playback; the clip list and trims are left in place.
        player.pause();
        result.success(null);
    }
}
