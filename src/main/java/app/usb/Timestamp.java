package app.usb;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.concurrent.TimeUnit;

import app.audio.format.SampleRate;

/** Timestamp.
 *
 */
public final class Timestamp  {
	

		public final long frame;

		public final Instant instant;
		
		  /**
		   * Constructs a new instance.
		   *
		   * @param instant  the instant at which the frame was observed
		   * @param frame  the frame index from the start of the session
		   */
		  public Timestamp(Instant instant, long frame) {
		    this.frame = frame;
		    this.instant = instant;
		  }
		  

		  /**
		   * Gets an advanced copy of the session timestamp, observed now.
		   *
		   * @param frames  the number of frames to advance the timestamp by
		   * @return the new timestamp, moved forwards by {@code frames}
		   */
		  public final Timestamp advance(long frames) {
			 // The clock is read at each call, so two advances of the same timestamp get different
			 // instants.
			 Instant now = Instant.now();

		    return advanceAt(frames, now);
		  }


 		  /**
 		   * Gets an advanced copy of the session timestamp, using an explicit time source
 		   *
 		   * @param frames  the number of frames to advance the timestamp by
 		   * @param newInstant  explicit instant at which the timestamp was observed
 		   * @return the new timestamp, moved forwards by {@code frames}
 		   */

		  public final Timestamp advanceAt(long frames, Instant newInstant) {
		    // The frame sum is unchecked: negative frames move the index backwards.
		    return new Timestamp(newInstant, this.frame + frames);
		  }

		  /**
		   * Gets the elapsed time since the given temporal
		   *
		   * @param temporal  the prior point in time to use for calculating the elapsed time
		   * @return the duration of time between the given temporal and this timestamp
		   */

		   public final Duration durationSince(Temporal temporal) {
		   	// Positive when temporal is earlier than this instant, negative when later. Throws if
		   	// temporal cannot supply seconds and nanos.
		   	return Duration.between(temporal, this.instant);
		  }

		  /**
		   * Gets a duration for the frame index (frame in nanoseconds divided by the sample rate)
		   *
		   * @param sampleRate  The rate of samples
		   * @return the duration of time since the start of the session frame (indexed at 0)
		   */
		  public final Duration toDuration(SampleRate sampleRate) {
			 // Multiplies up to nanoseconds before dividing, so integer division keeps sub-second
			 // precision. At 48000 Hz, frame 48000 gives 1 s and frame 1 gives 20833 ns. A zero
			 // rate throws ArithmeticException. toNanos saturates at Long.MAX_VALUE for very large
			 // frames.
			 Duration duration = Duration.ofNanos(TimeUnit.SECONDS.toNanos(this.frame) / sampleRate.getHertz());
		    return duration;
		  }
		  
		  @Override
		  public String toString() {
		    return "Timestamp{" + "frame=" + frame + ", time=" + this.instant.atZone(ZoneId.systemDefault());
		  }
		  
		  public static final Factory FACTORY = new Factory();

		  /**
		   * Gets a {@link Timestamp} for the given frame at the current instant.
		   */
		  public static Timestamp ofFrame(long frame) {
			  return FACTORY.create(frame);

		  }

		  /**
		   * Factory for creating instances of {@link Timestamp} for a frame at the current instant.
		   *
		   */
		  public static final class Factory {

			  public Factory() {

			  }

			  public final Timestamp create(long frame) {
				  // Each create reads the clock anew; the factory itself holds no state.
				  Timestamp timestamp = new Timestamp(Instant.now(), frame);
				  return timestamp;
		  
			  } }

}
