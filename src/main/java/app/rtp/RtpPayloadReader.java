package app.rtp;

import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;

/** Extracts samples from the payload of RTP packets into a track output. */
public interface RtpPayloadReader {

  /**
   * Notifies the reader the stream should start at the given position and/or be synchronized with
   * the RTP timestamp to start from.
   */
  void seek(long nextRtpTimestamp, long timeUs);

  /**
   * Consumes a potentially fragmented payload.
   *
   * @param data The sequence of data chunks associated to an RTP packet.
   * @param nextRtpTimestamp The timestamp of the RTP packet, excluding the offset according to the
   *     sequence number of the first packet of the stream.
   * @param sequenceNumber The sequence number of the RTP packet.
   * @param rtpMarker The RTP marker bit for this packet.
   * @throws ParserException If the Media Stream frames cannot be parsed from the packets.
   */
  void consume(ParsableByteArray data, long nextRtpTimestamp, int sequenceNumber, boolean rtpMarker)
      throws ParserException;

  /**
   * Creates the track output for this reader.
   *
   * @param extractorOutput The output in which the track is created.
   * @param trackId The id of the track to create.
   */
  void createTracks(ExtractorOutput extractorOutput, int trackId);

  /**
   * Notifies the reader of the the {@code rtpTimestamp} and {@code sequenceNumber} of the first
   * packet after initialization.
   */
  void onReceivingFirstPacket(long rtpTimestamp, int sequenceNumber);
}
