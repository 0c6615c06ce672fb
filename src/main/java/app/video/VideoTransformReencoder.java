/*
 * Re-encodes a trimmed range of one video track. Samples from a MediaExtractor pass through a
 * MediaCodec decoder onto a surface, are drawn with OpenGL ES into an encoder input surface, and
 * the encoder's output goes to a GpacVideoMuxer writing outputPath. transformWithReencode builds
 * the pipeline in a fixed order and then calls decodeTrimmedFrames, which feeds the decoder on the
 * calling thread while a second thread runs runDrain to pull encoded output. The two threads share
 * the encoder, the muxer and its flags, and drainLock decides which thread releases them at the
 * end; static helpers pick sizes, find a software decoder and check an existing file's format.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.audio.wav.ProgressListener;
import app.export.GpacVideoMuxer;
import app.pitch.SpatialLog;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoBitrate;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoResolution;

public class VideoTransformReencoder {

    public static final String TAG = "h";
    /**
     * Timeout in microseconds (10 ms) for each dequeue call on the decoder and encoder, so no loop
     * turn blocks long before it checks cancellation or interruption again.
     */
    private static final int TIMEOUT_US = 10000;

    /**
     * Read from its current position by decodeTrimmedFrames; nothing here seeks it, so decoding
     * starts wherever the caller left it.
     */
    public final MediaExtractor extractor;
    public final String outputPath;
    /**
     * Set by cancel from any thread. transformWithReencode clears it at the start, so a cancel
     * issued before a run begins is discarded.
     */
    public final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Guards drainRunning and releaseRequested, which the calling thread in releaseDecodePipeline
     * and the drain thread in runDrain's finally both read and write.
     */
    public final Object drainLock = new Object();
    /**
     * True from just before the drain thread starts until runDrain's finally clears it; while
     * true, the encoder and muxer are in use on that thread.
     */
    public boolean drainRunning;
    /**
     * Set by releaseDecodePipeline when the drain thread is still running. runDrain reads and
     * clears it on exit, then releases the encode pipeline and deletes the deferred output.
     */
    public boolean releaseRequested;
    /**
     * File removed by deleteDeferredOutput, which only the deferred release path in runDrain
     * calls.
     */
    public String deferredOutputPath;

    public MediaCodec encoder;
    public MediaCodec decoder;
    public EglCore encoderSurface;
    public TextureRenderer oesTexture;
    public FrameSurface frameRenderer;
    public GpacVideoMuxer muxer;
    /**
     * Filled by drainEncoder on INFO_OUTPUT_FORMAT_CHANGED; transformWithReencode returns it and
     * treats null as failure.
     */
    public MediaFormat outputFormat;
    /**
     * Lets the release methods call stop only on a codec whose start succeeded.
     */
    public boolean encoderStarted = false;
    public boolean decoderStarted = false;
    /**
     * True once drainEncoder has added the track. Samples are refused before then, and the muxer
     * is finished only when this and completed are both true.
     */
    public boolean muxerStarted = false;
    /**
     * Set only after a run returns a format, so any failed or canceled run ends with muxer.abort.
     */
    public boolean completed = false;
    /** The output's display rotation, which matchesOutputFormat expects of the file: 90 when swapped. */
    public int outputRotation;

    public VideoTransformReencoder(MediaExtractor extractor, String outputPath) {
        this.extractor = extractor;
        this.outputPath = outputPath;
    }

    public void cancel() {
        canceled.set(true);
    }

    /**
     * compareAndSet reads and clears the flag in one atomic step, so one cancel raises exactly one
     * ReencodeCanceledException and later checks pass until cancel is called again.
     */
    public final void throwIfCanceled() throws ReencodeCanceledException {
        if (canceled.compareAndSet(true, false)) {
            throw new ReencodeCanceledException();
        }
    }

    /**
     * Runs a full trimmed re-encode and returns the encoder's output format, or null when
     * canceled. Other exceptions propagate, and HEVC encoder setup failures arrive as
     * HevcEncoderException. The finally always calls releaseDecodePipeline, which frees the
     * decoder and GL objects and either frees the encoder and muxer at once or leaves that to the
     * drain thread.
     */
    public MediaFormat transformWithReencode(
            String deferredOutputPath,
            MediaFormat inputFormat,
            boolean swapDimensions,
            long startTimeUs,
            long endTimeUs,
            EncodeParams params,
            String mime,
            ProgressListener progressListener)
            throws IOException {
        canceled.set(false);

        // Reset so releaseEncodePipeline aborts the muxer unless this run reaches its successful
        // return.
        completed = false;
        this.deferredOutputPath = deferredOutputPath;
        // Becomes 90 when swapping and 0 otherwise; drainEncoder hands it to muxer.setOrientation.
        outputRotation = rotationDegrees(swapDimensions);
        try {
            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Defaults to 0 when the input has no rotation key; it is passed unchanged to
            // drawFrame for each frame.
            int rotation = inputFormat.getInteger(MediaFormat.KEY_ROTATION, 0);
            String inputMime = inputFormat.getString(MediaFormat.KEY_MIME);

            // Size, bitrate, frame rate and I-frame interval all come from safeParams. For
            // example, if no AVC encoder supports 7680x4320, the output becomes 1920x1080 at 17.5
            // Mbps, 30 fps and a 1 s I-frame interval.
            EncodeParams safeParams = clampEncodeSize(params);
            int encOutWidth = safeParams.width;
            int encOutHeight = safeParams.height;
            MediaFormat outputFormat = MediaFormat.createVideoFormat(mime, encOutWidth, encOutHeight);
            // COLOR_FormatSurface makes the encoder take its input from the Surface that
            // createInputSurface returns below.
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, safeParams.bitrate);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, safeParams.frameRate);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, safeParams.iFrameInterval);

            // Each color key is copied only when the input declares it, so the encoder keeps the
            // input's color description where one exists.
            if (inputFormat.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                outputFormat.setInteger(MediaFormat.KEY_COLOR_STANDARD,
                        inputFormat.getInteger(MediaFormat.KEY_COLOR_STANDARD));
            }
            if (inputFormat.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
                outputFormat.setInteger(MediaFormat.KEY_COLOR_RANGE,
                        inputFormat.getInteger(MediaFormat.KEY_COLOR_RANGE));
            }
            if (inputFormat.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                outputFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER,
                        inputFormat.getInteger(MediaFormat.KEY_COLOR_TRANSFER));
            }

            // Checked before any codec is created; an early cancel returns null, and the finally
            // finds nothing to release.
            throwIfCanceled();

            Surface inputSurface;
            // MediaCodec requires this order: configure, then createInputSurface, then start.
            try {
                encoder = MediaCodec.createEncoderByType(mime);
                configureEncoder(encoder, outputFormat);
                inputSurface = encoder.createInputSurface();
                encoder.start();
                encoderStarted = true;
            } catch (IOException | RuntimeException e) {
                // Only an HEVC failure is wrapped, as an IOException subtype; for other mime types
                // the original exception is rethrown.
                if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
                    throw new HevcEncoderException(e);
                }
                throw e;
            }

            // The EGL context is made current on this thread, which also performs the renderer
            // setup, draws and buffer swaps that follow.
            encoderSurface = new EglCore(inputSurface);
            encoderSurface.makeCurrent();

            oesTexture = new TextureRenderer(safeParams.scaleAlgorithm);
            oesTexture.init();

            frameRenderer = new FrameSurface(oesTexture);
            // The first pair is the decoded input size and the second the encode size the frames
            // are drawn at.
            frameRenderer.setDimensions(width, height, encOutWidth, encOutHeight);

            decoder = MediaCodec.createDecoderByType(inputMime);
            SpatialLog.debug(
                    TAG,
                    "Reencode pipeline: decoder=" + decoder.getName() +
                            ", encoder=" + encoder.getName() +
                            ", inputMime=" + inputMime +
                            ", outputMime=" + mime +
                            ", inputSize=" + width + "x" + height +
                            ", outputSize=" + encOutWidth + "x" + encOutHeight +
                            ", scaleAlgorithm=" + safeParams.scaleAlgorithm +
                            ", renderPath=SurfaceTexture/OES"
            );
            // Decoded frames go to frameRenderer's Surface when renderFrame releases them with
            // render=true; they are never read here as ByteBuffers.
            configureDecoder(decoder, inputFormat, frameRenderer.getSurface());
            try {
                decoder.start();
                decoderStarted = true;
            } catch (MediaCodec.CodecException e) {
                SpatialLog.error(
                        TAG,
                        "Decoder start failed: codecName=" + decoder.getName() +
                                ", diagnosticInfo=" + e.getDiagnosticInfo() +
                                ", errorCode=" + e.getErrorCode() +
                                ", mime=" + inputMime +
                                ", inputSize=" + width + "x" + height,
                        e
                );
                // Only ERROR_INSUFFICIENT_RESOURCE leads to a software retry. The failed decoder
                // is released and the field set to null first, so the finally does not stop or
                // release it again if createSoftwareDecoder throws.
                if (e.getErrorCode() != MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE) {
                    throw e;
                }
                SpatialLog.warn(TAG, "Retrying decoder with software fallback");
                decoder.release();
                decoder = null;
                decoder = createSoftwareDecoder(inputMime, inputFormat);
                configureDecoder(decoder, inputFormat, frameRenderer.getSurface());
                try {
                    decoder.start();
                    decoderStarted = true;
                } catch (MediaCodec.CodecException softwareException) {
                    SpatialLog.error(
                            TAG,
                            "Software decoder start failed: codecName=" + decoder.getName() +
                                    ", diagnosticInfo=" + softwareException.getDiagnosticInfo() +
                                    ", errorCode=" + softwareException.getErrorCode(),
                            softwareException
                    );
                    throw softwareException;
                }
            }

            // Created just before decodeTrimmedFrames starts the drain thread, since drainEncoder
            // calls the muxer on the first format change.
            muxer = new GpacVideoMuxer(outputPath, mime);

            throwIfCanceled();
            decodeTrimmedFrames(
                    rotation,
                    swapDimensions,
                    startTimeUs, endTimeUs,
                    encOutWidth, encOutHeight, progressListener);

            // outputFormat is set only when the drain saw INFO_OUTPUT_FORMAT_CHANGED; a run
            // without one counts as failed.
            if (this.outputFormat == null) {
                throw new IllegalStateException("Failed to get output format");
            }
            completed = true;
            return this.outputFormat;
        } catch (ReencodeCanceledException e) {
            SpatialLog.debug(TAG, "transformWithReencode was canceled");
            return null;
        } finally {
            releaseDecodePipeline();
        }
    }

    /**
     * Feeds samples up to endTimeUs into the decoder and renders decoded frames into the encoder
     * surface, with times shifted so startTimeUs becomes 0. A second thread drains the encoder
     * meanwhile. On a normal end it signals encoder EOS and waits for the drain to reach EOS; on
     * any throwable it signals EOS, interrupts the drain, waits without requiring EOS and
     * rethrows.
     */
    public final void decodeTrimmedFrames(
            int rotation,
            boolean swapDimensions,
            long startTimeUs,
            long endTimeUs,
            int encOutWidth,
            int encOutHeight,
            ProgressListener progressListener)
            throws IOException, ReencodeCanceledException {
        MediaCodec.BufferInfo decodeBufferInfo = new MediaCodec.BufferInfo();
        // Used only for progress; zero or a negative value turns progress reporting off.
        long durationUs = endTimeUs - startTimeUs;
        CountDownLatch drainDone = new CountDownLatch(1);
        AtomicReference<Exception> drainError = new AtomicReference<>();
        AtomicBoolean drainSucceeded = new AtomicBoolean(false);

        // Drains the encoder output on its own thread while the decode loop runs.
        Thread drainThread = new Thread(() -> runDrain(drainSucceeded, drainError, drainDone),
                "VideoTransformReencoder-drain");
        // Set under the lock before start, so runDrain's finally always finds it true and clears
        // it exactly once.
        synchronized (drainLock) {
            drainRunning = true;
        }
        drainThread.start();

        boolean sawOutputEos = false;
        boolean inputEosQueued = false;
        // Holds the decoder output index of the newest frame before startTimeUs (-1 for none), so
        // the trim start can still show a frame when none falls exactly on it.
        int pendingFrameBuffer = -1;
        long pendingFramePtsUs = -1;
        try {
            while (!sawOutputEos) {
                // Once EOS is queued, no more input buffers are taken; -1 skips the input step.
                int inputIndex = inputEosQueued ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no samples left, so an empty buffer
                    // carrying EOS ends decoder input.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(
                                inputIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEosQueued = true;
                    } else {
                        long ptsUs = extractor.getSampleTime();
                        // The first sample past endTimeUs ends the input and is not advanced past;
                        // a sample exactly at endTimeUs is still decoded.
                        if (ptsUs > endTimeUs) {
                            decoder.queueInputBuffer(
                                    inputIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEosQueued = true;
                        } else {
                            decoder.queueInputBuffer(
                                    inputIndex, 0, sampleSize, ptsUs, 0);
                            extractor.advance();
                        }
                    }
                }

                // Cancellation is checked after both the input step and the output step of each
                // turn.
                throwIfCanceled();

                int outputIndex = decoder.dequeueOutputBuffer(decodeBufferInfo, TIMEOUT_US);
                if (outputIndex >= 0) {
                    long ptsUs = decodeBufferInfo.presentationTimeUs;
                    // Times are relative to the trim start. For example, start 2,000,000 µs and
                    // pts 2,033,333 µs give 33,333 µs.
                    long frameTimeUs = ptsUs - startTimeUs;
                    boolean isEos = (decodeBufferInfo.flags
                            & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    // Empty buffers, such as a bare EOS buffer, are released unrendered; their EOS
                    // flag is still handled below.
                    if (decodeBufferInfo.size == 0) {
                        decoder.releaseOutputBuffer(outputIndex, false);
                    } else if (frameTimeUs < 0) {
                        if (pendingFrameBuffer >= 0) {
                            decoder.releaseOutputBuffer(pendingFrameBuffer, false);
                        }
                        pendingFrameBuffer = outputIndex;
                        pendingFramePtsUs = ptsUs;
                    } else {
                        if (pendingFrameBuffer >= 0) {
                            // When the first in-range frame lies after the start, the held frame
                            // is drawn at time 0 so the output begins at the trim point. With
                            // start 1,000,000, a held frame at 980,000 and the next at 1,020,000,
                            // they are drawn at 0 and 20,000. A frame exactly at the start makes
                            // the held one unneeded.
                            if (frameTimeUs > 0) {
                                SpatialLog.debug(
                                        TAG,
                                        "Keep pre-roll frame at trim start: ptsUs=" + pendingFramePtsUs);
                                renderFrame(pendingFrameBuffer, 0, rotation, swapDimensions,
                                        encOutWidth, encOutHeight, durationUs, progressListener);
                                pendingFrameBuffer = -1;
                            } else {
                                decoder.releaseOutputBuffer(pendingFrameBuffer, false);
                                pendingFrameBuffer = -1;
                            }
                        }

                        renderFrame(outputIndex, frameTimeUs, rotation, swapDimensions,
                                encOutWidth, encOutHeight, durationUs, progressListener);
                    }

                    // When the decoder ends while a frame is still held, no frame at or after the
                    // start arrived, so the held one is drawn at 0 and the output is not empty.
                    if (isEos) {
                        if (pendingFrameBuffer >= 0) {
                            SpatialLog.debug(
                                    TAG,
                                    "Keep pre-roll frame at trim start: ptsUs=" + pendingFramePtsUs);
                            renderFrame(pendingFrameBuffer, 0, rotation, swapDimensions,
                                    encOutWidth, encOutHeight, durationUs, progressListener);
                            pendingFrameBuffer = -1;
                        }
                        sawOutputEos = true;
                    }
                }

                throwIfCanceled();
            }
        } catch (Throwable t) {
            encoder.signalEndOfInputStream();
            drainThread.interrupt();
            joinDrainThread(drainThread, drainDone, drainSucceeded, drainError, false, 30, TimeUnit.SECONDS);
            throw t;
        }
        // The EOS signal makes the encoder emit its final buffer, which the drain must reach for
        // the join to pass with requireCompleteEos true.
        encoder.signalEndOfInputStream();
        joinDrainThread(drainThread, drainDone, drainSucceeded, drainError, true, 30, TimeUnit.SECONDS);
    }

    /**
     * Waits up to timeout for drainDone, then up to 1 more second after an interrupt, and turns
     * the drain's outcome into an exception on this thread. Checks run in order: interruption,
     * timeout, still running, the drain's own error, then missing EOS. The drain's IOException,
     * ReencodeCanceledException or RuntimeException is rethrown as is; any other exception is
     * wrapped. A normal run finishes with count 0, no error and drainSucceeded true, and returns.
     */
    public static void joinDrainThread(
            Thread drainThread,
            CountDownLatch drainDone,
            AtomicBoolean drainSucceeded,
            AtomicReference<Exception> drainError,
            boolean requireCompleteEos,
            long timeout,
            TimeUnit timeoutUnit) throws IOException, ReencodeCanceledException {
        boolean timedOut = false;
        boolean interrupted = false;
        try {
            // runDrain checks the interrupt flag on each loop turn, so an interrupt stops it
            // within about one dequeue timeout.
            if (!drainDone.await(timeout, timeoutUnit)) {
                timedOut = true;
                drainThread.interrupt();
            }
        } catch (InterruptedException e) {
            interrupted = true;
            drainThread.interrupt();
        }
        try {
            // This second wait happens only while the thread is still running, giving it 1 second
            // after the interrupt before failure is reported.
            if (drainDone.getCount() != 0 && !drainDone.await(1, TimeUnit.SECONDS)) {
                drainThread.interrupt();
            }
        } catch (InterruptedException e) {
            interrupted = true;
            drainThread.interrupt();
        }
        if (interrupted) {
            // Restores the interrupt status that catching InterruptedException cleared, before
            // reporting the failure.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for encoder drain");
        }
        if (timedOut) {
            throw new IOException("Encoder drain timed out before EOS");
        }
        if (drainDone.getCount() != 0) {
            throw new IOException("Encoder drain did not stop after interruption");
        }

        Exception drainFailure = drainError.get();
        if (drainFailure instanceof IOException) {
            throw (IOException) drainFailure;
        }
        if (drainFailure instanceof ReencodeCanceledException) {
            throw (ReencodeCanceledException) drainFailure;
        }
        if (drainFailure instanceof RuntimeException) {
            throw (RuntimeException) drainFailure;
        }
        if (drainFailure != null) {
            throw new RuntimeException("Drain thread failed", drainFailure);
        }
        // drainSucceeded is set only on EOS, so a drain that stopped through an interrupt without
        // error fails here only when EOS was required.
        if (requireCompleteEos && !drainSucceeded.get()) {
            throw new IOException("Encoder drain stopped before EOS");
        }
    }

    /**
     * Outcome of one drainEncoder call; runDrain treats TRY_AGAIN and CONSUMED alike and stops
     * only on EOS.
     */
    public enum DrainResult { TRY_AGAIN, CONSUMED, EOS }

    /**
     * Body of the drain thread: calls drainEncoder until EOS or interruption and records a thrown
     * exception in drainError. Its finally marks the drain stopped under drainLock and takes over
     * any pending release request. It counts down drainDone last, so joinDrainThread sees
     * completion only after a deferred release has run.
     */
    public final void runDrain(
            AtomicBoolean drainSucceeded,
            AtomicReference<Exception> drainError,
            CountDownLatch drainDone) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                DrainResult result = drainEncoder(info);
                if (result == DrainResult.EOS) {
                    drainSucceeded.set(true);
                    break;
                }
            }
        } catch (Exception e) {
            drainError.set(e);
        } finally {
            try {
                boolean releasePipeline;
                synchronized (drainLock) {
                    drainRunning = false;
                    releasePipeline = releaseRequested;
                    releaseRequested = false;
                }
                // releaseDecodePipeline ran while this thread was still busy and left the encoder
                // and muxer to it, so they are released here and the deferred output is deleted.
                if (releasePipeline) {
                    releaseEncodePipeline();
                    deleteDeferredOutput();
                }
            } finally {
                drainDone.countDown();
            }
        }
    }

    /**
     * Releases the decoder buffer with render=true to send the frame to frameRenderer's surface,
     * then waits for it with awaitFrame(5000); a false result throws IllegalStateException. The
     * frame is then drawn with the rotation, stamped and swapped into the encoder input. An
     * interrupted wait skips the frame with a warning and does not throw.
     */
    public final void renderFrame(
            int outputIndex,
            long frameTimeUs,
            int rotation,
            boolean swapDimensions,
            int encOutWidth,
            int encOutHeight,
            long durationUs,
            ProgressListener progressListener) {
        decoder.releaseOutputBuffer(outputIndex, true);
        try {
            if (!frameRenderer.awaitFrame(5000)) {
                throw new IllegalStateException(
                        "Timeout waiting for decoded frame");
            }
        } catch (InterruptedException e) {
            SpatialLog.warn(TAG,"Frame dropped due to interruption, continue the process");
            return;
        }
        GLES20.glViewport(0, 0, encOutWidth, encOutHeight);
        frameRenderer.drawFrame(rotation, swapDimensions);
        // setPresentationTime takes nanoseconds, so 33,333 µs becomes 33,333,000 ns.
        encoderSurface.setPresentationTime(frameTimeUs * 1000);
        encoderSurface.swapBuffers();

        // Percent done from the relative time. For example, 1,500,000 of 3,000,000 µs gives 50;
        // values are capped at 100.
        if (durationUs > 0) {
            int progress = Math.min(
                    (int) (frameTimeUs * 100 / durationUs), 100);
            progressListener.onProgress(progress);
        }
    }

    /**
     * Handles one encoder output dequeue. A format change captures the format, adds the track,
     * sets the orientation and marks the muxer started; a second change throws. Other negative
     * indexes mean try again. Data is written only after the track exists, and EOS is returned
     * once a buffer carries the EOS flag, after its data is written.
     */
    public final DrainResult drainEncoder(MediaCodec.BufferInfo bufferInfo) throws IOException {
        int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);

        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return DrainResult.TRY_AGAIN;
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (muxerStarted) {
                throw new IllegalStateException("Format changed twice");
            }
            outputFormat = encoder.getOutputFormat();
            muxer.addVideoTrack(outputFormat);
            muxer.setOrientation(outputRotation);
            muxerStarted = true;
            return DrainResult.CONSUMED;
        } else if (outputIndex < 0) {
            return DrainResult.TRY_AGAIN;
        }

        ByteBuffer buffer = encoder.getOutputBuffer(outputIndex);
        if (buffer == null) {
            throw new IllegalStateException("Encoder output buffer was null");
        }

        // Zeroing the size keeps codec config buffers from being written as samples, while the
        // buffer is still released and its EOS flag still checked.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }

        boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (bufferInfo.size != 0) {
            if (!muxerStarted) {
                throw new IllegalStateException(
                        "Muxer hasn't started");
            }
            muxer.writeSample(buffer, bufferInfo, eos);
        }

        encoder.releaseOutputBuffer(outputIndex, false);

        return eos ? DrainResult.EOS : DrainResult.CONSUMED;
    }

    /**
     * Stops the encoder if it was started and releases it, then finishes or aborts the muxer.
     * Codec IllegalStateException and muxer IOException are logged so the rest of the release
     * continues, and fields are cleared in finally blocks. The drainLock handshake gives this
     * method to exactly one thread per run.
     */
    public final void releaseEncodePipeline() {
        if (encoder != null) {
            if (encoderStarted) {
                try {
                    encoder.stop();
                } catch (IllegalStateException e) {
                    SpatialLog.error(TAG,"Encoder stop failed", e);
                }
            }
            try {
                encoder.release();
            } catch (IllegalStateException e) {
                SpatialLog.error(TAG,"Encoder release failed", e);
            } finally {
                encoder = null;
                encoderStarted = false;
            }
        }

        if (muxer != null) {
            try {
                // A file is finalized only when a track was added and the run completed; every
                // other case aborts.
                if (muxerStarted && completed) {
                    muxer.finish();
                } else {
                    muxer.abort();
                }
            } catch (IOException e) {
                SpatialLog.error(TAG,"Muxer finalize failed", e);
            }
            muxer = null;
        }
        muxerStarted = false;
    }

    /**
     * Runs in transformWithReencode's finally on the calling thread. It releases the decoder, then
     * the frame surface, the texture renderer and the EGL core, and finally the encoder and muxer,
     * unless the drain thread still uses them.
     */
    public final void releaseDecodePipeline() {
        if (decoder != null) {
            if (decoderStarted) {
                try {
                    decoder.stop();
                } catch (IllegalStateException e) {
                    SpatialLog.error(TAG,"Decoder stop failed", e);
                }
            }
            try {
                decoder.release();
            } catch (IllegalStateException e) {
                SpatialLog.error(TAG,"Decoder release failed", e);
            } finally {
                decoder = null;
                decoderStarted = false;
            }
        }

        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }
        if (oesTexture != null) {
            oesTexture.release();
            oesTexture = null;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }

        boolean canReleaseEncoder;
        // The check and the flag are set under one lock, so exactly one of this thread and the
        // drain thread's finally releases the encoder. If the drain is still running,
        // releaseRequested becomes true and canReleaseEncoder false.
        synchronized (drainLock) {
            canReleaseEncoder = !drainRunning && !releaseRequested;
            if (drainRunning) {
                releaseRequested = true;
            }
        }
        if (canReleaseEncoder) {
            releaseEncodePipeline();
        }
        decoderStarted = false;
    }

    public boolean isReleaseRequested() {
        // True between a deferred request and the moment the drain thread's finally takes it.
        synchronized (drainLock) {
            return releaseRequested;
        }
    }

    /**
     * A missing file is not an error; an IOException is only logged.
     */
    public final void deleteDeferredOutput() {
        if (deferredOutputPath != null) {
            try {
                Files.deleteIfExists(Paths.get(deferredOutputPath));
            } catch (IOException e) {
                SpatialLog.warn(
                        TAG,
                        "Failed to delete deferred reencode output: " + e.getMessage()
                );
            }
        }
    }

    /**
     * Returns the first decoder in MediaCodecList order that is software only, lists mime ignoring
     * case and accepts the format; otherwise it throws IOException. ALL_CODECS also includes
     * codecs that REGULAR_CODECS leaves out.
     */
    public static MediaCodec createSoftwareDecoder(String mime, MediaFormat format)
            throws IOException {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (codecInfo.isEncoder() || !codecInfo.isSoftwareOnly()) continue;
            for (String type : codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                if (!codecInfo.getCapabilitiesForType(type).isFormatSupported(format)) continue;
                return MediaCodec.createByCodecName(codecInfo.getName());
            }
        }
        throw new IOException("No software decoder found for MIME type: " + mime);
    }

    /**
     * Requests operating rate 240 and priority 1 (best effort). On IllegalArgumentException or
     * CodecException it retries once at 30, and a second failure propagates. The keys are written
     * into the passed format, so the caller's format keeps them.
     */
    public final void configureDecoder(MediaCodec decoder, MediaFormat format, Surface surface) {
        format.setFloat(MediaFormat.KEY_OPERATING_RATE, 240.0f);
        format.setInteger(MediaFormat.KEY_PRIORITY, 1);
        try {
            decoder.configure(format, surface, null, 0);
        } catch (IllegalArgumentException | MediaCodec.CodecException e) {
            SpatialLog.warn(
                    TAG,
                    "Decoder configure with OPERATING_RATE=240.0 failed (" + e.getMessage() + ")" +
                            "; retrying with " + 30.0f + " fps");
            format.setFloat(MediaFormat.KEY_OPERATING_RATE, 30.0f);
            decoder.configure(format, surface, null, 0);
        }
    }

    /**
     * Same fallback as configureDecoder, applied to the encoder format, which keeps the final
     * operating rate afterwards.
     */
    public final void configureEncoder(MediaCodec encoder, MediaFormat outputFormat) {
        outputFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, 240.0f);
        outputFormat.setInteger(MediaFormat.KEY_PRIORITY, 1);
        try {
            encoder.configure(outputFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalArgumentException | MediaCodec.CodecException e) {
            SpatialLog.warn(
                    TAG,
                    "Encoder configure with OPERATING_RATE=240.0 failed (" + e.getMessage() + ")" +
                            "; retrying with " + 30.0f + " fps");
            outputFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, 30.0f);
            encoder.configure(outputFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
    }

    /**
     * Checks whether an existing file's format matches what a run with these settings would
     * produce: same mime, rotation 90 when swapping or 0 otherwise, display size equal to the
     * params size (swapped when shouldSwapDimensions), and the same frame rate. A missing frame
     * rate reads as -1 and fails. Example: params 1920x1080 with swap needs rotation 90 and stored
     * size 1920x1080, which orients to 1080x1920.
     */
    public static boolean matchesOutputFormat(
            MediaFormat actualFormat,
            boolean shouldSwapDimensions,
            EncodeParams params,
            String mime) {
        String actualMime = actualFormat.getString(MediaFormat.KEY_MIME);
        // A missing mime counts as a mismatch instead of throwing.
        if (actualMime == null || !mime.equals(actualMime)) return false;

        int rotation = actualFormat.getInteger(MediaFormat.KEY_ROTATION, 0);
        if (rotation != rotationDegrees(shouldSwapDimensions)) return false;

        android.util.Size orientedSize = getOrientedSize(actualFormat, rotation);
        int actualWidth = orientedSize.getWidth();
        int actualHeight = orientedSize.getHeight();
        int expectedWidth = shouldSwapDimensions ? params.height : params.width;
        int expectedHeight = shouldSwapDimensions ? params.width : params.height;
        if (actualWidth != expectedWidth || actualHeight != expectedHeight) return false;

        int actualFrameRate = actualFormat.getInteger(MediaFormat.KEY_FRAME_RATE, -1);
        return actualFrameRate == params.frameRate;
    }

    /**
     * Returns the display-oriented video size after applying the rotation metadata.
     *
     * <p>For 90 and 270 degree rotations, width and height are swapped.</p>
     */
    public static android.util.Size getOrientedSize(MediaFormat format, int rotation) {
        // For example, stored 1920x1080 with rotation 270 gives 1080x1920; a rotation of 180 keeps
        // the stored order.
        boolean swapDimensions = rotation == 90 || rotation == 270;
        int width = format.getInteger(swapDimensions ? MediaFormat.KEY_HEIGHT : MediaFormat.KEY_WIDTH);
        int height = format.getInteger(swapDimensions ? MediaFormat.KEY_WIDTH : MediaFormat.KEY_HEIGHT);
        return new android.util.Size(width, height);
    }

    /**
     * Converts the shouldSwapDimensions flag into the expected rotation in degrees.
     */
    public static int rotationDegrees(boolean shouldSwapDimensions) {
        return shouldSwapDimensions ? 90 : 0;
    }

    /**
     * Falls back to 1920x1080 when no AVC encoder supports the requested size.
     */
    public static EncodeParams clampEncodeSize(EncodeParams params) {
        // The size is checked against AVC encoders only. The fallback keeps scaleAlgorithm but
        // takes bitrate, frame rate and I-frame interval from forSize, dropping the caller's
        // values.
        if (isAvcSizeSupported(params.width, params.height)) {
            return params;
        }
        SpatialLog.warn(
                TAG,
                "AVC encoder does not support " + params.width + "x" + params.height +
                        "; falling back to 1080p"
        );
        return EncodeParams.forSize(1920, 1080, params.scaleAlgorithm);
    }

    /**
     * Checks whether at least one AVC encoder advertises support for the requested output size.
     */
    public static boolean isAvcSizeSupported(int width, int height) {
        // Any encoder listing AVC that accepts the size returns true. An IllegalArgumentException
        // from one codec's query is logged, and the search goes on.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (!codecInfo.isEncoder()) continue;
            for (String type : codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) continue;
                try {
                    MediaCodecInfo.VideoCapabilities caps =
                            codecInfo.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null && caps.isSizeSupported(width, height)) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    SpatialLog.warn(TAG, "isSizeSupported query failed for " + codecInfo.getName());
                }
            }
        }
        return false;
    }

    /**
     * IOException subtype thrown when creating, configuring or starting an HEVC encoder fails; the
     * original exception is kept as the cause.
     */
    public static final class HevcEncoderException extends IOException {
        public HevcEncoderException(Throwable cause) {
            super("Failed to initialize HEVC encoder", cause);
        }
    }

    /**
     * Immutable encoder settings: pixel size, bitrate in bits per second, frame rate and I-frame
     * interval in seconds. The five-argument constructor uses BILINEAR scaling.
     */
    public static class EncodeParams {
        public final int width;
        public final int height;
        public final int bitrate;
        public final int frameRate;
        public final int iFrameInterval;
        public final Interpolation scaleAlgorithm;

        public EncodeParams(int width, int height, int bitrate, int frameRate, int iFrameInterval) {
            this(width, height, bitrate, frameRate, iFrameInterval, Interpolation.BILINEAR);
        }

        public EncodeParams(int width, int height, int bitrate, int frameRate, int iFrameInterval,
                Interpolation scaleAlgorithm) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.iFrameInterval = iFrameInterval;
            this.scaleAlgorithm = scaleAlgorithm;
        }

        /**
         * The bitrate comes from VideoBitrate.getRecommendedBitrate for this resolution and frame
         * rate; the I-frame interval is fixed at 1.
         */
        public static EncodeParams fromResolution(VideoResolution resolution, int frameRate,
                Interpolation scaleAlgorithm) {
            return new EncodeParams(
                    resolution.getWidth(),
                    resolution.getHeight(),
                    VideoBitrate.getRecommendedBitrate(resolution, frameRate).getBitrate(),
                    frameRate,
                    1,
                    scaleAlgorithm);
        }

        public static EncodeParams forSize(int width, int height, Interpolation scaleAlgorithm) {
            // Scales the bitrate by the pixel count relative to 1080p, clamped to 17.5-50 Mbps.
            long scaledBitrate = (long) width * height * 17_500_000L / (1920L * 1080L);
            int bitrate = (int) Math.min(
                    Math.max(scaledBitrate, 17_500_000L),
                    50_000_000L);
            return new EncodeParams(width, height, bitrate, 30, 1, scaleAlgorithm);
        }

        /**
         * Same values forSize(1920, 1080, BILINEAR) would produce: 17.5 Mbps, 30 fps, 1 s I-frame
         * interval.
         */
        public static final EncodeParams DEFAULT = new EncodeParams(
                1920, 1080, 17_500_000, 30, 1);
    }
}
