/*
 * Immutable set of three live-playback values (minimum offset, target offset and maximum playback
 * speed), made only through Builder. buildUpon seeds a new Builder with an instance's values so a
 * changed copy can be built. equals and hashCode both use all three fields.
 */
package app.media.player;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.Objects;

public final class LiveConfiguration {


  public static final class Builder {

    private long minOffsetUs;

    private long targetOffsetUs;

    private float maxPlaybackSpeed;

    // -9223372036854775807L and -3.4028235E38F mark a value as unset.
    public Builder() {
      minOffsetUs = -9223372036854775807L;
      targetOffsetUs = -9223372036854775807L;
      maxPlaybackSpeed = -3.4028235E38F;
    }

    private Builder(LiveConfiguration liveConfiguration) {
      minOffsetUs = liveConfiguration.minOffsetUs;
      targetOffsetUs = liveConfiguration.targetOffsetUs;
      maxPlaybackSpeed = liveConfiguration.maxPlaybackSpeed;
    }

    public Builder setMinOffsetUs(long minOffsetUs) {
      // Only zero, positive values or the unset marker pass true to checkArgument. For example, -1 passes
      // false.
      checkArgument(minOffsetUs >= 0 || minOffsetUs == -9223372036854775807L);
      this.minOffsetUs = minOffsetUs;
      return this;
    }

    public Builder setTargetOffsetUs(long targetOffsetUs) {
      // Unlike the other two setters, this one has no check, so any long value, negative ones
      // included, is stored.
      this.targetOffsetUs = targetOffsetUs;
      return this;
    }

    public Builder setMaxPlaybackSpeed(float maxPlaybackSpeed) {
      // checkArgument throws IllegalArgumentException on false. So 0 or -1.5 is rejected, while
      // 1.25 or the unset marker passes. NaN is also rejected, since both comparisons are false
      // for it.
      checkArgument(maxPlaybackSpeed > 0 || maxPlaybackSpeed == -3.4028235E38F);
      this.maxPlaybackSpeed = maxPlaybackSpeed;
      return this;
    }


    public LiveConfiguration build() {
      return new LiveConfiguration(this);
    }
  }

  private LiveConfiguration(Builder builder) {
    targetOffsetUs = builder.targetOffsetUs;
    maxPlaybackSpeed = builder.maxPlaybackSpeed;
    minOffsetUs = builder.minOffsetUs;
  }


  public Builder buildUpon() {
    return new Builder(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LiveConfiguration)) {
      return false;
    }
    LiveConfiguration that = (LiveConfiguration) o;
    // maxPlaybackSpeed is compared with ==, which holds up because the builder never stores NaN.
    return targetOffsetUs == that.targetOffsetUs
        && maxPlaybackSpeed == that.maxPlaybackSpeed
        && minOffsetUs == that.minOffsetUs;
  }

  @Override
  public int hashCode() {
    return Objects.hash(targetOffsetUs, maxPlaybackSpeed, minOffsetUs);
  }


  public final long targetOffsetUs;

  public final float maxPlaybackSpeed;

  public final long minOffsetUs;
}
