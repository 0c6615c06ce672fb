/*
 * Records through the plugin's channel as the Dart side would, with the microphone fed from a
 * known 16-bit WAV and a USB microphone that tests attach and detach. Setup installs the USB and
 * mic hosts and writes the source before the activity is built. After each take,
 * `assertHoldsTheVoice` reads the float WAV the app wrote and checks its header and every sample
 * against the source formula. Other tests cover mic selection, level monitoring, the preferred
 * channel count, pausing on detach and refused arguments, reading the method calls sent to Dart
 * from `dart.received`.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.audio.wav.Wavs;

import host.DartSide;
import host.HostMic;
import host.HostUsb;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Recording from the built-in and the USB microphone as Dart calls it, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMic.class)
public class RecordHandlerTest {
    /**
     * One second of source at 48 kHz.
     */
    private static final int SOURCE_FRAMES = 48000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private DartSide dart;
    private File out;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostUsb.install(app);
        HostMic.install(app);
        int[] samples = new int[SOURCE_FRAMES];
        for (int i = 0; i < samples.length; i++) {
            // A sawtooth repeating every 2000 frames, from -16000 at i = 0 up to 15984 at i =
            // 1999.
            samples[i] = (i % 2000 - 1000) * 16;
        }
        // Format tag 1 is integer PCM: the source is mono 16-bit at 48 kHz, and the mic host is
        // given it to hear.
        HostMic.hear(Wavs.write(folder.newFile("voice.wav"), 1, 1, 48000, 16, Wavs.pcm16(samples), false));
        // The take's file is not created here; recording is expected to create it.
        out = new File(folder.getRoot(), "take.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
    }

    private String call(String method, Object... keyValues) {
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, DartSide.args(keyValues)).toString();
    }

    /** The recorded file's samples, checked to be the voice's, each frame holding it on every channel. */
    private void assertHoldsTheVoice(int channels, int frames) throws Exception {
        // The canonical 44-byte header: format tag at offset 20, channel count at 22, data size in
        // bytes at 40.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3, wav.getShort(20));
        assertEquals(channels, wav.getShort(22));
        // Four bytes per float sample, e.g. 24000 mono frames give 96000 bytes.
        assertEquals(frames * channels * 4, wav.getInt(40));
        // `slice()` returns a big-endian buffer whatever the parent's order, so little-endian is
        // set again before reading floats.
        FloatBuffer samples = wav.position(44).slice().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                // Each 16-bit value divided by 32768 is exact in float, so zero tolerance holds;
                // `% SOURCE_FRAMES % 2000` equals `% 2000` since 48000 is a multiple of 2000.
                assertEquals("frame " + f, (f % SOURCE_FRAMES % 2000 - 1000) * 16 / 32768f, samples.get(f * channels + c), 0f);
            }
        }
    }

    private void attachUsbMic() {
        // Lets 300 ms pass after attaching before the tests call on.
        HostUsb.attachUmMic(app);
        DartSide.idle(300);
    }

    @Test
    public void builtInMicRecordingHoldsWhatTheMicHeard() throws Exception {
        // `prepareRec` takes the target path and `startRec` begins writing.
        assertEquals("success null", call("prepareRec", "url", out.getPath()));
        assertEquals("success null", call("startRec"));
        DartSide.idle(500);
        assertEquals("success true", call("isRecording"));
        // `stopRec` answers the take's length in ms; 500 ms at 48 frames per ms is the 24000 mono
        // frames checked next.
        assertEquals("success 500", call("stopRec"));
        assertEquals("success false", call("isRecording"));
        assertHoldsTheVoice(1, 24000);
        // Recording on the built-in mic reports one channel to Dart.
        assertTrue(dart.received.toString(), dart.received.contains("call spatial_av_tool_plugin onMicChannelCountChanged {\"channelCount\":1}"));

        // The next take, while the app's clock runs ahead of the real one, also holds it from its first frame.
        assertEquals("success null", call("prepareRec", "url", out.getPath()));
        // Idles only Robolectric's main looper clock by 500 ms, yet the reply is still 500 and the
        // file starts with the source's first frame.
        assertEquals("success null", call("startRec"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("success 500", call("stopRec"));
        assertHoldsTheVoice(1, 24000);
    }

    @Test
    public void aTakeWhoseFileCannotBeCreatedAnswersAnErrorAndIsNotRecording() throws Exception {
        // The parent directory "missing" does not exist; `prepareRec` still succeeds and the error
        // comes from `startRec`.
        assertEquals("success null", call("prepareRec", "url", new File(folder.getRoot(), "missing/take.wav").getPath()));
        assertTrue(call("startRec").startsWith("error "));
        assertEquals("success false", call("isRecording"));
    }

    @Test
    public void usbMicRecordsInTheLayoutItNegotiatedAndSendsLevelsWhileMonitoring() throws Exception {
        attachUsbMic();
        // Mic type 0 is UM; `selectMic` answers true only once a USB mic is attached.
        assertEquals("success true", call("selectMic", "micType", 0));
        assertEquals("success null", call("startAudioLevelMonitoring"));
        DartSide.idle(200);
        // The USB mic reports four channels, and monitoring sends `onAudioLevel` with a level that
        // starts with a minus sign.
        assertTrue(dart.received.toString(), dart.received.contains("call spatial_av_tool_plugin onMicChannelCountChanged {\"channelCount\":4}"));
        assertTrue(dart.received.toString(), dart.received.stream().anyMatch(line -> line.startsWith("call spatial_av_tool_plugin onAudioLevel {\"level\":-")));
        // Two channels are an exact match: the 2-channel 16-bit input beats the 4-channel 24-bit one.
        assertEquals("success 2", call("setPreferredInputChannelCount", "channelCount", 2));
        assertEquals("success null", call("prepareRec", "url", out.getPath()));
        assertEquals("success null", call("startRec"));
        DartSide.idle(300);
        // The preference is kept while recording.
        assertEquals("success 2", call("setPreferredInputChannelCount", "channelCount", 4));
        // The regex accepts 200 to 290 ms in steps of ten; the file is then checked for 14400
        // two-channel frames, 300 ms at 48 frames per ms.
        assertTrue(call("stopRec").matches("success 2\\d0"));
        assertHoldsTheVoice(2, 14400);
        // The USB input reports 55 ms of latency.
        assertEquals("success 55", call("getInputLatencyMs"));
    }

    @Test
    public void detachingTheUsbMicPausesTheRecordingOnTheBuiltInMicAndAttachingBringsItBack() throws Exception {
        // Neither a USB mic nor a headset is there yet.
        assertEquals("success false", call("selectMic", "micType", 0));
        // Mic type 2 answers false here and again after the USB mic is attached.
        assertEquals("success false", call("selectMic", "micType", 2));
        attachUsbMic();
        // Still no headset; the USB mic stays the one in use, so its detach is seen below.
        assertEquals("success false", call("selectMic", "micType", 2));
        // With the USB mic selected, detaching it mid-take is what stops the recording below.
        assertEquals("success true", call("selectMic", "micType", 0));
        assertEquals("success null", call("prepareRec", "url", out.getPath()));
        assertEquals("success null", call("startRec"));
        DartSide.idle(200);
        HostUsb.detach(app, null);
        DartSide.idle(100);
        // Recording stops and Dart gets `onRecordingPaused`; the mono channel-count event must
        // come after that pause.
        assertEquals("success false", call("isRecording"));
        int paused = dart.received.indexOf("call spatial_av_tool_plugin onRecordingPaused null");
        assertTrue(dart.received.toString(), paused >= 0);
        // The built-in mic takes over and monitors its levels.
        assertTrue(dart.received.subList(paused, dart.received.size()).contains("call spatial_av_tool_plugin onMicChannelCountChanged {\"channelCount\":1}"));
        // More than the 44-byte header was written, so the audio recorded before the detach is
        // kept.
        assertTrue(out.length() > 44);

        attachUsbMic();
        // Reattaching makes the USB mic selectable again.
        assertEquals("success true", call("selectMic", "micType", 0));
    }

    @Test
    public void callsWithoutTheirArgumentGetInvalidArgument() {
        assertEquals("error INVALID_ARGUMENT: Invalid argument for prepareRec", call("prepareRec"));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for selectMic", call("selectMic"));
        // A string mic type and the number 3 are refused like a missing one.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for selectMic", call("selectMic", "micType", "UM"));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for selectMic", call("selectMic", "micType", 3));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for setPreferredInputChannelCount", call("setPreferredInputChannelCount"));
    }
}
