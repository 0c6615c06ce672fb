/*
 * Converts an audio file into a WAV file of float stereo PCM at the default sample rate on a
 * background thread, reporting percentages to a listener and a final result code to a callback.
 * startConversion hands convertFile to the executor. convertFile reads the input's channel-count
 * field, copies inputs with 4 or 12 channels unchanged and rejects ones over ten minutes.
 * Otherwise it sets the shared fields channelCount, outputEncoding and expectedBytes and calls
 * decodeToWav, which opens track 0 with an extractor and decoder. runDecodeLoop then feeds and
 * drains the codec, reshapes each PCM chunk and writes it after a reserved header.
 */
package app.audio.wav;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import app.audio.format.ChannelLayout;
import app.audio.format.PcmEncoding;
import app.audio.format.SampleRate;

import app.pitch.AudioFiles;
import app.pitch.BackgroundExecutor;
import app.pitch.MainHandler;
import app.pitch.SpatialLog;

import lombok.SneakyThrows;

/**
 * Conversion state lives in public instance fields that each conversion overwrites, so two
 * conversions running on one instance share them.
 */
public class AudioConverter {

  /**
   * The result of converting process.
   */
  public enum ConversionResult {
    /**
     * Convert completed.
     */
    SUCCESS(0),
    /**
     * The audio file is too long to convert.
     */
    INVALID_FILE_TOO_LONG(1),
    /**
     * Any other error.
     */
    OTHER_ERROR(2);

    /**
     * Numeric value handed to ProgressCallback.onProgress: 0 for success, 1 for a too-long file, 2
     * for any other error.
     */
    public final int code;
    ConversionResult(int code) {
      this.code = code;
    }

    public static int getCode(ConversionResult result) {
      return result.code;
    }
  }

  /**
   * The interface to be called with the result code of the conversion.
   */
  public interface ProgressCallback {
    /**
     * Receives a ConversionResult code, not a percentage; percentages go to the ProgressListener
     * instead.
     */
    void onProgress(int status);
  }

  /**
   * Ten minutes, 600000 ms, compared in convertFile with the input's duration in milliseconds.
   */
  public static final int MAX_DURATION_MILLIS =
      (int) TimeUnit.MINUTES.toMillis(10L);

  public static final int DEFAULT_SAMPLE_RATE =
      SampleRate.getDefault().getHertz();
  public static final int DEFAULT_CHANNEL_COUNT =
      ChannelLayout.getDefault().getChannelCount();
  /**
   * 100000 µs, the longest each input or output dequeue in runDecodeLoop may block before giving
   * up for that pass.
   */
  public static final long BUFFER_TIMEOUT_US =
      TimeUnit.MILLISECONDS.toMicros(100); // 100 ms

  /**
   * Receives percentages on the main thread; when null, runDecodeLoop sends no progress.
   */
  public ProgressListener listener;
  public PcmEncoding outputEncoding;
  /**
   * Wall-clock time of the last progress post; a new one is sent only when more than 200 ms have
   * passed since.
   */
  public long lastProgressTime;
  /**
   * Predicted byte size of the converted data, used as the denominator of the progress percentage.
   */
  public int expectedBytes;
  /**
   * Target channel count of the output; while it is 0, decodeToWav takes the source track's count.
   */
  public int channelCount;

  public final byte[] convertEncoding(byte[] pcmData,
      PcmEncoding inEncoding, PcmEncoding outEncoding) {
    return app.pitch.PcmConverter.convertPcm(pcmData, inEncoding, outEncoding, 1f, ByteOrder.LITTLE_ENDIAN);
  }

  public final byte[] remixChannels(PcmEncoding outEncoding, byte[] pcmData,
      int inChannelCount, int targetChannelCount) {
    PcmConverter converter = new PcmConverter();
    // Called after the encoding conversion in runDecodeLoop, so the data is already in outEncoding
    // when it is remixed.
    return converter.convertChannels(
        outEncoding, pcmData, outputEncoding.getBitDepth(),
        inChannelCount, targetChannelCount);
  }

  /**
   * Start converting the input file into wav file with target parameters.
   * @param audioPath the audio file path to be converted.
   * @param targetPath path to save the result file.
   * @param listener listener of progress updates.
   * @param callback callback receiving the conversion result.
   */
  public void startConversion(
      final String audioPath,
      final String targetPath,
      final ProgressListener listener,
                       final ProgressCallback callback) {
    // Stored before the task starts so the decode loop on the worker thread can read it.
    this.listener = listener;
    // A header read failure or an over-long file calls the callback directly on the worker thread;
    // every other result is posted to the main handler.
    BackgroundExecutor.getInstance().execute(
        () -> convertFile(audioPath, callback, targetPath));
  }

  public final boolean decodeToWav(final String audioPath, final String targetPath) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(audioPath);
      // Only track 0 is read; runDecodeLoop later selects the same index.
      MediaFormat format = extractor.getTrackFormat(0);
      // Missing keys fall back to defaults; a missing duration becomes 0 and is rejected by the
      // check below.
      int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ?
          format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : DEFAULT_SAMPLE_RATE;
      int channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ?
          format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : DEFAULT_CHANNEL_COUNT;
      long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ?
          format.getLong(MediaFormat.KEY_DURATION) : 0L;
      String mime = format.containsKey(MediaFormat.KEY_MIME) ?
          format.getString(MediaFormat.KEY_MIME) : "";

      // convertFile sets this field to 2 beforehand, so the source count is adopted only when the
      // field is still 0.
      if (this.channelCount == 0)
        this.channelCount = channelCount;

      if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
        SpatialLog.error(audioPath + " is not an audio file:" + mime);
        return false;
      }
      // Rewrites the type both in the local variable, used to create the decoder, and in the
      // format passed to configure, so the two agree.
      if (mime.equals("audio/ffmpeg")) {
        mime = "audio/mpeg";
        format.setString(MediaFormat.KEY_MIME, mime);
      }

      if (durationUs <= 0) {
        SpatialLog.error(audioPath + " has an invalid duration:" + durationUs);
        return false;
      }

      // The inner finally releases the codec and the outer one the extractor, whether decoding
      // succeeds or throws.
      MediaCodec codec = MediaCodec.createDecoderByType(mime);
      try {
        codec.configure(format, null, null, 0);
        return runDecodeLoop(extractor, codec, targetPath, sampleRate, channelCount);
      } finally {
        codec.release();
      }
    } catch (IOException | RuntimeException e) {
      SpatialLog.error(e.getMessage());
      return false;
    } finally {
      extractor.release();
    }
  }

  public PcmEncoding getPcmEncoding(MediaFormat outputFormat) {
    int value = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) ?
          outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) : -1;
    // An absent key yields -1, which is passed to fromValue as it is.
    return PcmEncoding.fromValue(value);
  }

  @SneakyThrows
  public final boolean runDecodeLoop(MediaExtractor extractor, MediaCodec codec,
      String targetPath, int sampleRate, int channelCount) throws IOException {
    // Read before start; an output-format-changed event inside the loop replaces it for later
    // chunks.
    PcmEncoding encoding = getPcmEncoding(codec.getOutputFormat());

    codec.start();

    extractor.selectTrack(0);
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    try (BufferedOutputStream stream = new BufferedOutputStream(
        Files.newOutputStream(Paths.get(targetPath)))) {
      // Reserve room for the 44-byte WAV header, written after decoding.
      stream.write(new byte[44]);
      // Counts bytes after resampling and conversion, the same quantity expectedBytes predicts.
      long written = 0;
      boolean inputEos = false;
      boolean outputEos = false;
      long presentationTimeUs = 0;
      // Runs until the decoder emits a buffer flagged end of stream; input is fed only until the
      // extractor runs out.
      while (!outputEos) {
        long lastTime = System.currentTimeMillis();
        int inputIndex = inputEos ? -1 : codec.dequeueInputBuffer(BUFFER_TIMEOUT_US);
        if (inputIndex >= 0) {
          ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
          int dataSize = extractor.readSampleData(inputBuffer, 0);
          // A negative size means no samples remain, so an empty buffer carrying the end-of-stream
          // flag is queued, letting the decoder drain what it holds.
          if (dataSize < 0) {
            dataSize = 0;
            inputEos = true;
          } else {
            // Only real samples update the time, so the end-of-stream buffer reuses the last
            // sample's timestamp.
            presentationTimeUs = extractor.getSampleTime();
          }
          int flag = inputEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
          codec.queueInputBuffer(inputIndex, 0, dataSize, presentationTimeUs, flag);
          if (!inputEos) extractor.advance();
        }

        int outputBufferIndex = codec.dequeueOutputBuffer(info, BUFFER_TIMEOUT_US);
        if (outputBufferIndex >= 0) {
          ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
          int length = info.size;
          // Copying the bytes out lets the buffer go back to the codec at once, before the slower
          // conversion work.
          byte[] pcmData = new byte[length];
          outputBuffer.get(pcmData);

          outputBuffer.clear();
          codec.releaseOutputBuffer(outputBufferIndex, false);
          // The flag is checked after release, yet the final buffer's data is still processed and
          // written below.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            outputEos = true;

          if (length > 0) {
            // Each chunk is resampled to the default rate, then re-encoded to outputEncoding, then
            // remixed to the target channel count, in that order.
            pcmData = PcmConverter.resample(ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN),
                sampleRate, SampleRate.getDefault().getHertz(), channelCount, encoding);
            if (encoding != outputEncoding) {
              pcmData = convertEncoding(pcmData, encoding, outputEncoding);
            }
            if (channelCount != this.channelCount)
              pcmData = remixChannels(outputEncoding, pcmData, channelCount, this.channelCount);
            stream.write(pcmData);
            written += pcmData.length;
          }

          if (lastTime - lastProgressTime > 200 && listener != null) {
            // With 3,000,000 of 12,000,000 expected bytes written, 300,000,000 / 12,000,000 gives
            // 25; the product is a long because written is a long.
            int progress = (int) (100 * written / expectedBytes);
            MainHandler.getInstance().post(() -> notifyProgress(progress));
            lastProgressTime = System.currentTimeMillis();
          }
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // Output format is changed.
          MediaFormat format = codec.getOutputFormat();
          // Later chunks use the new rate, channel count and encoding; absent keys keep the
          // previous values.
          sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ?
              format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
          channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ?
              format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channelCount;
          encoding = getPcmEncoding(format);
          SpatialLog.error("output format has changed to " + codec.getOutputFormat());
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
          SpatialLog.debug("decoded has been finished");
        } else {
          SpatialLog.error("outputBufferIndex is less than zero but its " +
              "meanings is unknown:" + outputBufferIndex);
        }
      }
      codec.stop();
      extractor.release();

      // Flushing pushes buffered PCM into the file before the header is written through the path,
      // using the default rate, the target channel count and the output bit depth.
      stream.flush();
      AudioFiles.writeWavHeader(
          targetPath, DEFAULT_SAMPLE_RATE, this.channelCount, outputEncoding.getBitDepth());
      return true;
    }
  }

  public final void convertFile(String input, ProgressCallback callback, String targetPath) {
    File audio = new File(input);
    short channelCount;
    // Reads the two-byte little-endian channel-count field at offset 22 of a WAV header; failing
    // to read it ends with code 2.
    try (RandomAccessFile raf = new RandomAccessFile(audio, "r")) {
      // Channel count field of the WAV header.
      raf.seek(22L);
      byte[] buffer = new byte[2];
      raf.readFully(buffer);
      channelCount = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort();
    } catch (IOException e) {
      SpatialLog.error("Error reading input file: " + e.getMessage());
      callback.onProgress(ConversionResult.getCode(ConversionResult.OTHER_ERROR));
      return; // Exit without copying
    }
    // Inputs with 4 or 12 channels are copied byte for byte, never decoded or checked for length;
    // Files.copy without options fails if the target already exists, which ends in code 2.
    if (channelCount == 4 || channelCount == 12) {
      SpatialLog.debug("4-channel content detected. Copying file...");
      try {
        Files.copy(Paths.get(input), Paths.get(targetPath));
      } catch (IOException e) {
        SpatialLog.error("Error copying 4-channel file: " + e.getMessage());
        MainHandler.getInstance().post(() -> callback.onProgress(ConversionResult.getCode(ConversionResult.OTHER_ERROR)));
        return;
      }
      MainHandler.getInstance().post(
          () -> callback.onProgress(ConversionResult.getCode(ConversionResult.SUCCESS)));
      return; // Exit block if 4-channel content is copied
    }

    // The duration is in milliseconds: 600001 ms exceeds the limit and yields code 1.
    int duration = AudioFiles.getDurationMillis(audio);
    if (duration > MAX_DURATION_MILLIS) {
      callback.onProgress(ConversionResult.getCode(ConversionResult.INVALID_FILE_TOO_LONG));
      return;
    }
    // Every decoded file becomes stereo float output; these fields must be in place before
    // decodeToWav, whose decode loop reads them.
    channelCount = (short) ChannelLayout.STEREO.getChannelCount();
    this.channelCount = channelCount;
    outputEncoding = PcmEncoding.PCM_FLOAT;
    expectedBytes = AudioFiles.calculateDataSize(
        channelCount, DEFAULT_SAMPLE_RATE, outputEncoding.getBitDepth(), duration);

    // Decoding runs synchronously on this worker thread; the boolean becomes code 0 or 2.
    boolean result = decodeToWav(input, targetPath);
    MainHandler.getInstance().post(() -> callback.onProgress(
        result ? ConversionResult.getCode(ConversionResult.SUCCESS) :
            ConversionResult.getCode(ConversionResult.OTHER_ERROR)));
  }

  /**
   * Runs on the main thread through the posts made in runDecodeLoop.
   */
  public final void notifyProgress(int progress) {
    listener.onProgress(progress);
  }
}
