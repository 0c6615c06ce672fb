package app.audio.wav;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import app.audio.format.ChannelCount;
import app.audio.format.FileEncoding;
import app.audio.format.SampleRate;

import app.pitch.ChannelUtilsKt;
import app.pitch.SpatialLog;

/**
 * Writes a floating-point array to the end of a .wav file.
 * WavFileWriter writes sample data by using the opened handle.
 * @constructor Prepares a .wav file to write samples with headers in wav format.
 * @param recordFile .wav file to be written sample data.
 * @param encoding [FileEncoding] to define the bit-depth and sample format for saved in the file.
 * @param channelCount [ChannelCount] to define the channel count of output file.
 * @param sampleRate [SampleRate] to define the sample rate of the output file.
 * @throws IOException if the file cannot be opened or written.
 */
public final class WavFileWriter implements Closeable {

  public final FileEncoding encoding;
  public final ByteBuffer buffer;
  public final long headerSize;
  public final FileChannel channel;
  /**
   * Byte index pointed by data size field.
   */
  public final long dataSizeOffset;
  /**
   * Byte index pointed by RIFF size field.
   */
  public final long riffSizeOffset;


  /**
   * Number of bytes to be written data sample.
   */
  public long bytesWritten;
  /**
   * The size limit of sample data. If written data size exceeds this limit,
   * sample data won't be written to the end of the wav file any more.
   */
  public long dataLimit = -1;
  /**
   * The number of bytes written in one second. (sample rate * block align)
   */
  public final long byteRate;
  /**
   * The number of bytes per sample frame over all channels.
   */
  public final int blockAlign;
  public final int bytesPerSample;

  public boolean closed;

  {
    // One 4096-byte little-endian buffer serves the header, samples and size fields, so these uses
    // must not overlap.
    buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
  }

  public WavFileWriter(
      File recordFile,
      FileEncoding encoding,
      ChannelCount channelCount,
      SampleRate sampleRate) throws IOException {
    this.encoding = encoding;
    int bitDepth;
    int audioFormat;
    // Only 32-bit float (format 3) and 16-bit integer (format 1) are accepted.
    switch (encoding) {
    case ENCODING_PCM_FLOAT:
      bitDepth = Float.BYTES * 8;
      audioFormat = 3; // WAVE_FORMAT_IEEE_FLOAT
      break;
    case ENCODING_PCM_16BIT:
      bitDepth = Short.BYTES * 8;
      audioFormat = 1; // WAVE_FORMAT_PCM
      break;
    default:
      throw new IllegalArgumentException(
          "Encoding " + encoding + " is not supported");
    }
    // Any existing file content is discarded.
    channel = FileChannel.open(
        recordFile.toPath(),
        StandardOpenOption.WRITE,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING);

    // On failure the channel is closed, and any close error is attached as suppressed.
    try {
      WaveFileHeader wavHeader = new WaveFileHeader(
          0,
          (short) channelCount.getCount(),
          sampleRate.getHertz(),
          (short) bitDepth,
          (short) audioFormat);
      wavHeader.writeTo(buffer);
      buffer.flip();
      headerSize = buffer.remaining();
      ChannelUtilsKt.writeFully(channel, buffer);

      riffSizeOffset = WaveFileHeader.getIdLength();
      dataSizeOffset = wavHeader.getDataSizeOffset();
      // Masked to read the 32-bit field as unsigned, keeping values above 2^31 − 1 positive.
      this.byteRate = (long) wavHeader.getByteRate() & 0xFFFFFFFFL;
      blockAlign = wavHeader.getBlockAlign() & 0xFFFF;
      bytesPerSample = bitDepth / 8;
    } catch (Exception e) {
      try {
        channel.close();
      } catch (IOException e2) {
        e.addSuppressed(e2);
      }
      throw e;
    }
  }

  /**
   * Writes sample data to the end of the wav file.
   * @param data Array of samples.
   */
  public final synchronized void writeSamples(float[] data) {
    // Null input is logged; writes after close are ignored silently.
    if (data == null) {
      SpatialLog.error("data is null");
      return;
    } else if (closed) {
      return;
    }
    int length = data.length;
    long writeSize = (long) length * bytesPerSample;
    // With a limit set, writes past it are dropped, and a write that crosses it is cut to whole
    // samples: with a limit of 1000 bytes, 996 written and 16-bit data, 4 samples give 4 bytes, so
    // 2 samples are written.
    if (dataLimit >= 0 && bytesWritten >= dataLimit) {
      SpatialLog.warn(TAG, "Data size has already reached its limit. "
          + "Ignore " + writeSize + " bytes data");
      return;
    } else if (dataLimit >= 0 && dataLimit - bytesWritten < writeSize) {
      SpatialLog.warn(TAG, "Data exceeds the limit. Try to write "
          + writeSize + " bytes but actually write "
          + (dataLimit - bytesWritten) + " bytes");
      writeSize = dataLimit - bytesWritten;
      length = (int) (writeSize / bytesPerSample);
    }
    switch (encoding) {
    case ENCODING_PCM_FLOAT: {
      // ByteBuffer buffer should have no limit here
      int samplesPerIteration = buffer.capacity() / Float.BYTES;
      // 4096 / 4 = 1024 floats per chunk.
      int processed = 0;
      while (processed < length) {
        int blockLength = Math.min(length - processed, samplesPerIteration);
        buffer.clear();
        buffer.asFloatBuffer().put(data, processed, blockLength);
        // The float view does not move the byte buffer's position, so the limit marks the bytes to
        // write.
        buffer.limit(blockLength * Float.BYTES);
        ChannelUtilsKt.writeFully(channel, buffer);
        processed += blockLength;
      }
    }
      break;
    case ENCODING_PCM_16BIT:
      buffer.clear();
      // Samples are packed into the buffer and flushed every 2048 samples (4096 bytes).
      for (int i = 0; i < length; i++) {
        short sample = app.pitch.PcmConverter.toPcm16(data[i]);
        buffer.putShort(sample);
        // If buffer is full, write it to the channel.
        if (!buffer.hasRemaining()) {
          buffer.flip();
          ChannelUtilsKt.writeFully(channel, buffer);
          buffer.clear();
        }
      }
      // After the loop, write any remaining bytes in the buffer.
      buffer.flip();
      if (buffer.hasRemaining()) {
        ChannelUtilsKt.writeFully(channel, buffer);
      }
      break;
    default:
      throw new IllegalStateException(
          "Encoding " + encoding + " is not supported");
    }
    bytesWritten += writeSize;
    // Sizes are rewritten after every call, so the header matches the data written so far.
    updateSizeFields();
  }

  @Override
  public void close() throws IOException {
    // Repeated close is a no-op; the size fields are already current.
    if (closed) {
      return;
    }
    channel.close();
    closed = true;
  }

  /**
   * Sets the size limit of sample data. If written data size exceeds this limit,
   * sample data won't be written to the end of the specified wav file any more.
   */
  @SuppressWarnings("unused")
  public final void setDurationLimit(long millis) {
    // byteRate is in bytes per second, so rate × millis / 1000 is a byte count, rounded down to
    // whole frames: at 264600 B/s with a block of 6, 7 ms gives 1852, cut to 1848.
    final long byteCount = TimeUnit.MILLISECONDS.toSeconds(
        byteRate * millis);
    // Ensure the precise duration time so the resulting file won't be broken.
    dataLimit = (byteCount % blockAlign != 0)
        ? (byteCount / blockAlign) * blockAlign
        : byteCount;
  }

  public final void updateSizeFields() {
    // Write the total data size.
    // (bytesWritten + headerSize) is the full file size.
    // At the end, the riffSize must be (full file size - 8).
    long riffSize = bytesWritten + headerSize - Integer.BYTES * 2;
    buffer.clear();
    // The cast keeps the low 32 bits, which is the unsigned field value for sizes up to 2^32 − 1.
    buffer.putInt((int) riffSize);
    buffer.flip();
    ChannelUtilsKt.writeFullyAt(
        channel,
        buffer,
        riffSizeOffset);

    // Write the updated data chunk size.
    buffer.clear();
    buffer.putInt((int) bytesWritten);
    buffer.flip();
    ChannelUtilsKt.writeFullyAt(
        channel,
        buffer,
        dataSizeOffset);
  }

  public static final class Companion {
    public Companion() {}
  }

  public static final Companion Companion = new Companion();
  public static final String TAG = WavFileWriter.class.getSimpleName();
}
