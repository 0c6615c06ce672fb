/*
 * Exercises the camera platform view and video calls on the plugin's channel against
 * host-described cameras, encoder and capture session. Every recorded file reads as text lines of
 * the form "frame N camera C zoom Z", so tests read it line by line to learn how many frames were
 * written and which camera and zoom produced them. `showView` initializes a camera, creates the
 * platform view and shows its surface, after which preview-dependent calls such as focus succeed.
 * Other tests cover the foreground guard service started and stopped around a recording, lens
 * switching by zoom, camera switching, focus rules, refused arguments, the duration
 * `trimVideoFile` reads from an MP4 and closing the file on task removal.
 */
package app.audio;

import android.app.Application;
import android.content.Intent;

import host.DartSide;
import host.HostCamera;
import host.HostMedia;
import host.HostTask;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;
import jp.co.draratro.hes.spatial.av.tool.plugin.VideoRecordGuardService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera view and the record calls on spatial_av_tool_plugin, as Dart drives them, on the
 * cameras and encoder the host describes (back: logical 24 mm over 24/72 mm, ultra-wide 13 mm;
 * front 26 mm fixed focus).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Encoder.class, HostCamera.CaptureSession.class})
public class VideoRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        // The host cameras are installed before the activity is built.
        HostCamera.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
    }

    private String call(String method, Object... keyValues) {
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, DartSide.args(keyValues)).toString();
    }

    /** Shows the camera view with the back camera. */
    private PlatformView showView() {
        // Camera index 1 must be chosen before the view is created and shown.
        assertEquals("success null", call("initializeVideo", "cameraIndex", 1));
        FlutterEngine engine = activity.getFlutterEngine();
        // Creates the plugin's view type with view id 0 and no creation arguments;
        // `HostCamera.show` then gives it a surface.
        PlatformView view = engine.getPlatformViewsController().createView(activity, SpatialAvToolPlugin.VIDEO_RECORD_VIEW, 0, null);
        HostCamera.show(view.getView());
        DartSide.idle(100);
        return view;
    }

    private List<String> record(File file, long ms, Object... moreArgs) throws Exception {
        // `copyOf` pads the two fixed key/value pairs with nulls up to 4 + n, and the extra pairs
        // fill the tail, e.g. ("fps", 60) gives six entries.
        Object[] args = Arrays.copyOf(new Object[]{"filepath", file.getPath(), "videoStabilizationEnabled", true}, 4 + moreArgs.length);
        System.arraycopy(moreArgs, 0, args, 4, moreArgs.length);
        assertEquals("success null", call("startVideoRec", args));
        DartSide.idle(ms);
        // `stopVideoRec` answers a quoted string, the start time in the next test.
        assertTrue(call("stopVideoRec").startsWith("success \""));
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void theViewOpensTheChosenCameraAndStartsItsPreview() {
        // Before any view exists the zoom range is 1.0 to 1.0.
        assertEquals("success {\"maxZoom\":1.0,\"minZoom\":1.0}", call("getCameraZoomRange"));
        showView();
        // The back lenses joined into one zoomable camera: 13 mm / 24 mm gives 0.54, the logical camera reaches 10.
        assertEquals("success {\"maxZoom\":10.0,\"minZoom\":0.5400000214576721}", call("getCameraZoomRange"));
        // Focus is refused without a running preview, so this shows the preview is running.
        assertEquals("success null", call("setFocusPoint", "x", 0.5, "y", 0.5));
    }

    @Test
    public void thePreviewStartsWhenTheSurfaceComesAfterTheCameraOpened() {
        assertEquals("success null", call("initializeVideo", "cameraIndex", 1));
        // The view is created and idled without a surface, which only arrives after the camera has
        // opened.
        PlatformView view = activity.getFlutterEngine().getPlatformViewsController().createView(activity, SpatialAvToolPlugin.VIDEO_RECORD_VIEW, 0, null);
        DartSide.idle(100);
        HostCamera.show(view.getView());
        DartSide.idle(100);
        // Focus is refused without a running preview.
        assertEquals("success null", call("setFocusPoint", "x", 0.5, "y", 0.5));
    }

    @Test
    public void aRecordingWritesTheCameraFramesAndAnswersItsStartTime() throws Exception {
        showView();
        File file = new File(folder.getRoot(), "rec.mp4");
        long before = System.currentTimeMillis();
        assertEquals("success null", call("startVideoRec", "filepath", file.getPath(), "videoStabilizationEnabled", true, "resolution", 1080, "fps", 30));
        // Starting a recording starts the guard service.
        assertEquals(VideoRecordGuardService.class.getName(), shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        DartSide.idle(300);
        String reply = call("stopVideoRec");
        // The reply's quoted text is the start time as "yyyy-MM-dd HH:mm:ss.SSS".
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(reply.substring("success \"".length(), reply.length() - 1)).getTime();
        // The start must lie between 50 ms before the call and now, so an earlier or later stamp
        // fails.
        assertTrue(reply, start >= before - 50 && start <= System.currentTimeMillis());
        assertEquals(VideoRecordGuardService.class.getName(), shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        List<String> frames = Files.readAllLines(file.toPath());
        // 300 ms at 30 fps is about 9 frames, so 8 to 10 are allowed for timing jitter.
        assertTrue(frames.toString(), frames.size() >= 8 && frames.size() <= 10);
        assertEquals("frame 0 camera 0 zoom 1.00", frames.get(0));
    }

    @Test
    public void theRecordFrameRateIsTheCamerasFixedRange() throws Exception {
        showView();
        List<String> frames = record(new File(folder.getRoot(), "rec60.mp4"), 300, "fps", 60);
        // 300 ms at 60 fps is about 18 frames, allowed 17 to 19.
        assertTrue(frames.toString(), frames.size() >= 17 && frames.size() <= 19);
    }

    @Test
    public void zoomSwitchesLensesAtTheThresholdButNotWhileRecording() throws Exception {
        showView();
        // Zoom 0.5 moves to the ultra-wide, which records as camera 4 at zoom 1.00.
        assertEquals("success null", call("setCameraZoom", "zoomFactor", 0.5));
        DartSide.idle(100);
        assertEquals("success null", call("startVideoRec", "filepath", new File(folder.getRoot(), "wide.mp4").getPath(), "videoStabilizationEnabled", false));
        // While recording only the open ultra-wide's range counts, up to where the next lens takes over.
        assertEquals("success {\"maxZoom\":1.0,\"minZoom\":0.5400000214576721}", call("getCameraZoomRange"));
        assertEquals("success null", call("setCameraZoom", "zoomFactor", 2.0));
        DartSide.idle(100);
        call("stopVideoRec");
        List<String> wide = Files.readAllLines(new File(folder.getRoot(), "wide.mp4").toPath());
        assertEquals("frame 0 camera 4 zoom 1.00", wide.get(0));
        assertEquals("camera 4 zoom 1.00", wide.get(wide.size() - 1).replaceFirst("frame \\d+ ", ""));

        // After the recording stops, 2.0 moves back to camera 0, recording at zoom 2.00.
        assertEquals("success null", call("setCameraZoom", "zoomFactor", 2.0));
        DartSide.idle(100);
        assertEquals("frame 0 camera 0 zoom 2.00", record(new File(folder.getRoot(), "tele.mp4"), 100).get(0));
    }

    @Test
    public void switchCameraTogglesTheFacingWithItsOwnLensesAndSizes() throws Exception {
        showView();
        // The back camera reports a single zoom factor at which a tele lens takes over.
        assertEquals("success [2.995199680328369]", call("getSwitchZoomFactorsToTeleLenses"));
        assertEquals("success null", call("switchCamera"));
        DartSide.idle(100);
        // The front camera zooms 1 to 4, has no tele lens, and offers 1280x720 and 1920x1080, each
        // with a 15-30 variable range and a fixed 30.
        assertEquals("success {\"maxZoom\":4.0,\"minZoom\":1.0}", call("getCameraZoomRange"));
        assertEquals("error TELE_LENS_UNAVAILABLE: tele lenses not supported", call("getSwitchZoomFactorsToTeleLenses"));
        assertEquals("success [{\"frameRates\":[{\"min\":15,\"max\":30,\"type\":\"variable\"},{\"type\":\"fixed\",\"value\":30}],\"width\":1280,\"height\":720},"
                + "{\"frameRates\":[{\"min\":15,\"max\":30,\"type\":\"variable\"},{\"type\":\"fixed\",\"value\":30}],\"width\":1920,\"height\":1080}]",
                call("getSupportedResolutionsAndFrameRates"));
        assertEquals("frame 0 camera 1 zoom 1.00", record(new File(folder.getRoot(), "front.mp4"), 100).get(0));
    }

    @Test
    public void focusNeedsAPreviewAndAFocusableLensAndAPointInTheView() {
        // Without a shown view, focus fails.
        assertEquals("error SET_FOCUS_POINT_FAILED: Failed to set focus point", call("setFocusPoint", "x", 0.5, "y", 0.5));
        showView();
        // 1.01 is refused while 1.0 is accepted, so both bounds are inclusive.
        assertEquals("error INVALID_ARGUMENT: The x and y values must be between 0.0 and 1.0", call("setFocusPoint", "x", 1.01, "y", 0.0));
        assertEquals("success null", call("setFocusPoint", "x", 1.0, "y", 0.0));
        assertEquals("success null", call("stopVideoPreview"));
        // Stopping the preview makes focus fail again until `restartVideoPreview` has run.
        assertEquals("error SET_FOCUS_POINT_FAILED: Failed to set focus point", call("setFocusPoint", "x", 0.5, "y", 0.5));
        assertEquals("success null", call("restartVideoPreview"));
        DartSide.idle(100);
        assertEquals("success null", call("setFocusPoint", "x", 0.5, "y", 0.5));
        call("switchCamera");
        DartSide.idle(100);
        // On the front camera focus is refused as not supported.
        assertEquals("error FOCUS_POINT_NOT_SUPPORTED: Setting focus point not supported", call("setFocusPoint", "x", 0.5, "y", 0.5));
    }

    @Test
    public void callsWithoutTheirArgumentsAreRefused() {
        assertEquals("error INVALID_ARGUMENT: Invalid argument for initializeVideo", call("initializeVideo"));
        // `startVideoRec` without the stabilization flag is refused; so are `setFocusPoint`
        // without y and `trimVideoFile` with an empty path.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for startVideoRec", call("startVideoRec", "filepath", "/tmp/x.mp4"));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for setCameraZoom", call("setCameraZoom"));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for setFocusPoint", call("setFocusPoint", "x", 0.5));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for trimVideoFile", call("trimVideoFile", "path", ""));
    }

    @Test
    public void trimVideoFileAnswersTheWholeDuration() throws Exception {
        File mp4 = folder.newFile("clip.mp4");
        try (RandomAccessFile out = new RandomAccessFile(mp4, "rw")) {
            // A 16-byte `ftyp` box, type "isom" with minor version 0.
            out.writeInt(16); out.writeBytes("ftypisom"); out.writeInt(0);
            // A `moov` box of 8 + 108 bytes wrapping one `mvhd` box.
            out.writeInt(8 + 108); out.writeBytes("moov");
            // `mvhd` of 108 bytes: version and flags 0, creation and modification times 0.
            out.writeInt(108); out.writeBytes("mvhd"); out.writeInt(0); out.writeInt(0); out.writeInt(0);
            // Timescale 1000 and duration 2500 give 2.5 s; the 80 zero bytes complete 8 + 5 * 4 +
            // 80 = 108.
            out.writeInt(1000); out.writeInt(2500); out.write(new byte[80]);
        }
        Map<String, Object> args = new HashMap<>();
        args.put("path", mp4.getPath());
        // The file's path is passed to the host media before the trim call.
        HostMedia.describeVideoDuration(args);
        assertEquals("success [0,2500]", call("trimVideoFile", "path", mp4.getPath()));
        // A file that does not exist answers [0,0] rather than an error.
        assertEquals("success [0,0]", call("trimVideoFile", "path", new File(folder.getRoot(), "none.mp4").getPath()));
    }

    @Test
    public void removingTheTaskFinalizesTheRecordingThroughTheGuardService() throws Exception {
        showView();
        File file = new File(folder.getRoot(), "kept.mp4");
        assertEquals("success null", call("startVideoRec", "filepath", file.getPath(), "videoStabilizationEnabled", true));
        DartSide.idle(200);
        // The file is held open while recording.
        assertTrue(isOpen(file));
        // Removing the task notifies only the guard service.
        assertEquals(List.of(VideoRecordGuardService.class.getName()), HostTask.removeTask(RuntimeEnvironment.getApplication()));
        // The MP4 is closed with the frames written so far (the process would end here).
        assertTrue(file.length() > 0);
        // After task removal the MP4 has data and is no longer held open.
        assertFalse(isOpen(file));
    }

    /** Whether this process holds the file open (Linux). */
    private static boolean isOpen(File file) throws Exception {
        // Each entry in /proc/self/fd is a link to what that descriptor has open; the check only
        // works where /proc exists, as on Linux.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (Exception e) {
                    // A descriptor whose link cannot be read, e.g. one closed during the listing,
                    // counts as not matching.
                    return false;
                }
            });
        }
    }
}
