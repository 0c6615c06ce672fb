/*
 * Reads a FLAC stream for Media3 as a state machine: read() runs one header step per call
 * (optional ID3 tag, a peek of the first 42 bytes, stream marker, metadata blocks, seek map) and
 * then repeatedly runs readFrames. readFrames fills a 32768-byte window from the input, passes
 * bytes to the single track as it goes, and uses findFrameTimestamp to spot the next frame header.
 * When a header is found, the completed frame is committed with a timestamp computed from its
 * first sample number. The header steps set streamInfo, trackOutput and firstFrameOffset, which
 * the frame steps depend on.
 */
package flac;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.FlacFrameReader;
import androidx.media3.extractor.FlacMetadataReader;
import androidx.media3.extractor.FlacSeekTableSeekMap;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;

/** Facilitates the extraction of data from the FLAC container format. */
public final class FlacExtractor implements Extractor {

  /** Factory for {@link FlacExtractor} instances. */
  public static final ExtractorsFactory FACTORY = () -> new Extractor[] {new FlacExtractor()};

  /** Parser state. */
  private static final int STATE_READ_ID3_METADATA = 0;

  /**
   * read() moves through these in numeric order, with each handler setting the next state; only
   * seek() to position 0 returns to the first.
   */
  private static final int STATE_READ_STREAM_INFO_BUFFER = 1;
  private static final int STATE_SKIP_ID3_METADATA = 2;
  private static final int STATE_READ_STREAM_INFO = 3;
  private static final int STATE_END_HEADERS = 4;
  private static final int STATE_GET_FRAME_START = 5;

  /** Whether ID3 metadata is skipped instead of parsed. */
  public final boolean disableId3;

  /**
   * Holds the first 42 bytes after any ID3 tag, peeked without being consumed and later handed to
   * getFormat.
   */
  public final byte[] streamInfoBuffer;
  public final FlacFrameReader.SampleNumberHolder frameInfo;
  /**
   * Window over the input: position marks the first byte not yet sent to the track, and limit
   * marks the end of the bytes read so far.
   */
  public final ParsableByteArray dataBuffer;

  public ExtractorOutput extractorOutput;

  public TrackOutput trackOutput;
  public FlacBinarySearchSeeker seeker;
  public FlacStreamMetadata streamInfo;
  public Metadata id3Metadata;
  /**
   * Set to max(minFrameSize, 6). readFrames skips this much of each frame before looking for the
   * next header, and the end-of-input scan stops this far before the limit.
   */
  public int maxFrameSize;

  public int state;
  /**
   * First sample number of the frame being assembled; -1 makes readFrames read it from the input
   * after a seek.
   */
  public long frameSampleNumber;

  public int firstFrameOffset;
  /**
   * Counts the bytes of the current frame already passed to trackOutput, which become the sample
   * size in outputFrame.
   */
  public int bytesWritten;

  public FlacExtractor() {
    this(0);
  }

  public FlacExtractor(int flags) {
    streamInfoBuffer = new byte[42];
    dataBuffer = new ParsableByteArray(new byte[32768], 0);
    // Only bit 1 of flags is read.
    disableId3 = (flags & 1) != 0;
    frameInfo = new FlacFrameReader.SampleNumberHolder();
    state = STATE_READ_ID3_METADATA;
  }

  @Override
  public void release() {
    // Do nothing.
  }

  @Override
  public void seek(long position, long timeUs) {
    // A seek to the start parses the headers again from the ID3 step; other positions keep the
    // parsed headers and, when a binary-search seeker exists, give it the target time.
    if (position == 0) {
      state = STATE_READ_ID3_METADATA;
    } else {
      if (seeker != null) {
        seeker.setSeekTargetUs(timeUs);
      }
    }
    // A nonzero time leaves the frame's sample number unknown (-1), so readFrames reads it from
    // the next frame; buffered bytes and the partial frame count are dropped.
    frameSampleNumber = timeUs != 0 ? -1 : 0;
    bytesWritten = 0;
    dataBuffer.reset(0);
  }

  @Override
  public void init(ExtractorOutput output) {
    extractorOutput = output;
    // Declares one track with id 0 and type 1, Media3's audio track type; endTracks follows
    // because no other track is declared.
    trackOutput = output.track(0, 1);

    output.endTracks();
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    // A return of 0 asks for another read call, and -1 (from readFrames) signals end of input;
    // while a seek is pending, the result comes from the seeker.
    switch (state) {
      case STATE_READ_ID3_METADATA:
        readId3Metadata(input);
        return 0;
      case STATE_READ_STREAM_INFO_BUFFER:
        readStreamInfoBuffer(input);
        return 0;
      case STATE_SKIP_ID3_METADATA:
        skipMetadata(input);
        return 0;
      case STATE_READ_STREAM_INFO:
        readStreamInfo(input);
        return 0;
      case STATE_END_HEADERS:
        outputSeekMap(input);
        return 0;
      case STATE_GET_FRAME_START:
        return readFrames(input, seekPosition);
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    // The ID3 tag is skipped without parsing so that the stream-marker check looks at the bytes
    // after it.
    FlacMetadataReader.peekId3Metadata(input, /* parseData= */ false);
    return FlacMetadataReader.checkAndPeekStreamMarker(input);
  }

  /**
   * Finds the first valid frame sample number after {@code buffer.position}.
   *
   * <p>When this method returns, the {@code buffer} position is set to the start of the frame if a
   * frame was found; otherwise, the {@code buffer} position is set to the limit.
   *
   * @param buffer The buffer to parser.
   * @param canUseEntireBuffer If {@code true}, continues the search up to {@link #maxFrameSize}
   *     bytes before the limit; otherwise, leaves the last 16 bytes not used to search.
   * @return The first valid frame sample number after {@code buffer.position}. Returns {@code -1}
   *     if a frame wasn't found.
   */
  public final long findFrameTimestamp(ParsableByteArray buffer, boolean canUseEntireBuffer) {
    Assertions.checkNotNull(streamInfo);

    int offset = buffer.getPosition();
    // Example: with position 0 and limit 100, offsets 0 to 84 are tested; with no match and
    // canUseEntireBuffer false, position becomes 85, so the last 15 bytes stay for a later call,
    // when more data may complete a header.
    while (offset <= buffer.limit() - 16) {
      buffer.setPosition(offset);
      if (FlacFrameReader.checkAndReadFrameHeader(buffer, streamInfo, firstFrameOffset, frameInfo)) {
        buffer.setPosition(offset);
        return frameInfo.sampleNumber;
      }

      offset++;
    }

    // The tail is scanned only at end of input; a header check near the limit may read past the
    // data, and that exception counts as no match.
    if (canUseEntireBuffer) {
      while (offset <= buffer.limit() - maxFrameSize) {
        buffer.setPosition(offset);

        boolean isFrameStart = false;

        try {
          isFrameStart =
              FlacFrameReader.checkAndReadFrameHeader(buffer, streamInfo, firstFrameOffset, frameInfo);
        } catch (IndexOutOfBoundsException e) {
          // frame start not found in buffer
        }
        if (buffer.getPosition() <= buffer.limit() && isFrameStart ) {
          buffer.setPosition(offset);
          return frameInfo.sampleNumber;
        }

        offset++;
      }
      // No further header means the rest of the buffer belongs to the current frame.
      buffer.setPosition(buffer.limit());
    } else {
      buffer.setPosition(offset);
    }

    return -1;
  }

  public final void outputSeekMap(ExtractorInput input) throws IOException {
    // This value is set before createSeekMap runs because the binary-search seeker receives it,
    // and findFrameTimestamp uses it for its header checks.
    firstFrameOffset = FlacMetadataReader.getFrameStartMarker(input);
    Util.castNonNull(extractorOutput)
        .seekMap(createSeekMap(input.getPosition(), input.getLength()));
    state = STATE_GET_FRAME_START;
  }

  public final SeekMap createSeekMap(long inputPosition, long inputLength) {
    Assertions.checkNotNull(streamInfo);
    // Preference order: a non-empty seek table, then binary search when the input length is known
    // and the total sample count is positive, else an unseekable map carrying only the duration.
    if (streamInfo.seekTable != null && streamInfo.seekTable.pointOffsets.length > 0) {
      return new FlacSeekTableSeekMap(streamInfo, inputPosition);
    } else if (inputLength != -1 && streamInfo.totalSamples > 0) {
      this.seeker =
          new FlacBinarySearchSeeker(streamInfo, firstFrameOffset, inputPosition, inputLength);
      return this.seeker.getSeekMap();
    } else {
      return new SeekMap.Unseekable(streamInfo.getDurationUs());
    }
  }

  public final void readId3Metadata(ExtractorInput input) throws IOException {
    id3Metadata = FlacMetadataReader.readId3Metadata(input, !disableId3);
    state = STATE_READ_STREAM_INFO_BUFFER;
  }

  public final void readStreamInfoBuffer(ExtractorInput input) throws IOException {
    input.peekFully(streamInfoBuffer, /* offset= */ 0, streamInfoBuffer.length);
    input.resetPeekPosition();
    state = STATE_SKIP_ID3_METADATA;
  }

  public final void skipMetadata(ExtractorInput input) throws IOException {
    FlacMetadataReader.readStreamMarker(input);
    state = STATE_READ_STREAM_INFO;
  }

  public final void readStreamInfo(ExtractorInput input) throws IOException {
    boolean isLastBlock = false;

    // The holder starts from the current streamInfo, which is null on the first pass, and each
    // block read may replace it, so streamInfo is refreshed after every block until one is flagged
    // as last.
    FlacMetadataReader.FlacStreamMetadataHolder streamInfoBuilder = new FlacMetadataReader.FlacStreamMetadataHolder(streamInfo);
    while (!isLastBlock) {
      isLastBlock = FlacMetadataReader.readMetadataBlock(input, streamInfoBuilder);
      streamInfo = Util.castNonNull(streamInfoBuilder.flacStreamMetadata);
    }
    Assertions.checkNotNull(streamInfo);

    maxFrameSize = Math.max(streamInfo.minFrameSize, 6);

    Format format = streamInfo.getFormat(streamInfoBuffer, id3Metadata);
    // The MIME type is forced to audio/flac on the format derived from the headers.
    Util.castNonNull(trackOutput).format(format.buildUpon().setSampleMimeType("audio/flac").build());
    Util.castNonNull(trackOutput).durationUs(streamInfo.getDurationUs());

    state = STATE_END_HEADERS;
  }

  public final int readFrames(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    Assertions.checkNotNull(trackOutput);
    Assertions.checkNotNull(streamInfo);

    // While a seek is pending, the seeker drives the input and may return a seek request.
    if (seeker != null && seeker.isSeeking()) {
      return seeker.handlePendingSeek(input, seekPosition);
    }
    if (frameSampleNumber == -1) {
      frameSampleNumber = FlacFrameReader.getFirstSampleNumber(input, streamInfo);
      return 0;
    }

    int currentLimit = dataBuffer.limit();
    boolean foundEndOfInput = false;
    // The window refills until it holds 32768 bytes; reaching end of input with no unsent bytes
    // left commits the final frame and ends extraction.
    if (currentLimit < 32768) {
      int bytesRead = input.read(dataBuffer.getData(), currentLimit, 32768 - currentLimit);
      foundEndOfInput = bytesRead == -1;
      if (!foundEndOfInput) {
        dataBuffer.setLimit(currentLimit + bytesRead);
      } else if (dataBuffer.bytesLeft() == 0) {
        outputFrame();
        return -1;
      }
    }

    int pendingBytes = dataBuffer.getPosition();
    // Skipping past the first maxFrameSize bytes of a frame keeps the search from matching the
    // frame's own header again; for example, with bytesWritten 0 and maxFrameSize 6, the scan
    // starts 6 bytes in.
    if(bytesWritten < maxFrameSize) {
      dataBuffer.skipBytes(Math.min(maxFrameSize - bytesWritten, dataBuffer.bytesLeft()));
    }

    long nextFrameSampleNumber = findFrameTimestamp(dataBuffer, /* canUseEntireBuffer= */ foundEndOfInput);
    // Everything between the old position and the point where the search stopped belongs to the
    // current frame, so the position is rewound and those bytes go to the track.
    int frameSize = dataBuffer.getPosition() - pendingBytes;
    dataBuffer.setPosition(pendingBytes);
    trackOutput.sampleData(dataBuffer, frameSize);
    bytesWritten += frameSize;

    // A found header closes the current frame: it is committed with the bytes counted so far, and
    // the next frame starts at the found sample number.
    if (nextFrameSampleNumber != -1) {
      outputFrame();
      bytesWritten = 0;
      frameSampleNumber = nextFrameSampleNumber;
    }

    int remaining = dataBuffer.getData().length - dataBuffer.limit();
    // When fewer than 16 unread bytes remain and fewer than 16 bytes of space are free, the unread
    // bytes move to the front so the next read has room.
    if (dataBuffer.bytesLeft() < 16 && remaining < 16) {
      int bytesLeft = dataBuffer.bytesLeft();
      System.arraycopy(
          dataBuffer.getData(),
          dataBuffer.getPosition(),
          dataBuffer.getData(),
          0,
          bytesLeft);
      dataBuffer.setPosition(0);
      dataBuffer.setLimit(bytesLeft);
    }
    return 0;
  }

  public final void outputFrame() {
    // Example: sample 88200 at 44100 Hz gives 2000000 us. Flag 1 marks a key frame, and offset 0
    // ends the sample at the last byte written.
    long timeUs = (frameSampleNumber * 1000000L) / Util.castNonNull(streamInfo).sampleRate;
    Util.castNonNull(trackOutput).sampleMetadata(timeUs, 1, bytesWritten, 0,
            /* cryptoData= */ null);
  }

}
