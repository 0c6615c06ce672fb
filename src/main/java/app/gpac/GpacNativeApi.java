package app.gpac;

import java.nio.ByteBuffer;

/**
 * The native muxer of the GPAC engine, as GpacVideoMuxer drives it: a handle from
 * nativeMuxerCreate (0 on failure), one video track, samples, then finish or abort.
 */
public interface GpacNativeApi {

    /** Opens a muxer writing to outputFile for the codec MIME outputFormat; 0 on failure. */
    long nativeMuxerCreate(String outputFile, String outputFormat);

    /** Adds the video track from csd-0 followed by csd-1; a negative value on failure. */
    int nativeMuxerAddVideoTrack(long handle, byte[] csdData, int width, int height, String codecMime);

    /** Writes size bytes of buffer from the given offset as one sample; 0 when written. */
    int nativeMuxerWriteSample(long handle, ByteBuffer buffer, int trackIndex, int size, long timestampUs,
                               boolean isKeyFrame, boolean isEndOfStream);

    /** Completes the file and frees the handle; 0 when the file is complete. */
    int nativeMuxerFinish(long handle);

    /** Drops the file and frees the handle. */
    void nativeMuxerAbort(long handle);

    /** Sets the rotation of the video track in degrees, for its width and height. */
    int nativeMuxerSetOrientation(long handle, int xDegrees, int yDegrees, int zDegrees);
}
