package app.audio.wav;

import com.draratro.spatialsound.iamfencoder.IamfEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import app.pitch.SpatialLog;

import lombok.SneakyThrows;

/**
 * Wraps a configured IamfEncoder and keeps one reusable direct buffer for the PCM passed to it;
 * nothing here is synchronized.
 */
public final class IamfEncoderWrapper {
  public static final String TAG = "m";
  public final IamfEncoder encoder;
  /**
   * Grows on demand and is never shrunk; null until the first encode.
   */
  public ByteBuffer pcmBuffer;

  public IamfEncoderWrapper(IamfEncoder encoder) {
    this.encoder = encoder;
  }

  /**
   * Create an instance of {@link IamfEncoderWrapper}.IamfEncoderWrapper But ensure that IamfEncoder
   * is correctly configured by using specified creation method.
   * @return instance of {@link IamfEncoderWrapper}. Null is returned if failed to create {@link
   *     IamfEncoder}.
   */
  public static IamfEncoderWrapper create() {
    IamfEncoder iamfEncoder = new IamfEncoder();
    IamfEncoder.EncoderResult result =
        iamfEncoder.configure(IamfConfigText.getConfigText());
    if (result.getCode() != IamfEncoder.EncoderError.OK) {
      SpatialLog.error(TAG, "IamfEncoder configuration failed: " + result.getMessage());
      return null;
    }
    return new IamfEncoderWrapper(iamfEncoder);
  }

  /**
   * Encode audio data.
   * @param data A float array of PCM data to encode
   * @param length Length of the region [In samples] to be processed within data
   * @return OBU data, or null if encoding failed
   * @throws IndexOutOfBoundsException If length is negative or exceeds data array size
   */
  public ByteBuffer encode(float[] data, int length) {
    if (length < 0 || length > data.length) {
      throw new IndexOutOfBoundsException("PCM length out of range: length=" + length
          + ", arrayLength=" + data.length);
    }
    // Setup an direct NIO buffer to store PCM in native memory.
    final int byteCount = length * Float.BYTES; // Float.BYTES = 4
    if (pcmBuffer == null || pcmBuffer.capacity() < byteCount) {
      pcmBuffer = ByteBuffer.allocateDirect(byteCount);
      // Little-endian to match LPCM_LITTLE_ENDIAN in the configuration text.
      pcmBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }
    pcmBuffer.clear();
    // The limit hides bytes left over from an earlier, larger call; 1536 floats give 6144 bytes.
    pcmBuffer.limit(byteCount);
    // The view takes the buffer's byte order and does not move its position, so pcmBuffer still
    // spans 0 to byteCount.
    FloatBuffer floatView = pcmBuffer.asFloatBuffer();
    floatView.put(data, 0, length);

    IamfEncoder.EncoderResult result =
        encoder.encode(pcmBuffer);
    if (result.getCode() != IamfEncoder.EncoderError.OK) {
      SpatialLog.error(TAG, "Encode failed: " + result.getMessage());
      return null;
    }
    return result.getObuData();
  }

  /**
   * Encode remaining audio data.
   * @return remaining OBU data, or null if encoding failed
   */
  public ByteBuffer encodeRemaining() {
    IamfEncoder.EncoderResult result = encoder.encodeRemaining();
    if (result.getCode() != IamfEncoder.EncoderError.OK) {
      SpatialLog.error(TAG, "EncodeRemaining failed: " + result.getMessage());
      return null;
    }
    ByteBuffer obuData = result.getObuData();
    // Empty rather than null, so null means only failure.
    return obuData != null ? obuData : ByteBuffer.allocate(0);
  }

  /**
   * Reads whole descriptor OBUs.
   * @return coded descriptor OBUs, or null if failed to get them.
   */
  public ByteBuffer readDescriptors() {
    IamfEncoder.EncoderResult descriptorsResult = encoder.getDescriptorObus();
    if (descriptorsResult.getCode() != IamfEncoder.EncoderError.OK) {
      SpatialLog.error(TAG, "getDescriptorObus: " + descriptorsResult.getMessage());
      return null;
    }
    return descriptorsResult.getObuData();
  }

  /**
   * Writes payload.
   * @param output The FileChannel to write payload.
   * @param descriptors Descriptor OBUs to write onto the file channel.
   * @param tempFilePath Temporary file path pointed by the payload data.
   * @param additionalPayload Data written after the payload.
   * @throws IOException If failed to write the file.
   */
  @SneakyThrows
  public void writeFileWithPayload(FileChannel output,
      ByteBuffer descriptors, Path tempFilePath, ByteBuffer additionalPayload) {
    // Output order is descriptors, then the whole temp file, then additionalPayload; a write may
    // be partial, so each loops until drained. IOException escapes undeclared through
    // @SneakyThrows.
    while (descriptors.hasRemaining()) {
      output.write(descriptors);
    }
    try (FileChannel in = FileChannel.open(tempFilePath)) {
      long size = in.size();
      long pos = 0;
      // transferTo may move fewer bytes than asked, so it resumes from the returned count.
      while (pos < size) {
        pos += in.transferTo(pos, size - pos, output);
      }
    }
    while (additionalPayload.hasRemaining()) {
      output.write(additionalPayload);
    }
  }
}
