package app.rtp;

import androidx.media3.common.util.Util;

/** A utility class to convert between RTP and Media Stream timestamps. */
public abstract class RtpTimestamps {

  /**
   * @param streamOffsetUs The timestamp at which stream playback should start, in microseconds.
   * @param timestamp The RTP timestamp.
   * @param firstTimestamp The first timestamp the RTP packet, in the same units as {@code
   *     timestamp}.
   * @param clockRate The RTP clock rate in Hz.
   * @return The corresponding timestamp in microseconds.
   */
  public static long toAbsoluteTimestamp(
      long streamOffsetUs, long timestamp, long firstTimestamp, int clockRate) {
    // Only the low 32 bits of the difference are used.
    return streamOffsetUs
        + Util.scaleLargeTimestamp((timestamp - firstTimestamp) & 0xffffffffL, 1000000L, clockRate);
  }
}
