/*
 * Copies the video track of a media file into a new MP4 and adds an AAC audio track encoded from a
 * WAV file of 32-bit float samples, both cut to an optional millisecond clip range. merge runs
 * process on a background executor, and process registers both muxer tracks before any samples are
 * written. writeVideoData then copies compressed video samples unchanged, and writeAudioData
 * converts the float PCM to 16-bit, feeds it through a MediaCodec AAC encoder and writes what
 * comes out. Progress runs from 0 to 10 during video and from 10 to 100 during audio, and is
 * posted to the main thread. A shared atomic flag set by cancel is polled between steps; when it
 * is seen, process deletes the output and reports failure.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import app.audio.wav.ExportCancelledException;
import app.audio.wav.ProgressListener;
import app.audio.wav.WaveFileHeader;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.pitch.BackgroundExecutor;
import app.pitch.MainHandler;
import app.pitch.PcmConverter;
import app.pitch.SpatialLog;

/**
 * Class for video and audio merging operation.
 */
public class VideoExport {
    /**
     * Starting capacity of the video sample buffer, 1 MiB; writeVideoData grows it when a sample
     * does not fit.
     */
    private static final int BYTE_SIZE = 1024 * 1024;
    /**
     * Requested AAC bit rate in bits per second, set by createAudioFormat for both the muxer track
     * and the encoder.
     */
    private static final int DEFAULT_BIT_RATE = 256_000;
    // The number of samples to prime the AAC encoder before writing is done.
    private static final int AAC_ENCODER_PRIMING_SAMPLES = 2048;
    /**
     * Samples per AAC-LC frame; with 2048 priming samples, writeAudioData drops the first 2048 /
     * 1024 = 2 non-empty encoded frames.
     */
    private static final int AAC_FRAME_SAMPLES = 1024;

    /**
     * Returns false on cancellation, on an IOException, when no video track or duration is found,
     * or when stopping the muxer fails. clipBegin and clipEnd are milliseconds; a clipEnd of
     * Long.MAX_VALUE means the end of the video track.
     */
    private boolean process(String inputFile, String pcmFile, String outputFile, long clipBegin, long clipEnd) {
        boolean isSuccess = true;
        boolean isMuxerStarted = false;
        MediaMuxer muxer = null;
        MediaExtractor video = null;
        try {
            checkCancellation();
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            video = new MediaExtractor();
            video.setDataSource(inputFile);
            int videoTrack = selectVideoTrack(video);
            if (videoTrack < 0) {
                SpatialLog.error(TAG, "No video track found in " + inputFile);
                return false;
            }
            final MediaFormat format = video.getTrackFormat(videoTrack);
            final int orientation;
            // The source rotation is carried over as an orientation hint; a missing key is taken
            // as 0.
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                orientation = format.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                orientation = 0;
            }
            muxer.setOrientationHint(orientation);

            if (clipEnd == Long.MAX_VALUE) {
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // KEY_DURATION is in microseconds, so dividing by MICROS_PER_MILLIS gives the
                    // millisecond unit the clip bounds use, e.g. 12,345,678 us becomes 12345 ms.
                    clipEnd = format.getLong(MediaFormat.KEY_DURATION) / MICROS_PER_MILLIS;
                } else {
                    SpatialLog.error(TAG, "No video duration in format info");
                    return false;
                }
            }

            // The video format is reused unchanged because its samples are copied without
            // re-encoding.
            int videoFormatIndex = muxer.addTrack(format);
            final File wavFile = new File(pcmFile);
            final WaveFileHeader pcmHeader = WaveFileHeader.readFromFile(wavFile);
            MediaFormat outputFormat = createAudioFormat(pcmHeader.getSampleRate(), pcmHeader.getChannels());
            // AAC-LC with the sample rate and channel count of the WAV file.
            final byte[] codecSpecific = createAacCodecSpecificData(pcmHeader.getSampleRate(), pcmHeader.getChannels());
            // The config is supplied at addTrack time because writeAudioData skips the encoder's
            // own codec-config buffer.
            outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(codecSpecific));
            int audioFormatIndex = muxer.addTrack(outputFormat);
            checkCancellation();

            muxer.start();
            // isMuxerStarted guards the stop call in the finally block, since stopping a muxer
            // that never started throws.
            isMuxerStarted = true;
            writeVideoData(video, muxer, videoTrack, videoFormatIndex, clipBegin, clipEnd);
            writeAudioData(muxer, pcmHeader, wavFile, audioFormatIndex, clipBegin, clipEnd);
            checkCancellation();

            notifyProgress(MAX_PROGRESS);
        } catch (ExportCancelledException e) {
            SpatialLog.debug(TAG, e.getMessage());
            isSuccess = false;
            try {
                Files.deleteIfExists(Paths.get(outputFile));
            } catch (IOException e1) {
                SpatialLog.warn(TAG, "Failed to delete the output file: " + e1.getMessage());
            }
        } catch (IOException e) {
            SpatialLog.error(TAG, "Export video error:" + e.getMessage());
            isSuccess = false;
        } finally {
            // Stopping finalises the file, and a failure here turns an otherwise successful export
            // into false; releases run whether or not earlier steps threw.
            if (isMuxerStarted) {
                try {
                    muxer.stop();
                } catch (IllegalStateException e) {
                    SpatialLog.warn(TAG, "Failed to stop muxer: " + e.getMessage());
                    isSuccess = false;
                }
            }
            if (muxer != null) {
                muxer.release();
            }
            if (video != null) {
                video.release();
            }
        }

        return isSuccess;
    }

    /**
     * Returns the index of the first track whose MIME type starts with video/, or -1 if none does.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Input and output are interleaved in one loop: each pass may queue one input buffer and then
     * tries to drain one output buffer, each wait bounded by ENCODE_TIME_OUT_US, until an output
     * buffer carries end-of-stream.
     */
    private void writeAudioData(MediaMuxer muxer, WaveFileHeader pcmHeader, File wavFile, int trackId, long clipBegin, long clipEnd) throws ExportCancelledException, IOException {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        boolean isEncoderStarted = false;
        try {
            MediaFormat format = createAudioFormat(pcmHeader.getSampleRate(), pcmHeader.getChannels());
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            isEncoderStarted = true;

            // Bytes per frame: sampleSize for the float source, sampleShortSize for the 16-bit
            // encoder input; stereo gives 8 and 4.
            final int sampleSize = FLOAT_SAMPLE_SIZE * pcmHeader.getChannels();
            final int sampleShortSize = SHORT_SAMPLE_SIZE * pcmHeader.getChannels();
            // Source bytes per microsecond: at 48000 Hz stereo, 4 * 2 * 48000 / 1,000,000 = 0.384.
            final float timeToByteRatio = 1.0f * FLOAT_SAMPLE_SIZE * pcmHeader.getChannels() * pcmHeader.getSampleRate() / MICROS_PER_SECOND;

            final long clipBeginInUs = clipBegin * MICROS_PER_MILLIS;
            final long clipDurationInUs = clipEnd * MICROS_PER_MILLIS - clipBeginInUs;
            long timeProcessedInUs = 0L;
            long inputByteProcessed = 0;
            // Duration of the priming samples, subtracted from output timestamps; at 48000 Hz,
            // 1,000,000 * 2048 / 48000 = 42666 us.
            final long encoderPrimingUs = MICROS_PER_SECOND * AAC_ENCODER_PRIMING_SAMPLES / pcmHeader.getSampleRate();
            int primingSkipFrames = AAC_ENCODER_PRIMING_SAMPLES / AAC_FRAME_SAMPLES;
            boolean sawInputEOS = false;
            boolean encodeOutputEnd = false;

            try (FileInputStream stream = new FileInputStream(wavFile);
                 FileChannel ch = stream.getChannel()) {
                // Skips the WAV header and seeks to the clip start; a clipBegin of 1000 ms at
                // 0.384 bytes per us skips 384,000 data bytes.
                ch.position(pcmHeader.getDataOffset() + (long) ((double) clipBeginInUs * timeToByteRatio));
                ByteBuffer inputSample = null;
                while (!encodeOutputEnd) {
                    checkCancellation();

                    if (!sawInputEOS) {
                        int inputBufIndex = encoder.dequeueInputBuffer(ENCODE_TIME_OUT_US);
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = encoder.getInputBuffer(inputBufIndex);
                            // The timestamp comes from the bytes queued so far, so it stays in
                            // step with the data actually fed to the encoder.
                            timeProcessedInUs = (long) (inputByteProcessed / timeToByteRatio);
                            // The encoder buffer holds 16-bit samples, so the float read buffer is
                            // sized for the same frame count at twice the bytes and is reallocated
                            // only when that count changes.
                            int remainingSamples = dstBuf.remaining() / sampleShortSize;
                            if (inputSample == null || inputSample.capacity() != (remainingSamples * sampleSize)) {
                                inputSample = ByteBuffer.allocateDirect(remainingSamples * SHORT_SAMPLE_SIZE * pcmHeader.getChannels() * 2).order(ByteOrder.LITTLE_ENDIAN);
                            }
                            inputSample.clear();
                            ch.read(inputSample);
                            inputSample.flip();

                            // Caps the chunk at the bytes left in the clip; a zero or negative
                            // result, at end of file or end of clip, queues an empty end-of-stream
                            // buffer instead.
                            int size = Math.min(inputSample.remaining(), (int) (timeToByteRatio * (clipDurationInUs - timeProcessedInUs)));
                            if (size > 0) {
                                convertFloatToShort(inputSample, dstBuf, size);
                                // Converting float to 16-bit halves the byte count, so size /
                                // SHORT_SAMPLE_SIZE is the number of bytes filled in dstBuf.
                                encoder.queueInputBuffer(inputBufIndex, 0, size / SHORT_SAMPLE_SIZE, timeProcessedInUs, 0);
                            } else {
                                encoder.queueInputBuffer(inputBufIndex, 0, 0, timeProcessedInUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEOS = true;
                            }
                            inputByteProcessed += size;
                            if (!sawInputEOS) {
                                // Maps audio time onto 10..100; halfway through the clip gives 90
                                // * 0.5 + 10 = 55.
                                int progress = (int) (MAX_AUDIO_PROGRESS * timeProcessedInUs / clipDurationInUs + MAX_VIDEO_PROGRESS);
                                notifyProgress(progress);
                            }
                        }
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int encoderStatus = encoder.dequeueOutputBuffer(info, ENCODE_TIME_OUT_US);
                    try {
                        // End-of-stream only ends the loop after this pass, so a flagged data
                        // buffer is still written below.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            SpatialLog.debug(TAG, "encodeOutputEnd");
                            encodeOutputEnd = true;
                        }

                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            SpatialLog.debug(TAG, "Skip writing CSD");
                        } else if (encoderStatus >= 0) {
                            ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);
                            boolean encoderDrainEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            // The first two non-empty frames hold priming output and are dropped;
                            // later frames are shifted back by encoderPrimingUs and clamped at 0.
                            if (primingSkipFrames > 0 && info.size > 0 && !encoderDrainEnd) {
                                primingSkipFrames--;
                            } else {
                                info.presentationTimeUs = Math.max(0, info.presentationTimeUs - encoderPrimingUs);
                                muxer.writeSampleData(trackId, encodedData, info);
                            }
                        }
                    } finally {
                        // Each dequeued output buffer is handed back to the codec even if writing
                        // it throws.
                        if (encoderStatus >= 0) {
                            encoder.releaseOutputBuffer(encoderStatus, false);
                        }
                    }
                }
            }
        } finally {
            // Stop failures are only logged here, and release runs in every case.
            if (isEncoderStarted) {
                try {
                    encoder.stop();
                } catch (IllegalStateException e) {
                    SpatialLog.warn(TAG, "Failed to stop codec: " + e.getMessage());
                }
            }
            encoder.release();
        }
    }

    /**
     * The extractor seeks to the key frame at or before clipBegin, and samples are written until
     * the source ends or a sample lies past clipEnd.
     */
    private void writeVideoData(MediaExtractor video, MediaMuxer muxer, int inputTrack, int outputTrack, long clipBeginInMillis, long clipEndInMillis) throws ExportCancelledException {
        video.selectTrack(inputTrack);
        long clipBeginInUs = clipBeginInMillis * MICROS_PER_MILLIS;
        video.seekTo(clipBeginInUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Frames before the clip start get negative times, which the muxer hides with an edit list.
        // Before Android 11 it refuses them, so there times count from that key frame.
        long baseTimeUs = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ? Math.min(clipBeginInUs, video.getSampleTime()) : clipBeginInUs;
        ByteBuffer buffer = ByteBuffer.allocateDirect(BYTE_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The clip length is used only to scale video progress into 0..10.
        long durationUs = (clipEndInMillis - clipBeginInMillis) * MICROS_PER_MILLIS;
        while (true) {
            checkCancellation();
            int sampleSize;
            // Reads one sample and grows the buffer until it fits: doubled on the exception, or
            // sized to the reported length if that exceeds capacity.
            while (true) {
                buffer.clear();
                try {
                    sampleSize = video.readSampleData(buffer, 0);
                } catch (IllegalArgumentException e) {
                    // Buffer is insufficient for size of sample data. Re-allocate it with x2 size.
                    buffer = ByteBuffer.allocateDirect(buffer.capacity() * 2);
                    continue;
                }

                if (sampleSize <= buffer.capacity()) {
                    break;
                }
                buffer = ByteBuffer.allocateDirect(sampleSize);
            }

            // A negative size means the extractor has no more samples.
            if (sampleSize < 0) {
                break;
            }

            long sampleTimeUs = video.getSampleTime();
            // A sample timed exactly at clipEnd is still written; only later ones stop the copy.
            if (sampleTimeUs > clipEndInMillis * MICROS_PER_MILLIS) {
                break;
            }

            int mediaExtractorFlags = video.getSampleFlags();
            int mediaCodecFlags = mediaExtractorFlags;
            // Extractor and codec flags differ, so a sync sample is marked only as a key frame,
            // and other flags pass through as they are.
            if ((mediaExtractorFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                mediaCodecFlags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }

            info.offset = 0;
            info.size = sampleSize;
            info.presentationTimeUs = video.getSampleTime() - baseTimeUs;
            info.flags = mediaCodecFlags;
            muxer.writeSampleData(outputTrack, buffer, info);

            video.advance();

            // Scales elapsed clip time to 0..10; for example, 3 s into a 6 s clip gives 5.
            notifyProgress((int) (MAX_VIDEO_PROGRESS * info.presentationTimeUs / durationUs));
        }
    }

    /**
     * Reads size bytes of floats from the start of buffer and writes one short per float from the
     * start of dstBuf, using PcmConverter.toPcm16 for each sample.
     */
    private void convertFloatToShort(ByteBuffer buffer, ByteBuffer dstBuf, int size) {
        buffer.position(0);
        dstBuf.position(0);
        int processedSamples = size / FLOAT_SAMPLE_SIZE;
        for (int i = 0; i < processedSamples; i++) {
            dstBuf.putShort(PcmConverter.toPcm16(buffer.getFloat()));
        }
    }

    /**
     * Builds the AAC AudioSpecificConfig: 5 bits of object type, 4 bits of rate index, 4 bits of
     * channel count, then 3 zero bits. For 48000 Hz stereo the index is 3, so (2 << 11) | (3 << 7)
     * | (2 << 3) = 0x1190, giving the bytes 0x11 and 0x90.
     */
    private static byte[] createAacCodecSpecificData(int sampleRate, int channelCount) {
        final int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        final int objectType = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                int bits = (objectType << 11) | (i << 7) | (channelCount << 3);
                return new byte[]{(byte) (bits >> 8), (byte) bits};
            }
        }
        // Rates outside the table are written out in full after the escape index 15.
        long bits = ((long) objectType << 35) | (15L << 31) | ((long) sampleRate << 7) | ((long) channelCount << 3);
        // The 24-bit rate makes the field 40 bits long, emitted as five bytes from the top.
        return new byte[]{(byte) (bits >> 32), (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
    }

    /**
     * The same settings configure the muxer track and the encoder, so both agree on rate,
     * channels, profile and bit rate.
     */
    private MediaFormat createAudioFormat(int sampleRate, int channelCount) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE);
        return format;
    }

    private void checkCancellation() throws ExportCancelledException {
        // compareAndSet clears the flag as it reads it, so one cancel call throws only once.
        if (mIsCancelled.compareAndSet(true, false)) {
            throw new ExportCancelledException("Cancelled muxAudioVideoForStereoWave");
        }
    }

    /**
     * May be called from any thread; it takes effect at the next check inside process.
     */
    public void cancel() {
        mIsCancelled.set(true);
    }

    /**
     * Clears any earlier cancel and then exports on the background executor. clip must hold
     * exactly two millisecond values, begin and end; otherwise the whole video is used. The result
     * is delivered on the main thread.
     */
    public void merge(String videoPath, String wavPath, String destinationPath, List<Integer> clip, ExportResultCallback callback) {
        mIsCancelled.set(false);
        BackgroundExecutor.getInstance().execute(() -> {
            long clipBegin = 0L;
            long clipEnd = Long.MAX_VALUE;
            if (clip != null && clip.size() == 2) {
                clipBegin = clip.get(0);
                clipEnd = clip.get(1);
            }

            boolean isSuccess = process(videoPath, wavPath, destinationPath, clipBegin, clipEnd);

            MainHandler.getInstance().post(() -> {
                callback.result(isSuccess);
            });
        });
    }

    private void notifyProgress(int progress) {
        // Skips updates within NOTIFY_TIME_INTERVAL_MS of the last one unless progress is
        // MAX_PROGRESS, so completion is always posted; the listener is read when the posted task
        // runs.
        if (System.currentTimeMillis() - mLastNotifyTime <= NOTIFY_TIME_INTERVAL_MS && progress != MAX_PROGRESS) {
            return;
        }
        mLastNotifyTime = System.currentTimeMillis();
        MainHandler.getInstance().post(() -> {
            if (mProgressCallback != null) {
                mProgressCallback.onProgress(progress);
            }
        });
    }

    public interface ExportResultCallback {
        void result(boolean isSuccess);
    }

    public void setProgressCallback(ProgressListener callback) {
        mProgressCallback = callback;
    }

    private static final long MICROS_PER_MILLIS = TimeUnit.MILLISECONDS.toMicros(1L);
    private static final long MICROS_PER_SECOND = TimeUnit.SECONDS.toMicros(1L);
    /**
     * Bounds each encoder dequeue wait to 100 ms, so cancellation is checked at least that often
     * while encoding.
     */
    private static final long ENCODE_TIME_OUT_US = TimeUnit.MILLISECONDS.toMicros(100L);
    private static final String TAG = VideoExport.class.getName();
    private static final int SHORT_SAMPLE_SIZE = 2;
    private static final int FLOAT_SAMPLE_SIZE = 4;
    /**
     * Progress split: video fills 0..10 and audio fills 10..100.
     */
    public static final int MAX_VIDEO_PROGRESS = 10;
    public static final int MAX_AUDIO_PROGRESS = 90;
    public static final int MAX_PROGRESS = 100;
    public static final long NOTIFY_TIME_INTERVAL_MS = 50L;
    /**
     * Set by cancel on any thread and consumed by checkCancellation on the export thread.
     */
    private final AtomicBoolean mIsCancelled = new AtomicBoolean(false);
    private ProgressListener mProgressCallback;
    /**
     * Time of the last posted progress; it starts at 0, so the first update always posts.
     */
    private long mLastNotifyTime;
}
