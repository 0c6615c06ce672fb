/*
 * Records frames drawn onto a MediaCodec input surface into an MPEG-4 file. The constructor
 * configures the encoder and starts a looper thread. The caller then sets the output path, which
 * creates the muxer and so must come before the first encoded sample, starts the codec, and posts
 * frameAvailable per frame. Each post makes the looper thread drain encoded output into the
 * MediaMuxer, starting the muxer on the first real sample. shutdown posts an end-of-stream
 * message, waits for the thread to finish draining and release the muxer, then stops the codec,
 * while a static active-instance field lets forceFinalize close the muxer if neither shutdown nor
 * release ran.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.pitch.SpatialLog;

import app.export.VideoCodecPolicy;

public class VideoEncoder {

    private static final String TAG = VideoEncoder.class.getName();

    private MediaMuxer mMediaMuxer;
    private String mOutFile;
    private EncoderThread mEncoderThread;
    private Surface mSurface;
    private MediaCodec mMediaCodec;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaFormat mMediaFormat;
    private int mWidth, mHeight, mBitRate, mFrameRate;
    private StopRecordCallback mStopRecordCallback;
    /**
     * Passed to VideoCodecPolicy.configureFormat together with size, bit rate and frame rate.
     */
    private static int IFRAME_INTERVAL = 1;
    /**
     * Wall-clock milliseconds of the corrected recording start; 0 means no sample has been written
     * yet, and drainEncoder sets it only once.
     */
    private long mRecordStartTimeStamp;
    private int mTrackIndex = -1;
    /**
     * Read when the muxer starts and passed to setOrientationHint, so it must be set before the
     * first sample is drained.
     */
    private int mRecordRotate = 0;

    /** エンコーダ遅延の上限 [ms]。 */
    private static final long MAX_ENCODER_LATENCY_MS = 5000;

    /**
     * 現在アクティブなVideoEncoderインスタンス。
     * 正常な終了処理を経ずにプロセスが終了する場合に、forceFinalize()でMuxerを停止・解放するために保持する。
     */
    private static volatile VideoEncoder sActiveInstance = null;

    /**
     * Returns only after the encoder thread's looper is running, so frameAvailable and shutdown
     * can be called at once; an IOException from codec creation is rethrown unchecked.
     */
    public VideoEncoder(VideoResolution resolution, VideoBitrate bitrate, int frameRate) {
        this.mWidth = resolution.getWidth();
        this.mHeight = resolution.getHeight();
        this.mBitRate = bitrate.getBitrate();
        this.mFrameRate = frameRate;
        try {
            SpatialLog.debug(TAG, " VideoEncoder initMediacodec");
            initMediaCodec();
        } catch (IOException e) {
            SpatialLog.debug(TAG,"VideoEncoder error "+e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void initMediaCodec() throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();

        final String codecMime = VideoCodecPolicy.getCodecName(mWidth, mHeight);
        mMediaFormat = MediaFormat.createVideoFormat(codecMime, mWidth, mHeight);
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        VideoCodecPolicy.configureFormat(mMediaFormat, mWidth, mHeight, mBitRate, mFrameRate, IFRAME_INTERVAL);

        // configure must precede createInputSurface, and both must precede start, which the caller
        // triggers later through start().
        mMediaCodec = MediaCodec.createEncoderByType(codecMime);
        mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mSurface = mMediaCodec.createInputSurface();
        mEncoderThread = new EncoderThread();
        mEncoderThread.start();
        // Blocks until the thread has built its handler; without this, an early getEncoderHandler
        // call would throw "not ready".
        mEncoderThread.waitUntilReady();
    }

    /**
     * Returns the surface made during construction; a new one is created only when the field was
     * cleared by shutdown or release.
     */
    public Surface getSurface() {
        if (mSurface == null) {
            mSurface = mMediaCodec.createInputSurface();
        }
        return mSurface;
    }

    public void setRecordRotate(int rotate){
        mRecordRotate = rotate;
    }

    public void start() {
        // After shutdown or release the codec is null, so this becomes a no-op.
        if (mMediaCodec != null) {
            SpatialLog.debug(TAG,"mediacodec start");
            mMediaCodec.start();
        }
    }

    public void frameAvailable() {
        SpatialLog.debug(TAG," frameAvailable");
        EncoderHandler handler = mEncoderThread.getEncoderHandler();
        // Draining runs on the encoder thread, not the caller's; this throws if that thread's
        // looper has already quit.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE));
    }

    public void setRecordPath(String path) {
        try {
            mOutFile = path;
            mMediaMuxer = new MediaMuxer(mOutFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Registers this instance so forceFinalize can close the muxer if the normal shutdown
            // path never runs.
            sActiveInstance = this;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setStopRecordCallback(StopRecordCallback callback) {
        mStopRecordCallback = callback;
    }

    /**
     * Owns the looper that handles encoder messages; mLock guards mReady, mEncoderHandler and
     * mFrameNum and is also the wait/notify monitor.
     */
    public class EncoderThread extends Thread{
        EncoderHandler mEncoderHandler;
        Object mLock = new Object();
        private volatile boolean mReady = false;
        /**
         * Counts frame messages whose drain wrote at least one sample; waitForFirstFrame waits for
         * it to reach 1.
         */
        int mFrameNum = 0;
        /**
         * Stays -1 until the first real sample adds the track and starts the muxer; shutdown
         * reports success as whether this changed.
         */
        int mVideoTrack = -1;

        @Override
        public void run() {
            SpatialLog.debug(TAG, "EncoderThread run "+Thread.currentThread().getName());
            Looper.prepare();
            // The handler is built before mReady is set, so a caller that sees ready always gets a
            // non-null handler.
            mEncoderHandler = new EncoderHandler(this,Looper.myLooper());
            synchronized (mLock) {
                mReady = true;
                mLock.notify();
            }
            // Blocks until shutdown quits the looper; afterwards readiness is cleared so later
            // posts fail fast.
            Looper.loop();
            synchronized (mLock) {
                mReady = false;
                mEncoderHandler = null;
            }

        }

        public void frameAvailable(){
            // A frame counts only when its drain produced output; frames still inside the encoder
            // do not wake waitForFirstFrame.
            if (drainEncoder()) {
                synchronized (mLock){
                    mFrameNum++;
                    mLock.notify();
                }
            }
        }

        /**
         * Polls with a zero timeout, looping until the codec has nothing ready or the
         * end-of-stream buffer is seen, and returns whether any sample reached the muxer.
         */
        private boolean drainEncoder() {
            SpatialLog.debug(TAG, " drainEncoder " + Thread.currentThread().getName());
            boolean wroteSample = false;
            while (true) {
                MediaCodec encoder = getMediaCodec(VideoEncoder.this);
                MediaCodec.BufferInfo bufferInfo = getBufferInfo(VideoEncoder.this);

                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 0);
                SpatialLog.debug(TAG,"drainEncoder encoderStatus " + encoderStatus);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER){
                    break;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format reported here carries the codec's output parameters and is the
                    // one later handed to addTrack.
                    mMediaFormat = getMediaCodec(VideoEncoder.this).getOutputFormat();
                } else if (encoderStatus < 0){

                } else {
                    ByteBuffer encoderOutputBuffer = getMediaCodec(VideoEncoder.this).getOutputBuffer(encoderStatus);
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +" was null");
                    }

                    // Codec-config buffers get size 0 so they are not written as samples; their
                    // data reaches the muxer through the output format.
                    if ((getBufferInfo(VideoEncoder.this).flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        getBufferInfo(VideoEncoder.this).size = 0;
                    }

                    if (getBufferInfo(VideoEncoder.this).size != 0) {
                        // 最初のサンプルで録画開始時刻を1回だけ記録し、エンコード遅延を差し引いて補正する。
                        if (getRecordStartTimeStamp(VideoEncoder.this) == 0) {
                            long rawBoot      = java.lang.System.currentTimeMillis();
                            long bootNs       = java.lang.System.nanoTime();
                            long monoNs       = android.os.SystemClock.elapsedRealtimeNanos();
                            long rawPtsMs     = getBufferInfo(VideoEncoder.this).presentationTimeUs / 1000;

                            // 両クロックとPTSの差分のうち、0以上で小さい方をエンコード遅延とする。
                            long diffBootMs = bootNs / 1000000 - rawPtsMs;
                            long diffMonoMs = monoNs / 1000000 - rawPtsMs;

                            // Takes the smaller non-negative difference, else diffBootMs. Example:
                            // nanoTime 100500 ms, elapsedRealtime 100520 ms, PTS 100480 ms gives
                            // diffBoot 20 and diffMono 40, so 20 is used and the start becomes
                            // currentTimeMillis minus 20. If both are negative, the negative
                            // diffBoot is chosen and clamped to 0 below.
                            long encoderLatencyMs = (diffMonoMs >= 0 && (diffBootMs < 0 || diffMonoMs <= diffBootMs))
                                    ? diffMonoMs : diffBootMs;
                            if (encoderLatencyMs < 0) {
                                encoderLatencyMs = 0;
                            }
                            // 安全上限チェック: 上限を超えるエンコーダ遅延は異常値とみなす
                            if (encoderLatencyMs > MAX_ENCODER_LATENCY_MS) {
                                SpatialLog.error(TAG,
                                        "encoder latency is too large, ignore correction: encoderLatencyMs=" + encoderLatencyMs +
                                        " maxEncoderLatencyMs=" + MAX_ENCODER_LATENCY_MS);
                                encoderLatencyMs = 0; // 補正なしで使用
                            }
                            long correctedStartMs = rawBoot - encoderLatencyMs;

                            setRecordStartTime(VideoEncoder.this, correctedStartMs);
                            SpatialLog.debug(TAG, "recording start time corrected: "
                                    + "recordStartTimeStamp=" + getRecordStartTimeStamp(VideoEncoder.this)
                                    + " encoderLatencyMs=" + encoderLatencyMs);
                        }

                        // Limits the buffer to the valid payload, offset to offset plus size,
                        // before it is written.
                        encoderOutputBuffer.position(getBufferInfo(VideoEncoder.this).offset);
                        encoderOutputBuffer.limit(getBufferInfo(VideoEncoder.this).offset
                                + getBufferInfo(VideoEncoder.this).size);
                        // The muxer can start only once the track is known, and the orientation
                        // hint must be set before start, so both happen on the first real sample.
                        if (mVideoTrack == -1){
                            mVideoTrack = getMediaMuxer(VideoEncoder.this).addTrack(getMediaFormat(VideoEncoder.this));
                            getMediaMuxer(VideoEncoder.this).setOrientationHint(getRecordRotate2(VideoEncoder.this));
                            getMediaMuxer(VideoEncoder.this).start();
                        }

                        getMediaMuxer(VideoEncoder.this).writeSampleData(mVideoTrack,
                                encoderOutputBuffer,
                                getBufferInfo(VideoEncoder.this));
                        SpatialLog.debug(TAG," mMediaMuxer writeSampleData");

                        wroteSample = true;
                    }

                    // Every dequeued buffer, config ones included, goes back to the codec,
                    // otherwise it would run out of output buffers.
                    encoder.releaseOutputBuffer(encoderStatus,false);

                    if ((getBufferInfo(VideoEncoder.this).flags &
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }

                }
            }
            return wroteSample;
        }

        public EncoderHandler getEncoderHandler() {
            synchronized (mLock)  {
                if (!mReady){
                    // Thrown both before the looper starts and after it has quit.
                    throw new RuntimeException("not ready");
                }
            }
            return mEncoderHandler;
        }

        public void waitUntilReady() {
            synchronized(mLock) {
                // Loops so a spurious wakeup cannot return early; interrupts are logged and the
                // wait continues.
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) {
                        SpatialLog.error("waitUntilReady", "InterruptedException e: " + ie);
                    }
                }
            }
        }

        /**
         * Runs on the encoder thread, so no frame drain can overlap it. Because drainEncoder also
         * returns when output is not yet ready, the loop keeps polling until the end-of-stream
         * flag appears; the looper is then told to quit, so run returns once this message
         * finishes.
         */
        public void shutdown() {
            getMediaCodec(VideoEncoder.this).signalEndOfInputStream();
            do {
                drainEncoder();
            } while ((getBufferInfo(VideoEncoder.this).flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
            Looper.myLooper().quit();
            getMediaMuxer(VideoEncoder.this).release();
            if (getStopRecordCallback(VideoEncoder.this) != null) {
                // Reports success only when a track was added, i.e. at least one sample was
                // written.
                getStopRecordCallback(VideoEncoder.this).onRecordSaveFinish(mVideoTrack != -1);
            }
        }

        /**
         * Blocks the caller until one frame message has produced written output; interrupts are
         * logged and the wait continues.
         */
        public void waitForFirstFrame() {
            synchronized (mLock) {
                while (mFrameNum < 1) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) {
                        SpatialLog.error("waitForFirstFrame", "InterruptedException e: " + ie);
                    }
                }
            }
        }
    }

    /**
     * The static accessors below take the instance explicitly and are used by the inner thread to
     * reach the encoder's state.
     */
    public static MediaMuxer getMediaMuxer(VideoEncoder videoEncoder){
        return  videoEncoder.mMediaMuxer;
    }

    public static MediaFormat getMediaFormat(VideoEncoder videoEncoder){
        return  videoEncoder.mMediaFormat;
    }
    public static MediaCodec getMediaCodec(VideoEncoder videoEncoder){
        return  videoEncoder.mMediaCodec;
    }
    public static MediaCodec.BufferInfo getBufferInfo(VideoEncoder videoEncoder){
        return  videoEncoder.mBufferInfo;
    }

    public static StopRecordCallback getStopRecordCallback(VideoEncoder videoEncoder){
        return  videoEncoder.mStopRecordCallback;
    }

    public static int getRecordRotate2(VideoEncoder videoEncoder){
        return  videoEncoder.mRecordRotate;
    }

    public static void setRecordStartTime(VideoEncoder videoEncoder, long time){
        videoEncoder.mRecordStartTimeStamp = time;
    }

    public static long getRecordStartTimeStamp(VideoEncoder videoEncoder){
        return  videoEncoder.mRecordStartTimeStamp;
    }

    /**
     * Returns 0 until the first sample has been written, then the latency-corrected wall-clock
     * start.
     */
    public long getRecordTime() {
        return getRecordStartTimeStamp(this);
    }

    public int getRecordRotate() {
        return getRecordRotate2(this);
    }

    public static void setMediaFormat(VideoEncoder videoEncoder,MediaFormat format){
        videoEncoder.mMediaFormat = format;
    }

    /**
     * The join waits until the thread has drained to end-of-stream, released the muxer and fired
     * the callback, and only then are the codec and surface freed. A second call throws, because
     * the thread's handler is no longer ready.
     */
    public void shutdown() {
        EncoderHandler handler = mEncoderThread.getEncoderHandler();
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SHUTDOWN));
        try {
            mEncoderThread.join();
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        }

        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
        mSurface = null;
        // Cleared here because the muxer has already been released by the thread, so forceFinalize
        // must not touch it.
        sActiveInstance = null; // 正常なMuxer release経由であることを示す
    }

    /**
     * 正常な終了処理を経ずにプロセスが終了する場合の緊急保存メソッド。
     *
     * アクティブなインスタンスのMuxerをstop()+release()し、MediaCodecも停止・解放する。
     * 正常終了経由（shutdown()/release()）の場合はsActiveInstance==nullなのでno-op。
     */
    public static synchronized void forceFinalize() {
        VideoEncoder inst = sActiveInstance;
        if (inst == null) return;
        // With the method synchronized, clearing the field first makes any repeated or concurrent
        // call return at once.
        sActiveInstance = null; // 二重呼び出しを防ぐ

        SpatialLog.debug(TAG, "forceFinalize: emergency video save on app kill");
        // Each step has its own try block so a failing muxer stop still lets release and the codec
        // cleanup run.
        try {
            if (inst.mMediaMuxer != null) {
                inst.mMediaMuxer.stop();
            }
        } catch (Exception e) {
            SpatialLog.error(TAG, "forceFinalize stop error: " + e.getMessage());
        }
        try {
            if (inst.mMediaMuxer != null) {
                inst.mMediaMuxer.release();
                inst.mMediaMuxer = null;
            }
        } catch (Exception e) {
            SpatialLog.error(TAG, "forceFinalize release error: " + e.getMessage());
        }
        try {
            if (inst.mMediaCodec != null) {
                inst.mMediaCodec.stop();
                inst.mMediaCodec.release();
                inst.mMediaCodec = null;
            }
        } catch (Exception e) {
            SpatialLog.error(TAG, "forceFinalize codec release error: " + e.getMessage());
        }
        SpatialLog.debug(TAG, "forceFinalize: complete");
    }

    /**
     * Frees the codec and muxer without draining pending output or calling the stop callback; both
     * fields are nulled, so repeated calls skip them.
     */
    public void release() {
        if (mMediaCodec != null){
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mMediaMuxer != null){
            mMediaMuxer.release();
            mMediaMuxer = null;
        }
        mStopRecordCallback = null;
        mSurface = null;
        sActiveInstance = null; // 正常経路であることを示す（forceFinalize無効化）
    }

    public static String getTag(){
        return TAG;
    }

    /**
     * Messages go to the thread through a weak reference; if the thread has been collected, the
     * message is dropped.
     */
    public class EncoderHandler extends Handler{
        public static final int MSG_FRAME_AVAILABLE = 0;
        public static final int MSG_SHUTDOWN = 1;


        WeakReference<EncoderThread> mWeakReference;
        public EncoderHandler(EncoderThread encoderThread,Looper looper) {
            super(looper);
            mWeakReference = new WeakReference<>(encoderThread);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mWeakReference.get() != null){
                switch (msg.what){
                    case MSG_FRAME_AVAILABLE:{
                        mWeakReference.get().frameAvailable();
                        break;
                    }
                    case MSG_SHUTDOWN:{
                        mWeakReference.get().shutdown();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Called on the encoder thread after the muxer is released.
     */
    public interface StopRecordCallback {
        void onRecordSaveFinish(boolean succeeded);
    }

}
