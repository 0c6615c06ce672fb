/*
 * Drives multitrack playback through the plugin's method channel as the Dart side would, then
 * reads back the stereo float samples the app wrote to the host's audio track and checks single
 * frames. Each test builds tracks and takes from small 48 kHz float WAVs in which every frame
 * holds the same values, so any mix, gain, trim, mute or offset shows up as an exact sum at a
 * chosen millisecond. `call` and `ok` send a method with key/value arguments and compare the reply
 * text, and `play` prepares, starts and waits for the end before `speaker` parses what was
 * captured. Setup clears the captured audio before the activity is built, and teardown resets the
 * routed output device that one test sets.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;

import app.audio.format.ChannelCount;
import app.audio.wav.Wavs;

import audio.input.MicType;

import host.DartSide;
import host.HostAudioTrack;
import host.HostMedia;
import host.HostMediaExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Multitrack playback as Dart drives it on spatial_av_tool_plugin, through MainActivity, checked
 * by the samples the app writes to its AudioTrack (the host's speaker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMediaExtractor.class, HostAudioTrack.class})
public class PlaybackHandlerTest {
    // Frames per millisecond at 48 kHz; `at` doubles it for interleaved stereo, so 250 ms starts
    // at sample 250 * 48 * 2 = 24000.
    private static final int MS = 48;

    // Each test gets fresh files, but `newFile` fails on a name already used, so every WAV name
    // within one test must differ.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // The Dart end of the engine's channels: every call's reply prints as "success <value>" or
    // "error <code>: <message>".
    private DartSide dart;

    @Before
    public void start() {
        // Host media and the captured speaker output are reset before the activity is built, so
        // each test starts with no samples from an earlier one.
        HostMedia.install();
        HostAudioTrack.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The line consumer ignores what is reported; tests here look only at replies and captured
        // audio.
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
    }

    @After
    public void stop() {
        // The routed device is static shadow state; without this reset the headphone routing set
        // in the object test would carry into later tests.
        ShadowAudioTrack.setRoutedDevice(null);
    }

    private String call(String method, Object... keyValues) {
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, DartSide.args(keyValues)).toString();
    }

    private void ok(String method, Object... keyValues) {
        // The method name is the assertion message, so a failure shows which call did not answer
        // "success null".
        assertEquals(method, "success null", call(method, keyValues));
    }

    /** A 48 kHz float WAV of the given length whose every frame is the given channel values. */
    private String wav(String name, int ms, float... frame) throws IOException {
        // One entry per channel per frame, e.g. 1000 ms of stereo gives 1000 * 48 * 2 = 96000
        // samples.
        float[] samples = new float[ms * MS * frame.length];
        for (int i = 0; i < samples.length; i++) {
            // Repeats the given frame cyclically, so sample i takes channel i % channels.
            samples[i] = frame[i % frame.length];
        }
        // Format tag 3 is IEEE float in the WAV standard, here 32-bit at 48000 Hz; the returned
        // path is what `addTrack` and `addTake` take as their url.
        return Wavs.write(folder.newFile(name), 3, frame.length, 48000, 32, Wavs.pcmFloat(samples), false).getPath();
    }

    /** Plays from the given time to the end and gives the stereo samples the speaker received. */
    private float[] play(int fromMs) throws IOException {
        // Both calls must answer "success null"; `ok` fails the test otherwise.
        ok("preparePlay", "playTimeMs", fromMs);
        ok("startPlay");
        // The host's speaker plays what it is given at once, so a short take may be over before
        // awaitAudioReady could be asked: wait for the first samples, then for the end.
        assertTrue(DartSide.waitFor(() -> HostAudioTrack.size() > 0 && call("isPlaying").equals("success false"), 10000));
        // Reads only after playback has ended, so the capture holds the whole take.
        return speaker();
    }

    private float[] speaker() throws IOException {
        File out = folder.newFile();
        // The capture is written out as a WAV whose data starts after the canonical 44-byte
        // header.
        HostAudioTrack.save(out);
        // Skips the header and reads the rest as little-endian 32-bit floats, two per stereo
        // frame.
        FloatBuffer floats = ByteBuffer.wrap(Files.readAllBytes(out.toPath()), 44, (int) out.length() - 44)
                .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        float[] samples = new float[floats.remaining()];
        floats.get(samples);
        return samples;
    }

    /** The left and right sample at the given millisecond. */
    private static float[] at(float[] samples, int ms) {
        // Copies the left and right sample of the frame that starts at `ms`; e.g. 100 ms gives
        // indices 9600 and 9601.
        return Arrays.copyOfRange(samples, ms * MS * 2, ms * MS * 2 + 2);
    }

    private static void assertFrame(float[] samples, int ms, float left, float right) {
        float[] frame = at(samples, ms);
        // A 1e-6 tolerance keeps the check near exact while allowing float rounding in the mix.
        assertEquals("left at " + ms + " ms", left, frame[0], 1e-6f);
        assertEquals("right at " + ms + " ms", right, frame[1], 1e-6f);
    }

    @Test
    public void twoTracksOfTakesPlayMixedGainedTrimmedAndPlacedInTime() throws Exception {
        // Track 1 has an empty url and gets its sound only from take 7 (0.25 both sides), kept for
        // 0-300 ms and 600-1000 ms, at gain 0.5, so 0.125 on both sides.
        ok("addTrack", "trackId", 1, "url", "");
        ok("addTake", "trackId", 1, "takeId", 7, "url", wav("a.wav", 1000, 0.25f, 0.25f), "micType", 1);
        ok("setTrimmedTimeTake", "trackId", 1, "takeId", 7, "startTimeList", Arrays.asList(0, 600), "endTimeList", Arrays.asList(300, 1000));
        ok("setGain", "trackId", 1, "gain", 0.5);
        assertEquals("success 0.5", call("getGain", "trackId", 1));
        // Track 2 is a file track of (0.125, -0.125) for 500 ms, moved to start at 200 ms, so it
        // sounds from 200 ms to 700 ms.
        ok("addTrack", "trackId", 2, "url", wav("b.wav", 500, 0.125f, -0.125f));
        ok("setTrimmedTimeTrack", "trackId", 2, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(500));
        ok("setStartTimeTrack", "trackId", 2, "startTimeMs", 200);

        float[] out = play(0);
        // Take 7 ends at 1000 ms; 1000 / 32 = 31.25, rounded up to 32 blocks = 1024 ms, or 1024 *
        // 48 * 2 samples.
        assertEquals(1024 * MS * 2, out.length); // whole 32 ms blocks
        // Only track 1 sounds at 100 ms; at 250 ms both add to (0.125 + 0.125, 0.125 - 0.125) =
        // (0.25, 0).
        assertFrame(out, 100, 0.125f, 0.125f);
        assertFrame(out, 250, 0.25f, 0f);
        assertFrame(out, 450, 0.125f, -0.125f); // the trimmed gap of take 7 keeps its time
        assertFrame(out, 650, 0.25f, 0f);
        // At 800 ms track 2 has ended at 700 ms, leaving track 1 alone.
        assertFrame(out, 800, 0.125f, 0.125f);

        // A take moved to start later, the other take removed, track 2 cleared.
        ok("setStartTake", "trackId", 1, "takeId", 7, "startTimeMs", 500);
        // With take 7 starting at 500 ms, 400 ms is silent and 600 ms falls 100 ms into its first
        // kept span, at 0.25 * 0.5 = 0.125.
        ok("removeTrack", "trackId", 2);
        out = play(0);
        assertFrame(out, 400, 0f, 0f);
        assertFrame(out, 600, 0.125f, 0.125f);
        // Removes track 1's takes while its gain stays 0.5, so the new take's 0.5 plays as 0.25 at
        // 50 ms.
        ok("clearTake", "trackId", 1);
        // Three whole blocks: the engine counts a play as over within 5 ms of its end, so a take
        // ending inside a block would lose that block or not, as the threads happen to run.
        ok("addTake", "trackId", 1, "takeId", 8, "url", wav("c.wav", 96, 0.5f, 0.5f), "micType", 2);
        ok("setTrimmedTimeTake", "trackId", 1, "takeId", 8, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(96));
        out = play(0);
        // 96 ms is three 32 ms blocks, so 96 * 48 * 2 = 9216 samples.
        assertEquals(96 * MS * 2, out.length);
        assertFrame(out, 50, 0.25f, 0.25f);
    }

    @Test
    public void transportSeeksReportsAndStops() throws Exception {
        // A constant 0.5 track of 1000 ms; starting at 500 ms leaves 500 ms, rounded up to 16
        // blocks = 512 ms.
        ok("addTrack", "trackId", 1, "url", wav("ramp.wav", 1000, 0.5f, 0.5f));
        ok("setTrimmedTimeTrack", "trackId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(1000));
        float[] out = play(500);
        assertEquals(512 * MS * 2, out.length);
        assertEquals("success false", call("isPlaying"));
        assertEquals("success 0", call("getAudioPlaybackPosition")); // stop rewinds

        // An 8 s track keeps playing long enough for the ready and timestamp calls to run while it
        // plays.
        ok("addTrack", "trackId", 2, "url", wav("long.wav", 8000, 0.1f, 0.1f));
        ok("setTrimmedTimeTrack", "trackId", 2, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(8000));
        ok("preparePlay", "playTimeMs", 0);
        ok("startPlay");
        // `awaitAudioReady` answers the string "started" once playback has begun.
        assertEquals("success \"started\"", call("awaitAudioReady"));
        assertEquals("success true", call("isPlaying"));
        // The time frame 0 played at, known once some 200 ms have played.
        assertTrue(DartSide.waitFor(() -> call("getPlayTimeStamp", "trackId", 2).matches("success [1-9][0-9]*"), 5000));
        ok("stopPlay");
        assertEquals("success false", call("isPlaying"));
        DartSide.idle(300);
        // Less than the full 8 s of samples reached the speaker, so `stopPlay` cut playback short.
        assertTrue(speaker().length < 8000 * MS * 2);
        // Without a trackId the call is refused with INVALID_ARGUMENT.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for getPlayTimeStamp", call("getPlayTimeStamp"));
    }

    @Test
    public void muteMixVolumeAndReverbSendChangeTheMix() throws Exception {
        // Two 300 ms tracks, (0.25, 0.25) and (0.125, -0.125), with compressors, EQ, reverb send
        // on track 1 and mix volume 0.5 set below.
        ok("addTrack", "trackId", 1, "url", wav("a.wav", 300, 0.25f, 0.25f));
        ok("setTrimmedTimeTrack", "trackId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(300));
        ok("addTrack", "trackId", 2, "url", wav("b.wav", 300, 0.125f, -0.125f));
        ok("setTrimmedTimeTrack", "trackId", 2, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(300));
        // Compressors and EQ are in the chain; their stand-ins pass audio through.
        ok("setPlaybackComp", "trackId", 1, "preset", 3);
        // EQ on track 2, and the mix compressor with a 100 ms release, are all set but leave the
        // expected sums unchanged.
        ok("setPlaybackEq", "trackId", 2, "preset", 4);
        ok("setMixComp", "enable", true);
        ok("setMixCompRelease", "time", 100);
        ok("setPlaybackReverb", "preset", 2, "wetVolume", 0.5);
        ok("setPlaybackReverbSend", "trackId", 1, "volume", 0.5);
        ok("setMixVolume", "volume", 0.5);
        // (0.25 + 0.125 + 0.25 * 0.5 * 0.5) * 0.5 and (0.25 - 0.125 + 0.0625) * 0.5
        assertFrame(play(0), 100, 0.21875f, 0.09375f);
        // After silent frames (a gap in both tracks) the reverb still gets each frame's own sends.
        ok("setTrimmedTimeTrack", "trackId", 1, "startTimeList", Arrays.asList(0, 200), "endTimeList", Arrays.asList(120, 300));
        // Both tracks keep 0-120 ms and 200-300 ms; 250 ms is inside the second span, so the same
        // mix as at 100 ms is expected.
        ok("setTrimmedTimeTrack", "trackId", 2, "startTimeList", Arrays.asList(0, 200), "endTimeList", Arrays.asList(120, 300));
        assertFrame(play(0), 250, 0.21875f, 0.09375f);

        // With reverb preset 0 the send adds nothing: track 1 alone at mix volume 1.0 gives (0.25,
        // 0.25) below.
        ok("setPlaybackReverb", "preset", 0, "wetVolume", 0.5);
        ok("setMixVolume", "volume", 1.0);
        ok("setMute", "trackId", 2, "mute", true);
        assertEquals("success true", call("getMute", "trackId", 2));
        assertFrame(play(0), 100, 0.25f, 0.25f);
        // Without a trackId the mute applies to all output, giving silence over the whole 320 ms
        // (300 ms rounded up to ten 32 ms blocks).
        ok("setMute", "mute", true);
        float[] silent = play(0);
        assertEquals(320 * MS * 2, silent.length);
        assertFrame(silent, 100, 0f, 0f);
        // `setMute` without its mute flag is refused with INVALID_ARGUMENT.
        assertEquals("error INVALID_ARGUMENT: Invalid argument for setMute", call("setMute"));
    }

    @Test
    public void takeMuteSilencesOnlyThatTake() throws Exception {
        ok("addTrack", "trackId", 1, "url", "");
        // Two takes on one empty-url track; muting take 1 leaves only take 2's (0.125, 0).
        ok("addTake", "trackId", 1, "takeId", 1, "url", wav("a.wav", 100, 0.25f, 0.25f), "micType", 1);
        ok("addTake", "trackId", 1, "takeId", 2, "url", wav("b.wav", 100, 0.125f, 0f), "micType", 1);
        for (int take = 1; take <= 2; take++) {
            ok("setTrimmedTimeTake", "trackId", 1, "takeId", take, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(100));
        }
        ok("setMute", "trackId", 1, "takeId", 1, "mute", true);
        assertFrame(play(0), 50, 0.125f, 0f);
    }

    @Test
    public void takesWhoseIdAndFileNameRunTogetherPlayTheirOwnFiles() throws Exception {
        // Take 1 of "12.wav" and take 11 of "2.wav" both read "112.wav" when run together.
        ok("addTrack", "trackId", 1, "url", "");
        // Each file played once gives (0.25 + 0.125, 0.25 - 0.125) = (0.375, 0.125); either file
        // played twice would give (0.5, 0.5) or (0.25, -0.25).
        ok("addTake", "trackId", 1, "takeId", 1, "url", wav("12.wav", 100, 0.25f, 0.25f), "micType", 1);
        ok("setTrimmedTimeTake", "trackId", 1, "takeId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(100));
        ok("addTrack", "trackId", 2, "url", "");
        ok("addTake", "trackId", 2, "takeId", 11, "url", wav("2.wav", 100, 0.125f, -0.125f), "micType", 1);
        ok("setTrimmedTimeTake", "trackId", 2, "takeId", 11, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(100));
        assertFrame(play(0), 50, 0.375f, 0.125f);
    }

    @Test
    public void metronomeClicksOnTheBeatWithItsAccentAndVolume() throws Exception {
        // At 5 ms the accented click adds 0.8 * 0.5 = 0.4 to the track's 0.25, giving 0.65; at 100
        // ms the 10 ms click is over, leaving 0.25.
        float[] out = playWithMetronome(4800, 4800);
        assertFrame(out, 5, 0.65f, 0.65f);
        assertFrame(out, 100, 0.25f, 0.25f);
        // The beat at 250 ms is a normal click, 0.5 * 0.5 = 0.25, plus 0.25; at 1005 ms a new
        // bar's accent (0.4) sounds after the track ended at 1000 ms, inside the 1024 ms output.
        assertFrame(out, 255, 0.5f, 0.5f);
        assertFrame(out, 1005, 0.4f, 0.4f);

        // With the metronome disabled and the other settings unchanged, 5 ms holds only the
        // track's 0.25.
        ok("setMetronomeData", "enable", false, "volume", 0.5, "beatTypeIndex", 1, "accentEnable", true, "countInNumber", 0, "bpm", 240.0);
        assertFrame(play(0), 5, 0.25f, 0.25f);
    }

    @Test
    public void metronomeTakesAClickShorterThanItsAccent() throws Exception {
        // The normal click is 2400 frames (50 ms) against the accent's 4800, and both beats still
        // sound as in the equal-length case.
        float[] out = playWithMetronome(2400, 4800);
        assertFrame(out, 5, 0.65f, 0.65f);
        assertFrame(out, 255, 0.5f, 0.5f);
    }

    /**
     * Plays 1 s of a (0.25, 0.25) track with the metronome on: clicks of the given lengths in frames,
     * 10 ms at 0.5 (normal) and 0.8 (accent), 4/4 at 240 bpm (a beat every 250 ms, the bar's first
     * accented), volume 0.5.
     */
    private float[] playWithMetronome(int clickFrames, int accentFrames) throws Exception {
        // Same 1 s (0.25, 0.25) track as the other metronome case; its 1024 ms output reaches the
        // 1005 ms frame.
        ok("addTrack", "trackId", 1, "url", wav("a.wav", 1000, 0.25f, 0.25f));
        ok("setTrimmedTimeTrack", "trackId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(1000));
        float[] click = new float[clickFrames];
        // Only the first 480 frames (10 ms) are nonzero, so the frame counts must be at least 480
        // or the fill throws.
        Arrays.fill(click, 0, 480, 0.5f);
        float[] accent = new float[accentFrames];
        Arrays.fill(accent, 0, 480, 0.8f);
        // Mono 32-bit float WAVs; each click is heard equally on left and right in the expected
        // frames.
        String normal = Wavs.write(folder.newFile("click.wav"), 3, 1, 48000, 32, Wavs.pcmFloat(click), false).getPath();
        String accented = Wavs.write(folder.newFile("accent.wav"), 3, 1, 48000, 32, Wavs.pcmFloat(accent), false).getPath();
        ok("setMetronomePath", "normalPath", normal, "accentPath", accented);
        ok("setMetronomeData", "enable", true, "volume", 0.5, "beatTypeIndex", 1, "accentEnable", true, "countInNumber", 0, "bpm", 240.0);
        return play(0);
    }

    @Test
    public void pitchCorrectionReportsTheMissingLibraryAndPlaybackGoesOn() throws Exception {
        ok("addTrack", "trackId", 1, "url", wav("a.wav", 100, 0.25f, 0.25f));
        ok("setTrimmedTimeTrack", "trackId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(100));
        // Pitch correction is switched on globally and for track 1 before its parameters are set.
        ok("setPitchCorrectionGlobalEnabled", "enable", true);
        ok("setPitchCorrectionTrackMode", "trackId", 1, "mode", 0);
        // The parameter calls answer errors with code "error", the message naming the unloaded
        // library, while the enable and mode calls above answer "success null".
        String reply = call("setPitchCorrectionGlobalParameters", "key", 0, "scale", 1, "freq", 440);
        assertTrue(reply, reply.startsWith("error error: Pitch correction is unavailable: libPitch could not be loaded"));
        assertTrue(call("setPitchCorrectionTrackParameters", "trackId", 1, "speed", 50, "depth", 80)
                .startsWith("error error: Pitch correction is unavailable"));
        // Latency reads 0 and playback is unchanged at 0.25, so the failed pitch stage adds
        // neither delay nor altered samples.
        assertEquals("success 0", call("getPitchCorrectionLatency"));
        assertFrame(play(0), 50, 0.25f, 0.25f);
        // Turns pitch correction back off after the check.
        ok("setPitchCorrectionGlobalEnabled", "enable", false);
    }

    @Test
    public void ambisonicTakesDecodeWithTheirSeparationAndDirection() throws Exception {
        // W 0.5 and Y 0.5: sound from the left.
        ok("addTrack", "trackId", 1, "url", wav("foa.wav", 100, 0.5f, 0.5f, 0f, 0f));
        // The four-channel file uses frame (0.5, 0.5, 0, 0); mode 0 gives (0.5, 0), matching (W +
        // Y) / 2 and (W - Y) / 2.
        ok("setTrimmedTimeTrack", "trackId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(100));
        ok("setSeparationEnhancementMode", "trackId", 1, "mode", 0);
        assertFrame(play(0), 50, 0.5f, 0f);
        // Mode 2 with the direction inverted gives (-0.25, 0.75); mode 5 is out of range and
        // refused with the message naming it.
        ok("setSeparationEnhancementMode", "trackId", 1, "mode", 2);
        ok("setAudioDirectionInverted", "trackId", 1, "inverted", true);
        assertFrame(play(0), 50, -0.25f, 0.75f);
        assertEquals("error INVALID_ARGUMENT: Invalid separation enhancement mode: 5",
                call("setSeparationEnhancementMode", "trackId", 1, "mode", 5));

        // Two file tracks, whose own takes both have id 0, decode in parallel, each in its own mode:
        // track 14 in the default strong one gives (0.25, 0.05), track 15 with it off (0.15, 0.05).
        ok("removeTrack", "trackId", 1);
        // In mode 0, track 15's (0.2, 0.1) gives (0.15, 0.05) by the same halves; with track 14's
        // (0.25, 0.05) the sum is (0.4, 0.1).
        ok("addTrack", "trackId", 14, "url", wav("q1.wav", 1000, 0.3f, 0.1f, 0f, 0f));
        ok("addTrack", "trackId", 15, "url", wav("q2.wav", 1000, 0.2f, 0.1f, 0f, 0f));
        for (int track = 14; track <= 15; track++) {
            ok("setTrimmedTimeTrack", "trackId", track, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(1000));
        }
        ok("setSeparationEnhancementMode", "trackId", 15, "mode", 0);
        float[] out = play(0);
        // Checking every 8 ms over the whole second catches any stretch where the two tracks'
        // decoding is mixed up.
        for (int ms = 0; ms < 1000; ms += 8) {
            assertFrame(out, ms, 0.4f, 0.1f);
        }
    }

    @Test
    public void objectTakesAreRenderedToStereoAndBinauralOnHeadphones() throws Exception {
        // A 13-channel object file in which only channels 2 and 12 are nonzero.
        float[] objects = new float[13];
        objects[2] = 0.5f; // the object at 90 degrees, on the left
        objects[12] = 0.5f; // the one overhead, in the middle
        ok("addTrack", "trackId", 1, "url", wav("obj.wav", 100, objects));
        ok("setTrimmedTimeTrack", "trackId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(100));
        // The overhead object's 0.5 is split equally to both sides at 0.5 * sqrt(0.5), about
        // 0.3536, so left is about 0.8536.
        float middle = (float) (0.5 * Math.sqrt(0.5));
        assertFrame(play(0), 50, 0.5f + middle, middle);

        // Routing to wired headphones; the binaural output is expected to hold the same frame as
        // the stereo one.
        ShadowAudioTrack.setRoutedDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build());
        float[] binaural = play(0);
        assertFrame(binaural, 50, 0.5f + middle, middle);
    }

    @Test
    public void micTypesAreKnownByIdAndUmTakesAreRaised() throws Exception {
        // Id 0 is UM and an unknown id such as 9 gives null.
        assertEquals(MicType.UM, MicType.fromId(0));
        assertNull(MicType.fromId(9));
        // Given a quad source, only UM keeps four channels; built-in and external files are mono.
        assertEquals(1, MicType.BUILT_IN.createFileConfig(ChannelCount.getQuad()).getChannelCount().getCount());
        assertEquals(4, MicType.UM.createFileConfig(ChannelCount.getQuad()).getChannelCount().getCount());
        assertEquals(1, MicType.EXTERNAL.createFileConfig(ChannelCount.getMono()).getChannelCount().getCount());

        ok("addTrack", "trackId", 1, "url", "");
        ok("addTake", "trackId", 1, "takeId", 1, "url", wav("um.wav", 100, 0.1f, 0.1f), "micType", 0);
        ok("setTrimmedTimeTake", "trackId", 1, "takeId", 1, "startTimeList", Arrays.asList(0), "endTimeList", Arrays.asList(100));
        // A UM take of 0.1 plays back as 0.5, five times its level.
        assertFrame(play(0), 50, 0.5f, 0.5f);
        assertEquals("error INVALID_ARGUMENT: Invalid mic type: 9",
                call("addTake", "trackId", 1, "takeId", 2, "url", "/x.wav", "micType", 9));
        assertEquals("error INVALID_ARGUMENT: Invalid argument for addTake", call("addTake", "trackId", 1));
    }
}
