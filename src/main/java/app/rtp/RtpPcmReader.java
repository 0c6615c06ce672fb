/*
 * Hands each RTP payload in full to the track output obtained in createTracks, so createTracks
 * must run before consume. Each payload is tagged with a microsecond time from RtpTimestamps,
 * computed relative to the stored first RTP timestamp and the start position.
 */
package app.rtp;

import F1.o_2;

import V.B_2;
import V.O_2;
import V.s_2;

import flac2.V_2;

import l0.d_2;
import l0.g_2;

/** Parses PCM data from RTP packets. */
public final class RtpPcmReader implements RtpPayloadReader {

  public final g_2 format;
  public V_2 output;
  public long startTimeUs;
  public long startPosition;
  /**
   * This stays -1 until the first consume, so the first packet skips the sequence check. seek does
   * not reset it.
   */
  public int lastSequenceNumber;

  public RtpPcmReader(g_2 format) {
    this.format = format;
    // Unset timestamp and sequence number.
    startTimeUs = -9223372036854775807L;
    startPosition = 0;
    lastSequenceNumber = -1;
  }

  // RtpPayloadReader implementation

  @Override
  public void seek(long nextRtpTimestamp, long timeUs) {
    startTimeUs = nextRtpTimestamp;
    startPosition = timeUs;
  }

  @Override
  public void consume(B_2 data, long nextRtpTimestamp, int sequenceNumber, boolean rtpMarker) {
    o_2.q(output);

    if (lastSequenceNumber != -1) {
      int expectedSequenceNumber = d_2.b(lastSequenceNumber);
      // A mismatch does not stop processing, and the payload is still handed to output below.
      if (sequenceNumber != expectedSequenceNumber) {
        s_2.h("RtpPcmReader",
            O_2.G("Received RTP packet with unexpected sequence number. Expected: %d;"
                    + " received: %d.",
                expectedSequenceNumber, sequenceNumber));
      }
    }

    // format.b serves as the clock rate. Example: with format.b at 8000 and a timestamp 16000
    // above startTimeUs, timeUs is startPosition plus 2,000,000.
    long timeUs =
        RtpTimestamps.toAbsoluteTimestamp(
            startPosition, /* timestamp= */ nextRtpTimestamp, startTimeUs, format.b);
    int sampleSize = data.a();
    output.f(data, sampleSize);
    output.d(timeUs, 1, sampleSize, 0, null);
    lastSequenceNumber = sequenceNumber;
  }

  @Override
  public void createTracks(x0.s_2 extractorOutput, int trackId) {
    output = extractorOutput.e(trackId, 1);
    output.c(format.c);
  }

  @Override
  public void onReceivingFirstPacket(long nextRtpTimestamp, int sequenceNumber) {
    startTimeUs = nextRtpTimestamp;
  }
}
