/*
 * Builds projects of float WAV takes through the playback calls on spatial_av_tool_plugin, exports
 * them, then reads the output back to check sample values, header fields and file layout. Each
 * track helper writes a 48 kHz, 32-bit float take, adds it to a track and trims it to its full
 * length. export assembles the argument map with a mixVolume of 0.5. samples turns float, 16-bit
 * or 24-bit data back into floats for assertFrames. Long exports are started with dart.send so
 * that cancelExport can arrive while they run, and their error reply is then awaited among the
 * received messages.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.audio.wav.WaveFileHeader;
import app.audio.wav.Wavs;

import host.DartSide;
import host.HostMedia;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** export and cancelExport on spatial_av_tool_plugin, over a project of tracks made through the playback calls. */
@RunWith(RobolectricTestRunner.class)
public class ExportHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DartSide dart;

    @Before
    public void start() {
        HostMedia.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
    }

    private String call(String method, Map<String, Object> args) {
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, args).toString();
    }

    /** A track with one take of 48 kHz float PCM, each frame holding the given channel values. */
    private void track(int id, int micType, int ms, float... frame) throws Exception {
        // 48 samples a millisecond per channel at 48 kHz: 1000 ms of a stereo frame is 96000
        // floats, or 48000 frames.
        float[] samples = new float[48 * ms * frame.length];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = frame[i % frame.length];
        }
        track(id, micType, ms, frame.length, samples);
    }

    private void track(int id, int micType, int ms, int channels, float[] samples) throws Exception {
        // Format code 3 with 32 bits is IEEE float in WAV; the take is trimmed to [0, ms], so all
        // of it plays.
        File file = Wavs.write(folder.newFile("take" + id + ".wav"), 3, channels, 48000, 32, Wavs.pcmFloat(samples), false);
        call("addTrack", DartSide.args("trackId", id, "url", ""));
        call("addTake", DartSide.args("trackId", id, "takeId", id, "url", file.getPath(), "micType", micType));
        call("setTrimmedTimeTake", DartSide.args("trackId", id, "takeId", id, "startTimeList", List.of(0), "endTimeList", List.of(ms)));
    }

    private Map<String, Object> export(List<Integer> tracks, String url, int format, int bandWidth, boolean isStem, boolean forStudioTuning) {
        // nameList gives the stem file names in selection order; mixVolume 0.5 halves every mixed
        // sample in the expected values below.
        return DartSide.args("selectedTracks", tracks, "url", url, "nameList", List.of("first", "second"), "isStem", isStem,
                "format", format, "bandWidth", bandWidth, "mixVolume", 0.5, "compType", 0, "compRelease", 0,
                "forStudioTuning", forStudioTuning);
    }

    /** The header of an exported file and its samples as floats (from float, 16- or 24-bit PCM). */
    private static float[] samples(File file, WaveFileHeader header) throws Exception {
        // The data chunk is cut out by the offset and size the header reports, then read
        // little-endian as WAV stores it.
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()), (int) header.getDataOffset(), header.getDataSize()).slice()
                .order(ByteOrder.LITTLE_ENDIAN);
        int bytes = header.getBitsPerSample() / 8;
        float[] out = new float[header.getDataSize() / bytes];
        for (int i = 0; i < out.length; i++) {
            if (header.getBitsPerSample() == 32) {
                out[i] = data.getFloat();
            } else if (bytes == 2) {
                out[i] = data.getShort() / 32768f;
            } else {
                // 24-bit: the low and middle bytes are taken unsigned and the high byte signed, so
                // its shift carries the sign; Java evaluates the three get calls left to right.
                // Bytes 00 00 C0 give -4194304 / 8388608 = -0.5.
                out[i] = ((data.get() & 0xFF) | (data.get() & 0xFF) << 8 | data.get() << 16) / 8388608f;
            }
        }
        return out;
    }

    private static void assertFrames(float[] samples, int from, int to, float tolerance, float... frame) {
        // Checks frames from (inclusive) to to (exclusive) of interleaved data, comparing sample i
        // with channel i % frame.length of the frame.
        for (int i = from * frame.length; i < to * frame.length; i++) {
            assertEquals("sample " + i, frame[i % frame.length], samples[i], tolerance);
        }
    }

    @Test
    public void exportMixesTheSelectedTracksScaledByMixVolumeIntoABwfFile() throws Exception {
        // Track 2 covers only the first half of the mix, and track 3 is not selected, so it must
        // not contribute.
        track(1, 1, 1000, 0.4f, -0.2f);
        track(2, 1, 500, 0.2f, 0.2f);
        track(3, 1, 1000, 0.9f, 0.9f);
        File out = new File(folder.getRoot(), "mix.wav");
        assertEquals("success null", call("export", export(List.of(1, 2), out.getPath(), 2, 2, false, false)));

        WaveFileHeader header = WaveFileHeader.readFromFile(out);
        assertEquals(3, header.getAudioFormat());
        assertEquals(2, header.getChannels());
        assertEquals(48000, header.getSampleRate());
        // Offset 36 is right after the 12-byte RIFF header and a 24-byte fmt chunk; a bext chunk
        // there marks a Broadcast Wave file.
        assertEquals("bext", new String(Files.readAllBytes(out.toPath()), 36, 4));
        float[] mix = samples(out, header);
        // Both tracks for the first 0.5 s: (0.4 + 0.2) × 0.5 = 0.3 and (-0.2 + 0.2) × 0.5 = 0;
        // once track 2 ends, 0.4 × 0.5 = 0.2 and -0.2 × 0.5 = -0.1.
        assertFrames(mix, 0, 24000, 1e-6f, 0.3f, 0f);
        assertFrames(mix, 24000, 48000, 1e-6f, 0.2f, -0.1f);
        assertTrue(dart.received.toString(), dart.received.contains("call spatial_av_tool_plugin onProgress {\"task\":\"export\",\"progress\":51}"));
    }

    @Test
    public void stemsAreEachTrackAloneAndStudioTuningTheFirstSelectedOne() throws Exception {
        track(1, 1, 1000, 0.4f, -0.2f);
        track(2, 1, 500, 0.2f, 0.1f);
        File dir = folder.newFolder("stems");
        // bandWidth 0 gives 16-bit integer PCM (format 1); each stem holds its track alone, not
        // scaled by mixVolume, checked over that track's own length of 48000 and then 24000
        // frames.
        assertEquals("success null", call("export", export(List.of(1, 2), dir.getPath(), 2, 0, true, false)));
        File first = new File(dir, "first.wav");
        WaveFileHeader header = WaveFileHeader.readFromFile(first);
        assertEquals(1, header.getAudioFormat());
        assertEquals(16, header.getBitsPerSample());
        // The tolerance is one 16-bit step, 1/32768.
        assertFrames(samples(first, header), 0, 48000, 1f / 32768, 0.4f, -0.2f);
        File second = new File(dir, "second.wav");
        assertFrames(samples(second, WaveFileHeader.readFromFile(second)), 0, 24000, 1f / 32768, 0.2f, 0.1f);

        // FOA stems: a stereo track stays stereo under a stereo header, an Ambisonics track keeps its four channels.
        track(3, 1, 1000, 0.3f, 0.1f, 0.05f, 0.02f);
        File foaDir = folder.newFolder("foa");
        assertEquals("success null", call("export", export(List.of(1, 3), foaDir.getPath(), 4, 2, true, false)));
        header = WaveFileHeader.readFromFile(new File(foaDir, "first.wav"));
        assertEquals(3, header.getAudioFormat());
        // 48000 frames × 2 channels × 4 bytes: the stereo stem keeps two float channels.
        assertEquals(48000 * 8, header.getDataSize());
        assertFrames(samples(new File(foaDir, "first.wav"), header), 0, 48000, 0f, 0.4f, -0.2f);
        header = WaveFileHeader.readFromFile(new File(foaDir, "second.wav"));
        assertEquals(4, header.getChannels());
        // Compared with no tolerance: the Ambisonics stem is neither scaled nor altered.
        assertFrames(samples(new File(foaDir, "second.wav"), header), 0, 48000, 0f, 0.3f, 0.1f, 0.05f, 0.02f);

        File tuning = new File(folder.getRoot(), "tuning.wav");
        // With forStudioTuning, the selection [2, 1] is expected to yield track 1 alone at full
        // scale over all 48000 frames, not a mix halved by mixVolume.
        assertEquals("success null", call("export", export(List.of(2, 1), tuning.getPath(), 2, 2, false, true)));
        assertFrames(samples(tuning, WaveFileHeader.readFromFile(tuning)), 0, 48000, 0f, 0.4f, -0.2f);
    }

    @Test
    public void monoFoaAnd714ExportsHaveTheirChannelsAndSampleFormats() throws Exception {
        track(1, 1, 1000, 0.4f, -0.2f);
        track(2, 1, 1000, 0.3f, 0.1f, 0.05f, 0.02f);
        // Track 3 has 13 channels of 0.1 and is exported as format 6 below.
        float[] objects = new float[13];
        Arrays.fill(objects, 0.1f);
        track(3, 1, 1000, objects);

        File mono = new File(folder.getRoot(), "mono.wav");
        assertEquals("success null", call("export", export(List.of(1, 2), mono.getPath(), 1, 1, false, false)));
        // Format 1 with bandWidth 1 gives one channel of 24-bit integer PCM; 49152 frames are two
        // 512 ms steps of 24576, the first count of whole steps to cover the 48000 frames, at 3
        // bytes a frame.
        WaveFileHeader header = WaveFileHeader.readFromFile(mono);
        assertEquals(1, header.getAudioFormat());
        assertEquals(1, header.getChannels());
        assertEquals(24, header.getBitsPerSample());
        // One frame a sample, to the 512 ms step: the stereo mix, with the Ambisonics decoded to (0.25, 0.05), averaged.
        assertEquals(49152 * 3, header.getDataSize());
        // (0.4 + 0.25) × 0.5 = 0.325 and (-0.2 + 0.05) × 0.5 = -0.075, averaged to 0.125; the
        // tolerance is one 24-bit step.
        assertFrames(samples(mono, header), 0, 48000, 1f / 8388608, 0.125f);

        // Ambisonics keep their four channels, marked as such, and end with the track.
        File foa = new File(folder.getRoot(), "foa.wav");
        assertEquals("success null", call("export", export(List.of(2), foa.getPath(), 4, 2, false, false)));
        header = WaveFileHeader.readFromFile(foa);
        // 0xFFFE is WAVE_FORMAT_EXTENSIBLE, which lets the header mark the channels; the data is
        // 48000 frames × 4 channels × 4 bytes, with no padding to a 512 ms step.
        assertEquals((short) 0xFFFE, header.getAudioFormat());
        assertEquals(4, header.getChannels());
        assertEquals(48000 * 16, header.getDataSize());
        // Each channel is halved by mixVolume: 0.3 to 0.15, 0.1 to 0.05, 0.05 to 0.025 and 0.02 to
        // 0.01.
        assertFrames(samples(foa, header), 0, 48000, 1e-7f, 0.15f, 0.05f, 0.025f, 0.01f);

        File multi = new File(folder.getRoot(), "714.wav");
        assertEquals("success null", call("export", export(List.of(3), multi.getPath(), 6, 2, false, false)));
        // Format 6 renders the 13 channels of track 3 into 12 output channels.
        assertEquals(12, WaveFileHeader.readFromFile(multi).getChannels());
    }

    @Test
    public void objectExportsRenderEveryFrameOfALongTake() throws Exception {
        // 6 s of 13 objects, each frame scaled by its own value: each 512 ms step (1.2 MB) is more than
        // the file cache may hold at once, and a step read short would leave frames out of proportion.
        float[] samples = new float[48 * 6000 * 13];
        for (int i = 0; i < samples.length; i++) {
            // Frame f (i / 13) holds (f % 4801 + 1) / 8192 on all 13 channels: frame 0 is 1/8192,
            // frame 4800 is 4801/8192, and frame 4801 starts over at 1/8192. The denominator is a
            // power of two, so every value is exact in float.
            samples[i] = (i / 13 % 4801 + 1) / 8192f;
        }
        track(1, 1, 6000, 13, samples);
        for (int format : new int[] {6, 3}) {
            File out = new File(folder.getRoot(), format + ".wav");
            assertEquals("success null", call("export", export(List.of(1), out.getPath(), format, 2, false, false)));
            WaveFileHeader header = WaveFileHeader.readFromFile(out);
            int channels = header.getChannels();
            float[] mix = samples(out, header);
            for (int i = 0; i < 48 * 6000 * channels; i++) {
                // Each output frame must equal output frame 0 times its input multiplier:
                // samples[f * 13] × 8192 is f % 4801 + 1, and mix[i % channels] is frame 0 on the
                // same channel, so a skipped or repeated input frame shows up as a wrong ratio.
                assertEquals("format " + format + " sample " + i, mix[i % channels] * samples[i / channels * 13] * 8192, mix[i], 1e-5f);
            }
        }
    }

    @Test
    public void iamfExportWritesDescriptorsThenOneFramePerSubstream() throws Exception {
        track(1, 1, 1000, 0.3f, 0.1f, 0.05f, 0.02f);
        File out = new File(folder.getRoot(), "out.iamf");
        assertEquals("success null", call("export", export(List.of(1), out.getPath(), 10, 2, false, false)));
        byte[] bytes = Files.readAllBytes(out.toPath());
        // The IA sequence header OBU (type 31) with its "iamf" code comes first.
        assertEquals(31, (bytes[0] & 0xFF) >> 3);
        assertEquals("iamf", new String(bytes, 2, 4));
        // 48000 samples make 32 frames of 1536 per substream; the last one is marked as trimmed.
        int frames = 0;
        int trimmed = 0;
        // Walks the OBUs: the header byte holds the type in its top five bits and the trimming
        // flag in bit 1 (mask 2). The size follows as LEB128, seven bits a byte, low group first,
        // continuing while the high bit is set; the do loop leaves i on the last size byte.
        for (int i = 0; i < bytes.length; ) {
            int type = (bytes[i] & 0xFF) >> 3;
            boolean trim = (bytes[i] & 2) != 0;
            int size = 0;
            int shift = 0;
            byte b;
            do {
                b = bytes[++i];
                size |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            if (type == 6) {
                frames++;
                trimmed += trim ? 1 : 0;
                // The payload starts after the size, and on a trimmed frame the first sample is 3
                // bytes further in; 0.15 is the first channel's 0.3 halved by mixVolume.
                int at = i + 1 + (trim ? 3 : 0);
                assertEquals(0.15f, ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 1e-7f);
            }
            // Moves past the last size byte and the payload to the next header.
            i += 1 + size;
        }
        assertEquals(32, frames);
        assertEquals(1, trimmed);
        assertTrue(dart.received.contains("call spatial_av_tool_plugin onProgress {\"task\":\"export\",\"progress\":100}"));
    }

    @Test
    public void badArgumentsAreRejected() throws Exception {
        track(1, 1, 100, 0.1f, 0.1f);
        String url = new File(folder.getRoot(), "x.wav").getPath();
        // Format 5 is refused with the format number appended to the message, and a call missing
        // the other arguments gets the bare message; bandWidth 3 is refused with the generic
        // export error instead.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for export. Unsupported format5",
                call("export", export(List.of(1), url, 5, 2, false, false)));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for export", call("export", DartSide.args("selectedTracks", List.of(1), "url", url)));
        assertEquals("error Export error: Export error", call("export", export(List.of(1), url, 2, 3, false, false)));
    }

    @Test
    public void cancelExportStopsARunningExportAndRemovesItsFile() throws Exception {
        track(1, 1, 60000, 0.1f, 0.1f);
        File out = new File(folder.getRoot(), "long.wav");
        // send does not wait for the reply, so cancelExport below reaches the plugin during the 60
        // s export; the export's own reply is then looked for in dart.received.
        dart.send(SpatialAvToolPlugin.CHANNEL, "export", export(List.of(1), out.getPath(), 2, 2, false, false));
        assertEquals("success null", call("cancelExport", null));
        assertTrue(DartSide.waitFor(() -> dart.received.contains("reply export: error Export error: Export error"), DartSide.TIMEOUT_MS));
        // The cancelled export leaves no file behind.
        assertFalse(out.exists());
    }

    @Test
    public void aCancelledTuningExportLeavesTheTrackUnsoloed() throws Exception {
        track(1, 1, 60000, 0.4f, -0.2f);
        File tuning = new File(folder.getRoot(), "tuning.wav");
        dart.send(SpatialAvToolPlugin.CHANNEL, "export", export(List.of(1), tuning.getPath(), 2, 2, false, true));
        assertEquals("success null", call("cancelExport", null));
        assertTrue(DartSide.waitFor(() -> dart.received.contains("reply export: error Export error: Export error"), DartSide.TIMEOUT_MS));

        // A soloed track would ignore its gain in the mix.
        call("setTrimmedTimeTake", DartSide.args("trackId", 1, "takeId", 1, "startTimeList", List.of(0), "endTimeList", List.of(500)));
        call("setGain", DartSide.args("trackId", 1, "gain", 0.5));
        File out = new File(folder.getRoot(), "mix.wav");
        assertEquals("success null", call("export", export(List.of(1), out.getPath(), 2, 2, false, false)));
        // Half a second of track 1 at gain 0.5 and mixVolume 0.5: 0.4 × 0.25 = 0.1 and -0.2 × 0.25
        // = -0.05, which holds only if the gain is applied.
        assertFrames(samples(out, WaveFileHeader.readFromFile(out)), 0, 24000, 1e-6f, 0.1f, -0.05f);
    }
}
