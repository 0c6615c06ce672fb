/*
 * Seeks inside a FLAC stream that has no seek table by letting Media3's BinarySearchSeeker bisect
 * the byte range, while TimestampSearcher reports the sample numbers of the frames found near each
 * probe position. The base class turns the target time into a sample number with
 * FlacStreamMetadata.getSampleNumber and compares it with what searchForTimestamp returns.
 * searchForTimestamp calls findNextFrame twice, with a skip between the calls, and the shared
 * frameInfo holder carries each matched header's sample number back out.
 */
package flac;

import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.FlacFrameReader;
import androidx.media3.extractor.FlacStreamMetadata;

import java.io.IOException;

public final class FlacBinarySearchSeeker extends BinarySearchSeeker {

  public FlacBinarySearchSeeker(
      FlacStreamMetadata streamInfo,
      int firstFramePosition,
      long inputLength,
      long inputDataEndPosition) {
    // The search runs in sample numbers, from floor 0 to ceiling totalSamples; the approximate
    // frame size and a minimum search range of at least 6 bytes are given in bytes.
    super(
        streamInfo::getSampleNumber,
        new TimestampSearcher(streamInfo, firstFramePosition),
        streamInfo.getDurationUs(),
        /* floorTimePosition= */ 0,
        streamInfo.totalSamples,
        inputLength,
        inputDataEndPosition,
        streamInfo.getApproxBytesPerFrame(),
        /* minimumSearchRange= */ Math.max(6, streamInfo.minFrameSize));
  }

  public static final class TimestampSearcher implements BinarySearchSeeker.TimestampSeeker {

    public final FlacStreamMetadata streamInfo;
    public final int firstFramePosition;

    public final FlacFrameReader.SampleNumberHolder frameInfo;

    public TimestampSearcher(FlacStreamMetadata streamInfo, int firstFramePosition) {
      this.streamInfo = streamInfo;
      this.firstFramePosition = firstFramePosition;
      frameInfo = new FlacFrameReader.SampleNumberHolder();
    }

    @Override
    public BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetSampleIndex)
        throws IOException {
      long startPosition = input.getPosition();
      long firstSampleIndex = findNextFrame(input);
      long firstFramePosition = input.getPeekPosition();
      // Skipping at least one minimal frame moves past the first header, so the second scan finds
      // the following frame instead of matching the same one again.
      input.skip(Math.max(6, streamInfo.minFrameSize));
      long secondSampleIndex = findNextFrame(input);
      long secondFramePosition = input.getPeekPosition();

      // Example with frames starting at samples 4096 and 8192: a target of 5000 lies in the first
      // frame, so its position is returned; a target of 9000 is underestimated and reported with
      // the second frame; a target of 1000 is overestimated and reported with the scan's start
      // position.
      if (firstSampleIndex <= targetSampleIndex && secondSampleIndex > targetSampleIndex) {
        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(firstFramePosition);
      } else if (secondSampleIndex <= targetSampleIndex) {
        return BinarySearchSeeker.TimestampSearchResult.underestimatedResult(secondSampleIndex, secondFramePosition);
      } else {
        return BinarySearchSeeker.TimestampSearchResult.overestimatedResult(firstSampleIndex, startPosition);
      }
    }

    public final long findNextFrame(ExtractorInput input) throws IOException {
      // Bytes are consumed one at a time while more than 6 bytes remain past the peek position and
      // the header check at that point fails.
      while (input.getPeekPosition() < input.getLength() - 6
          && !FlacFrameReader.checkFrameHeaderFromPeek(input, streamInfo, firstFramePosition, frameInfo)) {
        // Skip byte and continue search.
        input.skip(1);
      }
      if (input.getPeekPosition() < input.getLength() - 6) {
        return frameInfo.sampleNumber;
      } else {
        // End of input reached.
        input.skip((int) (input.getLength() - input.getPeekPosition()));
        return streamInfo.totalSamples;
      }
    }
  }
}
