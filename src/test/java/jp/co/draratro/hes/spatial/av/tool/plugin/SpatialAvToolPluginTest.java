/*
 * Calls SpatialAvToolPlugin.CHANNEL through MainActivity's engine, with WAV inputs written by Wavs
 * into a temporary folder and HostMediaExtractor as the MediaExtractor shadow. convertToWav is
 * checked on the header and samples it writes and on its result codes 0, 1 and 2.
 * adjustAudioLength is checked on how it pads or trims the data chunk in place and holds the file
 * at the recording cap. checkUmDevice is checked on which attached USB devices count, and an
 * unhandled method must reply notImplemented.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.wav.Wavs;

import host.DartSide;
import host.HostMedia;
import host.HostMediaExtractor;
import host.HostUsb;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The plugin's jobs as Dart calls them on spatial_av_tool_plugin, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaExtractor.class)
public class SpatialAvToolPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DartSide dart;

    @Before
    public void start() {
        HostMedia.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
    }

    private DartSide.Reply call(String method, Object... keyValues) {
        // keyValues alternate keys and values, as in call("convertToWav", "inputFilePath", path,
        // "outputFilePath", path), and DartSide.args turns them into the argument map.
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, DartSide.args(keyValues));
    }

    @Test
    public void convertToWavDecodesToStereoFloatAt48kAndReportsProgress() throws Exception {
        // 4410 mono samples at 44.1 kHz are 100 ms of audio. At 48 kHz stereo float that becomes
        // 4800 frames of 8 bytes, the 38400-byte data size checked below. 16384 is half of 32768,
        // so every output float must be exactly 0.5.
        short[] mono = new short[4410];
        Arrays.fill(mono, (short) 16384);
        int[] samples = new int[mono.length];
        Arrays.setAll(samples, i -> mono[i]);
        File in = Wavs.write(folder.newFile("in.wav"), 1, 1, 44100, 16, Wavs.pcm16(samples), false);
        File out = new File(folder.getRoot(), "out.wav");

        assertEquals("success 0", call("convertToWav", "inputFilePath", in.getPath(), "outputFilePath", out.getPath()).toString());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The offsets follow the canonical 44-byte WAV header: format code at 20 (3 is IEEE
        // float), channel count at 22, sample rate at 24, bits per sample at 34 and data size at
        // 40.
        assertEquals(3, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(48000, wav.getInt(24));
        assertEquals(32, wav.getShort(34));
        assertEquals(4800 * 8, wav.getInt(40));
        assertEquals(44 + 4800 * 8, wav.limit());
        // Every 4-byte float after the header, from both channels, is checked.
        for (int i = 44; i < wav.limit(); i += 4) {
            assertEquals(0.5f, wav.getFloat(i), 0f);
        }
        // The first message pushed to Dart must be an onProgress call for the "convert" task.
        assertTrue(dart.received.toString(), dart.received.get(0).startsWith("call spatial_av_tool_plugin onProgress {\"task\":\"convert\",\"progress\":"));
    }

    @Test
    public void convertToWavCopiesQuadRejectsLongAndBadInput() throws Exception {
        // A four-channel float file that is already at 48 kHz is copied byte for byte rather than
        // converted.
        File quad = Wavs.write(folder.newFile("quad.wav"), 3, 4, 48000, 32, Wavs.pcmFloat(0.1f, 0.2f, 0.3f, 0.4f), false);
        File copy = new File(folder.getRoot(), "copy.wav");
        assertEquals("success 0", call("convertToWav", "inputFilePath", quad.getPath(), "outputFilePath", copy.getPath()).toString());
        assertArrayEquals(Files.readAllBytes(quad.toPath()), Files.readAllBytes(copy.toPath()));

        // Ten minutes and one second of 8 kHz 8-bit mono is over the cap.
        File longWav = Wavs.write(folder.newFile("long.wav"), 1, 1, 8000, 8, new byte[8000 * 601], false);
        String target = new File(folder.getRoot(), "long-out.wav").getPath();
        // 8000 × 601 bytes at 8000 bytes per second is 601 seconds, so the result is 1 and the
        // file is not converted.
        assertEquals("success 1", call("convertToWav", "inputFilePath", longWav.getPath(), "outputFilePath", target).toString());

        File text = folder.newFile("text.wav");
        Files.write(text.toPath(), "not audio, only some words of text".getBytes());
        // Text in a .wav file gives result 2, while a missing outputFilePath is a channel error
        // instead.
        assertEquals("success 2", call("convertToWav", "inputFilePath", text.getPath(), "outputFilePath", target).toString());

        assertEquals("error INVALID_ARGUMENT: Invalid argument for convertToWav", call("convertToWav", "inputFilePath", quad.getPath()).toString());
    }

    @Test
    public void adjustAudioLengthPadsAndTrimsTheStartFromTheDataChunk() throws Exception {
        int[] samples = new int[192]; // 2 ms of 48 kHz stereo
        Arrays.setAll(samples, i -> i + 1);
        byte[] pcm = Wavs.pcm16(samples);
        File padded = Wavs.write(folder.newFile("pad.wav"), 1, 2, 48000, 16, pcm, true);
        // At 48 kHz, 16-bit stereo, 1 ms is 48 frames of 4 bytes, or 192 bytes. A positive
        // timeInMs inserts that many zero bytes before the samples and raises the data size at
        // offset 40 by the same amount.
        assertEquals("success null", call("adjustAudioLength", "path", padded.getPath(), "timeInMs", 1).toString());
        byte[] bytes = Files.readAllBytes(padded.toPath());
        assertEquals(44 + 192 + pcm.length, bytes.length);
        assertEquals(192 + pcm.length, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        assertArrayEquals(new byte[192], Arrays.copyOfRange(bytes, 44, 44 + 192));
        assertArrayEquals(pcm, Arrays.copyOfRange(bytes, 44 + 192, bytes.length));

        File trimmed = Wavs.write(folder.newFile("trim.wav"), 1, 2, 48000, 16, pcm, true);
        // A negative timeInMs removes the first 192 bytes of samples, leaving the rest right after
        // the header.
        assertEquals("success null", call("adjustAudioLength", "path", trimmed.getPath(), "timeInMs", -1).toString());
        bytes = Files.readAllBytes(trimmed.toPath());
        assertArrayEquals(Arrays.copyOfRange(pcm, 192, pcm.length), Arrays.copyOfRange(bytes, 44, bytes.length));

        // 7 ms of 44.1 kHz 16-bit mono is 617.4 bytes: whole frames only, so 616.
        File mono = Wavs.write(folder.newFile("mono.wav"), 1, 1, 44100, 16, pcm, true);
        // 616 zero bytes go in ahead of the samples, and the -7 call takes the same 616 out again,
        // so the samples start back at offset 44.
        call("adjustAudioLength", "path", mono.getPath(), "timeInMs", 7);
        assertArrayEquals(pcm, Arrays.copyOfRange(Files.readAllBytes(mono.toPath()), 44 + 616, 44 + 616 + pcm.length));
        call("adjustAudioLength", "path", mono.getPath(), "timeInMs", -7);
        assertArrayEquals(pcm, Arrays.copyOfRange(Files.readAllBytes(mono.toPath()), 44, 44 + pcm.length));

        // Leaving out timeInMs gives INVALID_ARGUMENT.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for adjustAudioLength", call("adjustAudioLength", "path", trimmed.getPath()).toString());
    }

    @Test
    public void adjustAudioLengthKeepsTheFileWithinTheRecordingCap() throws Exception {
        // Ninety minutes of 1 kHz 8-bit mono padded by a second: the end is cut to stay at the cap.
        byte[] pcm = new byte[90 * 60 * 1000];
        Arrays.fill(pcm, (byte) 7);
        File file = Wavs.write(folder.newFile("cap.wav"), 1, 1, 1000, 8, pcm, false);
        // The file holds 5,400,000 bytes at 1000 bytes per second. Padding 1000 zero bytes at the
        // front would exceed the cap, so the last 1000 samples are dropped and both the length and
        // the data size stay the same. Byte 999 of the data is the last padding zero, and byte
        // 1000 is the first original 7.
        assertEquals("success null", call("adjustAudioLength", "path", file.getPath(), "timeInMs", 1000).toString());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(44 + pcm.length, bytes.length);
        assertEquals(pcm.length, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        assertEquals(0, bytes[44 + 999]);
        assertEquals(7, bytes[44 + 1000]);
    }

    @Test
    public void checkUmDeviceIsTrueOnlyWithASupportedMicAttached() {
        assertEquals("success false", call("checkUmDevice").toString());
        // A USB device with other vendor and product ids still answers false; only attachUmMic
        // makes checkUmDevice answer true.
        HostUsb.attach(RuntimeEnvironment.getApplication(), 0x054C, 0x0001);
        assertEquals("success false", call("checkUmDevice").toString());
        HostUsb.attachUmMic(RuntimeEnvironment.getApplication());
        assertEquals("success true", call("checkUmDevice").toString());
    }

    @Test
    public void aMethodNoHandlerTakesIsNotImplemented() {
        // A method that no handler on the channel takes is answered with notImplemented.
        assertEquals("notImplemented", call("noSuchMethod").toString());
    }
}
