/*
 * Writes encoded video samples into a container through a native muxer handle. The constructor
 * creates the handle and throws when it comes back as 0. addVideoTrack then joins the format's
 * csd-0 and csd-1 buffers, stores width and height and registers the track, and writeSample
 * forwards each encoder output buffer with its offset, size, timestamp and key-frame flag. finish
 * and abort share one finished flag, so only the first of them reaches the native side.
 * setOrientation passes the stored width and height, which stay 0 until addVideoTrack has run.
 */
package app.export;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.gpac.GpacNativeApi;
import jp.co.draratro.hes.spatial.av.tool.plugin.local.gpac.Gpac;

public class GpacVideoMuxer {
    /**
     * Non-zero for the whole object lifetime, since the constructor throws otherwise; it is passed
     * to every native call.
     */
    private final long muxerHandle;
    private final GpacNativeApi nativeApi;

    private int trackId = -1;
    private int width;
    private int height;
    /**
     * Set by finish or abort; once it is true, both of them return at once.
     */
    private boolean finished;

    public GpacVideoMuxer(String url, String mime) throws IOException {
        this(Gpac.getInstance(), url, mime);
    }

    public GpacVideoMuxer(GpacNativeApi nativeApi, String url, String mime) throws IOException {
        this.nativeApi = nativeApi;
        this.muxerHandle = nativeApi.nativeMuxerCreate(url, mime);
        if (muxerHandle == 0) {
            throw new IOException("Failed to create GPAC muxer for " + mime);
        }
    }

    public int addVideoTrack(MediaFormat videoFormat) throws IOException {
        final String mime = videoFormat.getString(MediaFormat.KEY_MIME);
        if (mime == null) {
            Log.w("GpacVideoMuxer", "addVideoTrack: MediaFormat has no KEY_MIME, defaulting to AVC");
        }
        // Built first, so a format with no codec-specific data throws before width, height or
        // trackId change.
        byte[] csd = buildCodecSpecificData(videoFormat);
        width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

        trackId = nativeApi.nativeMuxerAddVideoTrack(muxerHandle, csd, width, height, mime);
        if (trackId < 0) {
            throw new IOException("Failed to add video track");
        }
        return trackId;
    }

    public void writeSample(ByteBuffer data, MediaCodec.BufferInfo info, boolean endOfStream) throws IOException {
        boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        int status = nativeApi.nativeMuxerWriteSample(
                muxerHandle, data, info.offset, info.size, info.presentationTimeUs, isKeyFrame, endOfStream);
        if (status != 0) {
            throw new IOException("Failed to write sample to GPAC muxer");
        }
    }

    public void finish() throws IOException {
        if (finished) return;
        int status = nativeApi.nativeMuxerFinish(muxerHandle);
        // Set before the status check, so a failed finish is not retried and a later abort does
        // nothing.
        finished = true;
        if (status != 0) {
            throw new IOException("Failed to finalize GPAC muxer");
        }
    }

    public void abort() {
        if (finished) return;
        finished = true;
        nativeApi.nativeMuxerAbort(muxerHandle);
    }

    public void setOrientation(int rotationDegrees) {
        nativeApi.nativeMuxerSetOrientation(muxerHandle, rotationDegrees, width, height);
    }

    private static byte[] buildCodecSpecificData(MediaFormat format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeCsdBuffer(out, format, "csd-0");
        writeCsdBuffer(out, format, "csd-1");

        if (out.size() == 0) {
            throw new IOException("Missing codec-specific data in video format");
        }

        return out.toByteArray();
    }

    private static void writeCsdBuffer(ByteArrayOutputStream out, MediaFormat format, String key) {
        if (!format.containsKey(key)) return;
        ByteBuffer bb = format.getByteBuffer(key);
        if (bb == null) return;
        // Reading a duplicate after rewinding it copies everything from 0 to the limit without
        // moving the format's own buffer position; the Buffer cast calls rewind through the base
        // type.
        ByteBuffer dup = bb.duplicate();
        ((Buffer) dup).rewind();
        byte[] tmp = new byte[dup.remaining()];
        dup.get(tmp);
        out.write(tmp, 0, tmp.length);
    }
}
