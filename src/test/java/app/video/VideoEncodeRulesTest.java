/*
 * Checks two rules the video export depends on. VideoCodecPolicy.resolveMimeType keeps HEVC only
 * for a UHD size and only when an HEVC encoder is registered, and gives AVC otherwise. The drain
 * test feeds four buffers to Robolectric's pass-through encoder and lets
 * VideoTransformReencoder.drainEncoder hand them to a GpacVideoMuxer until it reports EOS. It then
 * reads the output back as boxes, each a 4-byte size counting itself, a 4-byte type and a body.
 * The last test covers the muxer's failures and its abort.
 */
package app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.export.GpacVideoMuxer;
import app.export.VideoCodecPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The rules the video export rests on: codec choice, and encoder output through the GPAC muxer. */
@RunWith(RobolectricTestRunner.class)
public class VideoEncodeRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hevcIsUsedFromUhdUpOnlyWhereAnHevcEncoderExists() {
        // Registers an encoder claiming video/hevc at 3840x2160 with surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 3840, 2160))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        assertEquals("video/hevc", VideoCodecPolicy.resolveMimeType("video/hevc", 3840, 2160));
        assertEquals("video/avc", VideoCodecPolicy.resolveMimeType("video/hevc", 1920, 1080));
        // An AVC request stays AVC even at UHD.
        assertEquals("video/avc", VideoCodecPolicy.resolveMimeType("video/avc", 3840, 2160));
    }

    @Test
    public void hevcFallsBackToAvcWithoutAnHevcEncoder() {
        // This test registers no HEVC encoder, so even a UHD HEVC request falls back.
        assertEquals("video/avc", VideoCodecPolicy.resolveMimeType("video/hevc", 3840, 2160));
    }

    private static void queue(MediaCodec encoder, byte[] data, long ptsUs, int flags) {
        // Waits up to 1000 microseconds for an input buffer, copies the bytes in and queues them
        // with the given timestamp and flags.
        int index = encoder.dequeueInputBuffer(1000);
        encoder.getInputBuffer(index).put(data);
        encoder.queueInputBuffer(index, 0, data.length, ptsUs, flags);
    }

    /** The drain writes the encoder's format, the orientation and each frame; only the last frame ends the stream. */
    @Test
    public void drainedEncoderOutputReachesTheMuxerWithTrackOrientationAndFrameFlags() throws Exception {
        File out = new File(folder.getRoot(), "out.mp4");
        VideoTransformReencoder reencoder = new VideoTransformReencoder(null, out.getPath());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 180);
        // Robolectric's pass-through encoder reports the format it was configured with, as a device's
        // reports its parameter sets.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 1}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, 2}));
        reencoder.encoder = MediaCodec.createEncoderByType("video/avc");
        reencoder.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        reencoder.encoder.start();
        reencoder.muxer = new GpacVideoMuxer(out.getPath(), "video/avc");
        // The 90 turns up in the ornt box below.
        reencoder.outputRotation = 90;
        // The codec-config buffer yields no sample; only the three frames after it do.
        queue(reencoder.encoder, new byte[]{9, 9}, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        queue(reencoder.encoder, new byte[]{1, 1, 1}, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        queue(reencoder.encoder, new byte[]{2, 2}, 33_333, 0);
        queue(reencoder.encoder, new byte[]{3}, 66_666, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // At most 20 drains, stopping as soon as one reports EOS.
        for (int i = 0; i < 20 && reencoder.drainEncoder(info) != VideoTransformReencoder.DrainResult.EOS; i++) {
        }
        // completed is set before the release; the file read below must then exist, while the
        // abort in the last test leaves none.
        reencoder.completed = true;
        reencoder.releaseEncodePipeline();

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        List<String> boxes = new ArrayList<>();
        while (file.hasRemaining()) {
            int size = file.getInt();
            // size counts its own 4 bytes, so the payload holds the type and the body.
            byte[] payload = new byte[size - 4];
            file.get(payload);
            String type = new String(payload, 0, 4);
            byte[] body = Arrays.copyOfRange(payload, 4, payload.length);
            boxes.add(type + (type.equals("GPMX") ? " " + new String(body) : " " + Arrays.toString(body)));
        }
        // trak holds the width and height as 4-byte ints (0,0,1,64 is 320; 0,0,0,-76 read unsigned
        // is 180), then both csd buffers. Each smpl holds an 8-byte timestamp, a flag byte and the
        // frame bytes: 0,0,0,0,0,0,-126,53 is 0x8235, or 33333, and 0,0,0,0,0,1,4,106 is 0x01046A,
        // or 66666. The flag bytes 1, 0 and 2 mark the key frame, a plain frame and the last
        // frame, and done counts the 3 samples.
        assertEquals(Arrays.asList(
                "GPMX video/avc",
                "trak [0, 0, 1, 64, 0, 0, 0, -76, 0, 0, 0, 1, 103, 1, 0, 0, 0, 1, 104, 2]",
                "ornt [0, 0, 0, 90, 0, 0, 1, 64, 0, 0, 0, -76]",
                "smpl [0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1]",
                "smpl [0, 0, 0, 0, 0, 0, -126, 53, 0, 2, 2]",
                "smpl [0, 0, 0, 0, 0, 1, 4, 106, 2, 3]",
                "done [0, 0, 0, 3]"), boxes);
    }

    @Test
    public void theMuxerRefusesAFormatWithoutCodecDataAndAnAbortLeavesNoFile() throws Exception {
        File out = new File(folder.getRoot(), "aborted.mp4");
        GpacVideoMuxer muxer = new GpacVideoMuxer(out.getPath(), "video/avc");
        // A format without csd buffers is refused with IOException.
        assertThrows(IOException.class, () -> muxer.addVideoTrack(MediaFormat.createVideoFormat("video/avc", 320, 180)));
        muxer.abort();
        assertFalse(out.exists());
        // finish after an abort returns without throwing.
        muxer.finish();
        // A path whose parent directory does not exist fails in the constructor.
        assertThrows(IOException.class, () -> new GpacVideoMuxer(new File(folder.getRoot(), "no/dir.mp4").getPath(), "video/avc"));
    }
}
