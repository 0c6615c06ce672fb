/*
 * Holds the parameters of a FLAC stream-info block, either read bit by bit from a byte array or
 * passed in directly, and derives sample-rate and bit-depth codes from them. Instances never
 * change. The with methods return copies with a new seek table or metadata. mergeInitData joins
 * the stored metadata with new entries, and both the with methods and createFormat use it.
 * Duration, a frame-size estimate and the time-to-sample conversion are computed from the stored
 * fields.
 */
package flac2;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.VorbisUtil;

import java.util.Collections;
import java.util.List;

/**
 * FLAC stream info.
 */
public final class FlacStreamInfo {

  /** Seek table. */
  public static class SeekTable {

    public final long[] offsets;

    public final long[] timesUs;

    /** Constructor */
    public SeekTable(long[] offsets, long[] timesUs) {
      // Both arrays are kept as given, not copied, so later writes by the caller show through
      // here.
      this.offsets = offsets;
      this.timesUs = timesUs;
    }
  }

  /** min */
  public final int minBlockSize;
  /** max */
  public final int maxBlockSize;
  /** min */
  public final int minFrameSize;
  /** max */
  public final int maxFrameSize;
  /** Sample rate */
  public final int sampleRate;
  /** Sample rate code */
  public final int sampleRateCode;
  /** channels */
  public final int channels;
  /** Bits per sample */
  public final int bitsPerSample;
  /** Bits per sample code */
  public final int bitsPerSampleCode;
  /** total samples */
  public final long totalSamples;
  /** Seek table */
  public final SeekTable seekTable;
  /** Metadata */
  public final Metadata drmInitData;

  /**
   * Constructor
   *
   * @param streamInfoData streamInfo
   * @param streamInfoDataPosition position
   */
  public FlacStreamInfo(byte[] streamInfoData, int streamInfoDataPosition) {
    // Fields are read in a fixed order: 16+16+24+24+20+3+5+36 bits, 144 bits or 18 bytes in all,
    // starting at byte streamInfoDataPosition.
    ParsableBitArray scratch = new ParsableBitArray(streamInfoData);
    scratch.skipBits(streamInfoDataPosition * 8);
    this.minBlockSize = scratch.readBits(16);
    this.maxBlockSize = scratch.readBits(16);
    this.minFrameSize = scratch.readBits(24);
    this.maxFrameSize = scratch.readBits(24);
    this.sampleRate = scratch.readBits(20);
    this.sampleRateCode = sampleRateToCode(sampleRate);
    // Channel count is stored minus one in 3 bits, giving 1 to 8; bit depth likewise gives 1 to
    // 32.
    this.channels = scratch.readBits(3) + 1;
    this.bitsPerSample = scratch.readBits(5) + 1;
    this.bitsPerSampleCode = bitsPerSampleToCode(bitsPerSample);
    // 36 bits do not fit in an int, hence the long read.
    this.totalSamples = scratch.readBitsToLong(36);
    // This constructor never sets a seek table or metadata; withSeekTable and the init-data
    // methods add them to copies.
    this.seekTable = null;
    this.drmInitData = null;
  }

  /** Constructor */
  public FlacStreamInfo(
      int minBlockSize,
      int maxBlockSize,
      int minFrameSize,
      int maxFrameSize,
      int sampleRate,
      int channels,
      int bitsPerSample,
      long totalSamples,
      SeekTable seekTable,
      Metadata drmInitData) {
    this.minBlockSize = minBlockSize;
    this.maxBlockSize = maxBlockSize;
    this.minFrameSize = minFrameSize;
    this.maxFrameSize = maxFrameSize;
    this.sampleRate = sampleRate;
    // Codes are always recomputed from the values, so an unlisted rate or depth yields -1 here
    // too.
    this.sampleRateCode = sampleRateToCode(sampleRate);
    this.channels = channels;
    this.bitsPerSample = bitsPerSample;
    this.bitsPerSampleCode = bitsPerSampleToCode(bitsPerSample);
    this.totalSamples = totalSamples;
    this.seekTable = seekTable;
    this.drmInitData = drmInitData;
  }

  /**
   * Maps a bit depth to its code, for example 16 to 0x04; any depth not listed, such as 14, gives
   * -1.
   */
  public static int bitsPerSampleToCode(int bitsPerSample) {
    switch (bitsPerSample) {
      case 8:
        return 0x01;
      case 12:
        return 0x02;
      case 16:
        return 0x04;
      case 20:
        return 0x05;
      case 24:
        return 0x06;
      case 32:
        return 0x07;
      default:
        return -1;
    }
  }

  /**
   * Maps a sample rate to its code, for example 44100 to 0x09; a rate not listed, such as 11025,
   * gives -1.
   */
  public static int sampleRateToCode(int sampleRate) {
    switch (sampleRate) {
      case 88200:
        return 0x01;
      case 176400:
        return 0x02;
      case 192000:
        return 0x03;
      case 8000:
        return 0x04;
      case 16000:
        return 0x05;
      case 22050:
        return 0x06;
      case 24000:
        return 0x07;
      case 32000:
        return 0x08;
      case 44100:
        return 0x09;
      case 48000:
        return 0x0A;
      case 96000:
        return 0x0B;
      default:
        return -1;
    }
  }

  /** Copy with metadata built from the given entries merged in. */
  public FlacStreamInfo withInitData(List<Metadata.Entry> metadataEntries) {
    // The given entries become the appended part; the existing metadata entries stay first.
    Metadata metadata = new Metadata(metadataEntries);
    metadata = mergeInitData(metadata);
    return new FlacStreamInfo(
        minBlockSize,
        maxBlockSize,
        minFrameSize,
        maxFrameSize,
        sampleRate,
        channels,
        bitsPerSample,
        totalSamples,
        seekTable,
        metadata);
  }

  /** Copy with the specified seek table included */
  public FlacStreamInfo withSeekTable(SeekTable seekTable) {
    return new FlacStreamInfo(
        minBlockSize,
        maxBlockSize,
        minFrameSize,
        maxFrameSize,
        sampleRate,
        channels,
        bitsPerSample,
        totalSamples,
        seekTable,
        drmInitData);
  }

  /** Copy with metadata parsed from the given list merged in. */
  public FlacStreamInfo withInitDataList(List<String> comments) {
    Metadata metadata = VorbisUtil.parseVorbisComments(comments);
    metadata = mergeInitData(metadata);
    return new FlacStreamInfo(
        minBlockSize,
        maxBlockSize,
        minFrameSize,
        maxFrameSize,
        sampleRate,
        channels,
        bitsPerSample,
        totalSamples,
        seekTable,
        metadata);
  }

  /** Returns an approximation of the FLAC frame byte size. */
  public long getApproxFrameBytes() {
    long approxFrameBytes;
    long extraBytes;

    // Known frame sizes give their midpoint plus 1, for example min 1000 and max 3000 give 2001.
    if (maxFrameSize > 0) {
      // average of max and min frame size
      approxFrameBytes = ((long) maxFrameSize + minFrameSize) / 2;
      extraBytes = 1L;
    } else {
      // Without frame sizes, one block of raw PCM plus 64 is used: block sizes 4096/4096, 2
      // channels and 16 bits give 4096*2*16/8+64 = 16448. Unequal or zero block sizes fall back to
      // 4096.
      long blockSize = minBlockSize == maxBlockSize && minBlockSize > 0 ? minBlockSize : 4096L;
      approxFrameBytes = blockSize * channels * bitsPerSample / 8;
      extraBytes = 64L;
    }

    return approxFrameBytes + extraBytes;
  }

  /** duration */
  public long getDurationUs() {
    // -9223372036854775807L marks an unknown duration
    return totalSamples == 0 ? -9223372036854775807L : (totalSamples * 1000000L) / sampleRate;
  }

  /**
   * Create Format for FLAC audio
   *
   * @param streamInfoData streamInfo
   * @param metadata metadata to merge in
   */
  public Format createFormat(byte[] streamInfoData, Metadata metadata) {
    // The caller's array is changed in place, and that same array becomes the format's
    // initialization data.
    streamInfoData[4] = (byte) 0x80; // set the high bit of byte 4
    // An unknown maximum frame size (zero) is passed on as -1.
    int maxInputSize = maxFrameSize <= 0 ? -1 : maxFrameSize;
    Metadata mergedMetadata = mergeInitData(metadata);
    return new Format.Builder()
        .setSampleMimeType("audio/flac")
        .setMaxInputSize(maxInputSize)
        .setChannelCount(channels)
        .setSampleRate(sampleRate)
        .setPcmEncoding(Util.getPcmEncoding(bitsPerSample))
        .setInitializationData(Collections.singletonList(streamInfoData))
        .setMetadata(mergedMetadata)
        .build();
  }

  /** Creates merged metadata */
  public Metadata mergeInitData(Metadata metadata) {
    // With no stored metadata the argument is returned as is. Otherwise the stored entries come
    // first, followed by the argument's entries.
    return drmInitData == null ? metadata : drmInitData.copyWithAppendedEntriesFrom(metadata);
  }

  /**
   * Returns the flac sample index for the specified time.
   *
   * @param timeUs timeUs
   * @return index
   */
  public long timeUsToSampleIndex(long timeUs) {
    // Scales microseconds to samples and clamps to the range 0 to totalSamples-1; at 44100 Hz,
    // 1,500,000 us gives 66150.
    return Util.constrainValue(timeUs * sampleRate / 1000000L, 0L, totalSamples - 1L);
  }
}
