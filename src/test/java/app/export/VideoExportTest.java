/*
 * Drives the plugin's method channel through DartSide under Robolectric, with shadows for the
 * extractor and the player, and checks the files and progress messages each export or mux
 * produces. Each test gets a fresh activity, a fresh Dart side and a 3-second 160x90 clip at 10
 * fps made by ffmpeg. Expected bytes are rebuilt independently: annexBPackets reads the clip's
 * packets through ffprobe, floatWav writes a known WAV, and GpacBoxes parses the engine's
 * container. The cancellation tests call cancel from a progress callback, so the first report ends
 * the job and no output file may remain.
 */
package app.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.DartSide;
import host.HostMedia;
import host.HostMediaExtractor;
import host.HostMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoExport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Export and mux as Dart calls them on spatial_av_tool_plugin: the stereo-WAV mux, the IAMF mux and exportVideo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMediaExtractor.class, HostMediaPlayer.class})
public class VideoExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DartSide dart;
    private File clip;

    @Before
    public void start() throws Exception {
        HostMedia.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logged lines are discarded; what the native side sends back collects in dart.received.
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
        // Per Clips, the clip has a key frame each second and a rotate tag of 0.
        clip = Clips.make(folder.newFile("clip.mp4"), 3, 160, 90, 10, 0);
    }

    private String call(String method, Object... keyValues) {
        // The key-value pairs become the call's arguments. The result's text is either "success
        // null" or "error CODE: message", as the asserts compare.
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, DartSide.args(keyValues)).toString();
    }

    /** A 48 kHz stereo float WAV of the given frames, every sample 0.25. */
    private File floatWav(String name, int frames) throws Exception {
        // Each frame takes 8 bytes, 2 channels of 4-byte floats. The header gives format 3, 32
        // bits, a block align of 8 and a byte rate of 48000 * 8.
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 8).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + frames * 8).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 3).putShort((short) 2).putInt(48000).putInt(48000 * 8).putShort((short) 8)
                .putShort((short) 32).putInt(0x61746164).putInt(frames * 8);
        // Every byte after the 44-byte header is filled with 0.25f; the data length is a multiple
        // of 4, so it fills exactly.
        while (wav.hasRemaining()) {
            wav.putFloat(0.25f);
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /**
     * The clip's video packets as Android's extractor gives them (start codes), in file order from the
     * key frame at or before fromUs up to the first packet past untilUs.
     */
    private byte[] annexBPackets(long fromUs, long untilUs) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-of", "csv=p=0", "-show_entries",
                "packet=pts_time,size,pos,flags", clip.getPath()).start();
        // Column 0 is read as the time in seconds, 1 as the size, 2 as the byte position in the
        // file, and 3 as the flags, where a leading K marks a key frame.
        String[] lines = new String(ffprobe.getInputStream().readAllBytes()).trim().split("\n");
        int first = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] f = lines[i].split(",");
            // Keeps the last key frame at or before fromUs; with key frames each second and fromUs
            // of 1,000,000, that is the packet at 1.0 s.
            if (f[3].startsWith("K") && Math.round(Double.parseDouble(f[0]) * 1e6) <= fromUs) {
                first = i;
            }
        }
        byte[] file = Files.readAllBytes(clip.toPath());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = first; i < lines.length; i++) {
            String[] f = lines[i].split(",");
            // Packets at exactly untilUs are still included; the first packet past it ends the
            // list.
            if (Math.round(Double.parseDouble(f[0]) * 1e6) > untilUs) {
                break;
            }
            byte[] packet = Arrays.copyOfRange(file, Integer.parseInt(f[2]), Integer.parseInt(f[2]) + Integer.parseInt(f[1]));
            // Each NAL unit in the MP4 packet starts with a 4-byte big-endian length, which is
            // overwritten in place with the start code 00 00 00 01 before stepping 4 + length
            // bytes on.
            for (int at = 0; at + 4 <= packet.length; ) {
                int length = ByteBuffer.wrap(packet, at, 4).getInt();
                packet[at] = 0; packet[at + 1] = 0; packet[at + 2] = 0; packet[at + 3] = 1;
                at += 4 + length;
            }
            out.write(packet);
        }
        return out.toByteArray();
    }

    @Test
    public void stereoWaveMuxWritesTheTrimmedVideoThenTheAudioAsAac() throws Exception {
        // Three seconds of audio, longer than the 1-second trim, so the audio is cut to the video
        // range.
        File wav = floatWav("tone.wav", 48000 * 3);
        File out = new File(folder.getRoot(), "out.mp4");
        assertEquals("success null", call("muxAudioVideoForStereoWave", "videoFilePath", clip.getPath(),
                "audioFilePath", wav.getPath(), "outFilePath", out.getPath(), "videoTrimRange", List.of(1000, 2000)));
        // Robolectric's muxer writes each sample's bytes in turn; its AAC encoder passes 16-bit PCM through.
        byte[] written = Files.readAllBytes(out.toPath());
        byte[] video = annexBPackets(1_000_000, 2_000_000);
        // The trimmed video packets come first in the output, byte for byte.
        assertArrayEquals(video, Arrays.copyOf(written, video.length));
        int audio = written.length - video.length;
        // One second of 48 kHz stereo 16-bit audio is 192 bytes per ms, so 192000 bytes at most.
        // The check allows it to fall short by up to 8192 bytes and requires whole 4-byte frames.
        assertTrue("audio bytes " + audio, audio > 1000 * 192 - 2 * 4096 && audio <= 1000 * 192 && audio % 4 == 0);
        // The first audio sample, 0.25, appears as 0.25 * 32768 = 8192 in 16-bit form.
        assertEquals(8192, ByteBuffer.wrap(written, video.length, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
        assertTrue(dart.received.toString(), dart.received.contains("call spatial_av_tool_plugin onProgress {\"task\":\"mux\",\"progress\":100}"));
        // A call missing the audio and output paths is rejected as an invalid argument.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for muxAudioVideoForStereoWave",
                call("muxAudioVideoForStereoWave", "videoFilePath", clip.getPath()));
    }

    @Test
    public void iamfMuxPutsTheAudioAndTheVideoIntoTheEngineContainer() throws Exception {
        // A WAV given an .iamf name; the mux copies the audio bytes unchanged, so their content
        // only has to be recognisable in the output.
        File iamf = floatWav("audio.iamf", 20000);
        File out = new File(folder.getRoot(), "muxed.mp4");
        assertEquals("success null", call("muxAudioVideo", "audioFilePath", iamf.getPath(),
                "videoFilePath", clip.getPath(), "outFilePath", out.getPath()));
        List<Object[]> boxes = GpacBoxes.read(out);
        // The container holds four boxes in this order; the first box's payload names the pairing,
        // and the next two carry the input files whole.
        assertEquals("GPMX iamf mp4v done", GpacBoxes.types(boxes));
        assertEquals("iamf+mp4", new String((byte[]) boxes.get(0)[1]));
        assertArrayEquals(Files.readAllBytes(iamf.toPath()), (byte[]) boxes.get(1)[1]);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), (byte[]) boxes.get(2)[1]);
        // The last message the Dart side received is the 100% progress report.
        assertEquals("call spatial_av_tool_plugin onProgress {\"task\":\"mux\",\"progress\":100}", dart.received.get(dart.received.size() - 1));

        File missing = new File(folder.getRoot(), "none.mp4");
        // A nonexistent audio file makes the mux fail, and no output file is created.
        assertEquals("error MUX_AUDIO_AND_VIDEO_ERROR: muxAudioVideo failed", call("muxAudioVideo",
                "audioFilePath", new File(folder.getRoot(), "none.iamf").getPath(), "videoFilePath", clip.getPath(), "outFilePath", missing.getPath()));
        assertFalse(missing.exists());
        assertEquals("error INVALID_ARGUMENT: Invalid argument for muxAudioVideo", call("muxAudioVideo", "audioFilePath", iamf.getPath()));
    }

    @Test
    public void aCancelledIamfMuxFailsAndLeavesNoFile() throws Exception {
        File iamf = floatWav("big.iamf", 48000);
        File out = new File(folder.getRoot(), "cancelled.mp4");
        List<Integer> progress = new ArrayList<>();
        // A one-element array lets the progress lambda reach the exporter it is passed to while
        // that exporter is being constructed.
        VideoExporter[] exporter = new VideoExporter[1];
        exporter[0] = new VideoExporter(p -> { }, p -> {
            progress.add(p);
            exporter[0].cancelMuxIamf();
        });
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        exporter[0].muxIamfAsync(iamf.getPath(), clip.getPath(), out.getPath(), done::complete);
        // The callback gets false, and only one progress value arrives, so cancelling stops
        // further reports.
        assertFalse(done.get(10, TimeUnit.SECONDS));
        assertEquals(1, progress.size());
        assertFalse(out.exists());
    }

    @Test
    public void aCancelledStereoWaveMuxFailsAndLeavesNoFile() throws Exception {
        // A 30-second clip and WAV keep the merge running long enough for the first progress
        // callback to cancel it.
        File longClip = Clips.make(folder.newFile("long.mp4"), 30, 160, 90, 10, 0);
        File wav = floatWav("long.wav", 48000 * 30);
        File out = new File(folder.getRoot(), "cancelled.mp4");
        VideoExport export = new VideoExport();
        export.setProgressCallback(p -> export.cancel());
        Boolean[] result = new Boolean[1];
        // A null trim range merges the whole clip.
        export.merge(longClip.getPath(), wav.getPath(), out.getPath(), null, ok -> result[0] = ok);
        // Polls for up to 20 seconds for the completion callback, which may come from another
        // thread.
        assertTrue(DartSide.waitFor(() -> result[0] != null, 20000));
        assertFalse(result[0]);
        assertFalse(out.exists());
    }

    @Test
    public void exportVideoKeepsAClipAlreadyInTheAskedFormat() throws Exception {
        // The clip is already 1280x720 H.264, matching the request, so exportVideo leaves its
        // bytes as they were.
        File hd = Clips.make(folder.newFile("hd.mp4"), 1, 1280, 720, 30, 0);
        byte[] before = Files.readAllBytes(hd.toPath());
        assertEquals("success null", call("exportVideo", "filePath", hd.getPath(), "width", 1280, "height", 720,
                "isPortrait", false, "codec", "h264"));
        assertArrayEquals(before, Files.readAllBytes(hd.toPath()));
    }

    /** Re-encoding draws each decoded frame with GL into the encoder's surface, which Robolectric cannot do. */
    @Test
    public void exportVideoThatNeedsAReencodeFailsUnderTheHostAndLeavesTheClipAsItWas() throws Exception {
        byte[] before = Files.readAllBytes(clip.toPath());
        // H.265 at 1920x1080 needs a re-encode, which fails here and reports VIDEO_EXPORT_ERROR.
        assertEquals("error VIDEO_EXPORT_ERROR: exportVideo failed", call("exportVideo", "filePath", clip.getPath(),
                "width", 1920, "height", 1080, "codec", "h265", "scaleAlgorithm", "bilinear"));
        assertArrayEquals(before, Files.readAllBytes(clip.toPath()));
        // The test also checks that no file named with ".reencode" appended is left beside the
        // clip.
        assertFalse(new File(clip.getPath() + ".reencode").exists());
        // Width without height is an invalid argument.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for exportVideo", call("exportVideo", "filePath", clip.getPath(), "width", 1920));
        // isPortrait given as a string rather than a boolean is an invalid argument.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for exportVideo", call("exportVideo", "filePath", clip.getPath(),
                "width", 1920, "height", 1080, "isPortrait", "yes"));
        // Each cancel call succeeds even with nothing running.
        assertEquals("success null", call("cancelExportVideo"));
        assertEquals("success null", call("cancelMuxAudioVideo"));
        assertEquals("success null", call("cancelMuxAudioVideoForStereoWave"));
    }
}
