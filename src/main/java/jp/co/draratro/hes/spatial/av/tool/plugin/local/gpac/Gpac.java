package jp.co.draratro.hes.spatial.av.tool.plugin.local.gpac;

import app.gpac.GpacNativeApi;

import java.nio.ByteBuffer;

/**
 * Wrapper around the GPAC native library.
 */
public final class Gpac implements GpacNativeApi {

    public static Gpac instance = null;
    /**
     * Read by notifyProgress on whichever thread the native code calls from; null turns progress
     * callbacks off.
     */
    public static ProgressListener progressListener;

    static {
        System.loadLibrary("GpacEngine");
    }

    /**
     * Gets or creates the shared instance.
     *
     * @return an instance of Gpac class.
     */
    public static synchronized Gpac getInstance() {
        // The synchronized method lets concurrent first calls create only one instance; writing
        // the public field directly skips that guard.
        if (instance == null) {
            instance = new Gpac();
        }
        return instance;
    }

    /**
     * Sets the progress listener to receive progress updates from the native code.
     *
     * @param listener The ProgressListener to receive progress callbacks.
     */
    public static void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * The listener interface for receiving updated progress information.
     */
    public interface ProgressListener {

        /**
         * onProgress will be called for each update.
         *
         * @param progress The progress value reported by the native code.
         */
        void onProgress(int progress);
    }

    /**
     * Muxes an IAMF audio file with an MP4 video file.
     *
     * @param audioInputFilePath Input audio file path.
     * @param videoInputFilePath Input video file path.
     * @param muxedOutputFilePath Output file path.
     * @param command Additional options.
     */
    public native int muxIamfWithMp4(String audioInputFilePath,
                                     String videoInputFilePath,
                                     String muxedOutputFilePath,
                                     String command);

    /**
     * Send a signal to muxer to stop the mux process.
     */
    public native void cancelMuxIamfWithMp4();

    // ============================================================
    // Native muxer
    // ============================================================

    @Override
    public native long nativeMuxerCreate(String outputFile, String outputFormat);

    /**
     * The handle in each method below is the value from nativeMuxerCreate; finish or abort ends
     * its use.
     */
    @Override
    public native int nativeMuxerAddVideoTrack(long handle, byte[] csdData,
                                              int width, int height, String codecMime);

    @Override
    public native int nativeMuxerWriteSample(long handle, ByteBuffer buffer,
                                            int trackIndex, int size, long timestampUs,
                                            boolean isKeyFrame, boolean isEndOfStream);

    @Override
    public native int nativeMuxerFinish(long handle);

    @Override
    public native void nativeMuxerAbort(long handle);

    @Override
    public native int nativeMuxerSetOrientation(long handle, int xDegrees, int yDegrees, int zDegrees);

    /**
     * Called by the native code to update progress.
     *
     * @param progress The progress value reported by the native code.
     */
    private static void notifyProgress(int progress) {
        // Copied to a local so a setProgressListener(null) between the check and the call cannot
        // cause a NullPointerException.
        ProgressListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(progress);
        }
    }
}
