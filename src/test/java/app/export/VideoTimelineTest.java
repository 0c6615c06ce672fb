/*
 * Drives the timeline preview through the plugin's method channel the way Dart does, and checks
 * the clip players it builds. start() installs the media host and records every MediaPlayer as it
 * is created. It then adds clip 1 (3000 ms) and clip 2 (2000 ms) and trims clip 1 to 500..2500, so
 * the timeline runs clip 1 over 0..2000 and clip 2 over 2000..4000. Each test issues calls through
 * call(), lets time pass with DartSide.idle, and reads each player's data source and position from
 * its Robolectric shadow. clipPlayers() keeps only players whose source ends in .mp4, and
 * lastClipPlayer() is the newest of those.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;

import host.DartSide;
import host.HostMedia;
import host.HostMediaExtractor;
import host.HostMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The timeline preview as Dart drives it on spatial_av_tool_plugin, with its platform view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMediaExtractor.class, HostMediaPlayer.class})
public class VideoTimelineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DartSide dart;
    private MainActivity activity;
    private final List<MediaPlayer> players = new ArrayList<>();
    private File a;
    private File b;

    @Before
    public void start() throws Exception {
        HostMedia.install();
        // The listener runs as each MediaPlayer is made, so players holds them in creation order,
        // which the clip helpers below rely on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
        a = Clips.make(folder.newFile("a.mp4"), 3, 160, 90, 10, 0);
        b = Clips.make(folder.newFile("b.mp4"), 2, 160, 90, 10, 0);
        // durationMs is an int here and a long for clip 2, so both number types the codec can
        // deliver are accepted.
        assertEquals("success null", call("addVideoClip", "clipId", 1, "filePath", a.getPath(), "durationMs", 3000, "position", 0));
        assertEquals("success null", call("addVideoClip", "clipId", 2, "filePath", b.getPath(), "durationMs", 2000L, "position", 1));
        // Trimming clip 1 to 500..2500 gives it a timeline length of 2000 ms, and every test's
        // timeline arithmetic builds on that.
        assertEquals("success null", call("setTrimmedTimeVideoClip", "clipId", 1, "startTrimmedTimeMs", 500, "endTrimmedTimeMs", 2500));
    }

    private String call(String method, Object... keyValues) {
        // The reply is compared as its string form, such as "success null" or "error CODE:
        // message".
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, DartSide.args(keyValues)).toString();
    }

    private static String source(MediaPlayer player) {
        ShadowMediaPlayer shadow = Shadow.extract(player);
        // A player that never got a data source reads as "", so the .mp4 filter drops it instead
        // of failing.
        return shadow.getDataSource() == null ? "" : ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
    }

    /** The clip players made so far, in order (other players of the app left out). */
    private List<MediaPlayer> clipPlayers() {
        List<MediaPlayer> clips = new ArrayList<>(players);
        clips.removeIf(player -> !source(player).endsWith(".mp4"));
        return clips;
    }

    private MediaPlayer lastClipPlayer() {
        List<MediaPlayer> clips = clipPlayers();
        // Throws an index error when no clip player has been made yet.
        return clips.get(clips.size() - 1);
    }

    private static int position(MediaPlayer player) {
        // The raw position is read straight from the shadow.
        return ((ShadowMediaPlayer) Shadow.extract(player)).getCurrentPositionRaw();
    }

    @Test
    public void previewPlaysTheTrimmedClipsInTurnAndStopsAtTheEnd() {
        // The preview's platform view is built directly through the engine's controller, with view
        // id 0 and no creation arguments.
        View view = activity.getFlutterEngine().getPlatformViewsController()
                .createView(activity, SpatialAvToolPlugin.VIDEO_PLAYBACK_VIEW, 0, null).getView();
        assertEquals(2, ((android.view.ViewGroup) view).getChildCount());

        assertEquals("success null", call("seekVideo", "playTimeMs", 0));
        assertEquals("success \"ready\"", call("awaitVideoSeekReady"));
        assertEquals("success \"rendered\"", call("awaitVideoFirstFrame"));
        assertEquals(a.getPath(), source(clipPlayers().get(0)));
        assertEquals("success null", call("startPlayVideo", "pauseAtFirstFrame", false));
        assertEquals("success null", call("resumePlayVideo"));
        assertEquals("success true", call("isPlayingVideo"));
        // 2300 ms runs past clip 1's 2000 ms window, so playback has crossed into clip 2, about
        // 300 ms in.
        DartSide.idle(2300);
        // The muted preload of the next clip has taken over from the first clip's window end.
        assertEquals(b.getPath(), source(lastClipPlayer()));
        assertEquals("success true", call("isPlayingVideo"));
        // Another 2300 ms brings the total to 4600 ms, past the timeline end at 4000, so playback
        // has stopped by itself.
        DartSide.idle(2300);
        assertEquals("success false", call("isPlayingVideo"));
        assertEquals("success null", call("stopPlayVideo"));
        assertEquals("success null", call("removeVideoClip", "clipId", 2));
        assertEquals("success null", call("clearVideoClip"));
    }

    @Test
    public void seekMapsTimelineTimeIntoTheClipWindowAndPausedSeeksStayBeforeTheWindowEnd() {
        // Timeline 1000 falls in clip 1: window start 500 plus 1000 gives 1500.
        call("seekVideo", "playTimeMs", 1000);
        call("awaitVideoSeekReady");
        assertEquals(1500, position(lastClipPlayer()));
        // Timeline 1990 would map to 2490, yet the paused seek lands at 2450, 50 ms short of the
        // window end at 2500.
        call("seekVideo", "playTimeMs", 1990);
        call("awaitVideoSeekReady");
        assertEquals(2450, position(lastClipPlayer()));
        // Timeline 2500 is 500 ms past clip 1's 2000 ms length, so it lands in clip 2 at 500.
        call("seekVideo", "playTimeMs", 2500);
        call("awaitVideoSeekReady");
        MediaPlayer second = lastClipPlayer();
        assertEquals(b.getPath(), source(second));
        assertEquals(500, position(second));
    }

    @Test
    public void aSeekOrARemovalThatMovesPlaybackToAnotherClipKeepsItPlaying() {
        call("seekVideo", "playTimeMs", 0);
        call("startPlayVideo");
        DartSide.idle(200);
        // A seek during play switches to clip 2 at 500; the later check that its position has
        // passed 500 shows it kept playing.
        call("seekVideo", "playTimeMs", 2500);
        MediaPlayer second = lastClipPlayer();
        assertEquals(b.getPath(), source(second));
        DartSide.idle(300);
        assertTrue(second.isPlaying());
        assertTrue(position(second) > 500);
        call("seekVideo", "playTimeMs", 500);
        // The seek to 500 lands inside clip 1; removing clip 1 then leaves clip 2 as the only
        // clip, and its new player is expected to play on from past 0.
        call("removeVideoClip", "clipId", 1);
        MediaPlayer left = lastClipPlayer();
        assertEquals(b.getPath(), source(left));
        DartSide.idle(300);
        assertEquals("success true", call("isPlayingVideo"));
        assertTrue(left.isPlaying());
        assertTrue(position(left) > 0);
    }

    @Test
    public void addingOrRemovingTheFirstClipRechainsTheClipsAfterIt() {
        call("removeVideoClip", "clipId", 2);
        call("addVideoClip", "clipId", 2, "filePath", b.getPath(), "durationMs", 2000, "position", 0);
        call("seekVideo", "playTimeMs", 2500);
        call("awaitVideoSeekReady");
        assertEquals(a.getPath(), source(lastClipPlayer()));
        assertEquals(1000, position(lastClipPlayer()));
        call("removeVideoClip", "clipId", 2);
        call("seekVideo", "playTimeMs", 500);
        assertEquals("success \"ready\"", call("awaitVideoSeekReady"));
        assertEquals(1000, position(lastClipPlayer()));
    }

    @Test
    public void afterTheEndAReplayInTheLastClipStopsAndPlayRewindsToAPausedPreview() {
        // Timeline 3500 is clip 2 at 1500, so 1000 ms of play runs past its end at 2000 and
        // playback stops.
        call("seekVideo", "playTimeMs", 3500);
        call("startPlayVideo");
        DartSide.idle(1000);
        assertEquals("success false", call("isPlayingVideo"));
        // Clip 2 is left alone, still the last clip, so its player is reused (the host's player
        // replays it from 0 after its end of stream).
        call("removeVideoClip", "clipId", 1);
        // With clip 1 gone, clip 2 spans timeline 0..2000, so 1500 is 500 ms before its end and
        // 2500 ms of idling reaches it.
        call("seekVideo", "playTimeMs", 1500);
        call("startPlayVideo");
        DartSide.idle(2500);
        assertEquals("success false", call("isPlayingVideo"));
        // The player count is taken here so the next start can be shown to build exactly one new
        // clip player.
        int built = clipPlayers().size();
        // A start after the end rewinds: it builds one player at position 0 and waits paused, and
        // only the following start plays.
        assertEquals("success null", call("startPlayVideo"));
        assertEquals("success \"ready\"", call("awaitVideoSeekReady"));
        assertEquals("success false", call("isPlayingVideo"));
        assertEquals(built + 1, clipPlayers().size());
        assertEquals(0, position(lastClipPlayer()));
        call("startPlayVideo");
        assertEquals("success true", call("isPlayingVideo"));
    }

    @Test
    public void badArgumentsUnreadableClipsAndBadTrimsAreRefused() throws Exception {
        assertEquals("error INVALID_ARGUMENT: Invalid argument for addVideoClip", call("addVideoClip", "clipId", 3));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for removeVideoClip", call("removeVideoClip"));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for setTrimmedTimeVideoClip", call("setTrimmedTimeVideoClip", "clipId", 1));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for seekVideo", call("seekVideo"));
        // Clip 2 lasts 2000 ms, so an end trim of 2100 runs past it and is refused.
        assertTrue(call("setTrimmedTimeVideoClip", "clipId", 2, "startTrimmedTimeMs", 100, "endTrimmedTimeMs", 2100)
                .startsWith("error error: Invalid trimmed time for clip ID 2"));
        // Overwriting clip 1's file with text makes its player fail to prepare on the next seek,
        // which is reported as IO_ERROR.
        Files.writeString(a.toPath(), "not a video");
        assertTrue(call("seekVideo", "playTimeMs", 0).startsWith("error IO_ERROR: Prepare failed"));
    }
}
