/*
 * Drives MainActivity's channels through DartSide as Dart would, after installing HostMedia and
 * building the activity. Each test reads the reply's code, value or toString form, such as
 * "success true". It also reads the Android state the handler changed: the started intent, the
 * players' positions, the SoundPool shadow and the frames served by the metadata retriever.
 */
package jp.co.draratro.hes.spatial.av.tool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;

import host.DartSide;
import host.HostMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSoundPool;

import tools.BeatSoundPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's own channels, driven as the Dart side drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        HostMedia.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty lambda ignores each line DartSide passes to it.
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
    }

    private DartSide.Reply general(String method, Object arguments) {
        return dart.call("spatial_av_tool_channel", method, arguments);
    }

    @Test
    public void openPresetDirectoryOpensTheFolderWithSpacesKept() {
        // The path below /storage/emulated/0 becomes a document URI on the primary external
        // volume. The slashes are kept as %2F and the spaces as %20, and the intent asks for the
        // directory MIME type.
        assertEquals("success true", general("openPresetDirectory", Map.of("path", "/storage/emulated/0/Music/My Presets")).toString());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("content://com.android.externalstorage.documents/document/primary:%2FMusic%2FMy%20Presets", intent.getData().toString());
        assertEquals("vnd.android.document/directory", intent.getType());
        // A call with no path is answered with the INVALID_PATH code.
        assertEquals("INVALID_PATH", general("openPresetDirectory", Map.of()).code);
    }

    @Test
    public void fileListDirectoryListsTheWorkingDirectory() throws Exception {
        File directory = activity.getExternalFilesDir(null);
        Files.write(new File(directory, "b.wav").toPath(), new byte[1]);
        Files.write(new File(directory, "a.wav").toPath(), new byte[1]);
        // a.wav is expected before b.wav although it was written second, so the listing is not in
        // write order. The entries are absolute paths inside the external files directory.
        assertEquals(List.of(new File(directory, "a.wav").getAbsolutePath(), new File(directory, "b.wav").getAbsolutePath()),
                general("fileListDirectory", null).value);
    }

    @Test
    public void scanFileNeedsAPath() {
        assertEquals("success true", general("scanFile", Map.of("path", "/tmp/take.wav")).toString());
        assertEquals("INVALID_PATH", general("scanFile", null).code);
    }

    @Test
    public void playRecordSoundAnswersOnceThePromptHasPlayed() {
        // The reply waits for the prompt to play: when it returns, startSoundPlayer is already at
        // 150 ms or later.
        assertEquals("success true", general("playRecordSound", Map.of("isStart", true)).toString());
        assertTrue(activity.startSoundPlayer.getCurrentPosition() >= 150);
        assertEquals("success true", general("playRecordSound", Map.of("isStart", false)).toString());
        // With stopSoundPlayer cleared and no isStart given, the reply is false rather than an
        // error.
        activity.stopSoundPlayer = null;
        assertEquals("success false", general("playRecordSound", Map.of()).toString());
    }

    @Test
    public void beatSoundPlaysClicksOnlyAfterInit() throws Exception {
        // Until init succeeds, calls get NOT_INITIALIZED. Volumes of 1.5 for init and -0.1 for
        // setVolume are both refused with INVALID_VOLUME.
        assertEquals("NOT_INITIALIZED", dart.call("beat_sound", "playNormal", null).code);
        assertEquals("INVALID_VOLUME", dart.call("beat_sound", "init", Map.of("audioVolume", 1.5)).code);
        assertEquals("success true", dart.call("beat_sound", "init", Map.of("path", "/tmp/n.wav", "accentedPath", "/tmp/a.wav", "audioVolume", 0.5)).toString());
        // Idling 300 before playAccented is what makes the later play timestamp at least 300.
        DartSide.idle(300);
        dart.call("beat_sound", "playAccented", null);
        // soundPool is a private field of BeatSoundPlayer, so reflection reaches it. This lets the
        // Robolectric shadow confirm that the accented path was the one played.
        Field soundPool = BeatSoundPlayer.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) soundPool.get(activity.beatSound));
        assertTrue(pool.wasPathPlayed("/tmp/a.wav"));
        long stamp = (Long) dart.call("beat_sound", "getPlayTimeStamp", null).value;
        assertTrue(stamp >= 300);
        assertEquals("INVALID_VOLUME", dart.call("beat_sound", "setVolume", Map.of("audioVolume", -0.1)).code);
        dart.call("beat_sound", "destroy", null);
        // After destroy, the channel answers NOT_INITIALIZED again.
        assertEquals("NOT_INITIALIZED", dart.call("beat_sound", "getPlayTimeStamp", null).code);
    }

    @Test
    public void countryListIsSortedWithOtherLast() {
        // The list is expected to start with Afghanistan and end with the "other" entry. The raw
        // other_country_code entry must not appear.
        List<?> countries = (List<?>) dart.call("country_channel", "getSortedCountryList", null).value;
        assertEquals(Map.of("code", "af", "name", "Afghanistan"), countries.get(0));
        assertEquals(Map.of("code", "other", "name", "Other"), countries.get(countries.size() - 1));
        assertTrue(countries.contains(Map.of("code", "tw", "name", "Taiwan")));
        assertTrue(countries.stream().noneMatch(c -> ((Map<?, ?>) c).get("code").equals("other_country_code")));
    }

    @Test
    public void thumbnailsAreScaledJpegsAndStaleRequestsGetNull() throws Exception {
        File video = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The retriever shadow takes times in microseconds, so 1_500_000 is the frame for 1500 ms.
        // The same 640x360 blue frame is also served at 0.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1_500_000, frame);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        byte[] jpeg = (byte[]) dart.call("spatial_av_tool/thumbnail", "generateThumbnail", Map.of("videoPath", video.getPath(), "timeMs", 1500, "generationId", 5)).value;
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 640x360 frame comes back as a 256x144 JPEG, the same 16:9 ratio at 0.4 scale.
        assertEquals(256, thumbnail.getWidth());
        assertEquals(144, thumbnail.getHeight());
        // Generation 4 arrives after generation 5 has been served, so it is treated as stale and
        // gets null.
        assertNull(dart.call("spatial_av_tool/thumbnail", "generateThumbnail", Map.of("videoPath", video.getPath(), "timeMs", 1500, "generationId", 4)).value);
        // The batch reply maps each requested time to a result. Time 0 has a frame and gets bytes,
        // and time 700 has none and maps to null.
        Map<?, ?> batch = (Map<?, ?>) dart.call("spatial_av_tool/thumbnail", "generateBatch", Map.of("videoPath", video.getPath(), "timesMs", List.of(0, 700))).value;
        assertTrue(batch.get(0) instanceof byte[]);
        assertTrue(batch.containsKey(700) && batch.get(700) == null);
        // A hit on the disk cache needs no decoder.
        ShadowMediaMetadataRetriever.reset();
        dart.call("spatial_av_tool/thumbnail", "releaseAll", null);
        // This request carries no generationId, and it still returns a JPEG of the earlier length.
        assertEquals(jpeg.length, ((byte[]) dart.call("spatial_av_tool/thumbnail", "generateThumbnail", Map.of("videoPath", video.getPath(), "timeMs", 1500)).value).length);
    }
}
