/*
 * Holds one take's data: its id, its audio source, the start and end trim arrays, the mute flag,
 * the gain and the start position on the track. getFile and isSourceManaged pass the call to the
 * source, so they throw NullPointerException when the source is null. The trim setters keep the
 * arrays they are given instead of copying them.
 */
package app.audio2;

import java.io.File;
import java.util.Arrays;

public final class AudioTake {
    public final int takeId;
    public AudioSource source;
    public long[] startTrimmedTimes;
    public long[] endTrimmedTimes;
    public boolean isMuted;
    public float gain = 1.0f;
    public long startTrackMs;

    public AudioTake(AudioSource source) {
        // Gives the take id 0.
        this(0, source);
    }

    public AudioTake(int takeId, AudioSource source) {
        this.takeId = takeId;
        this.source = source;
    }

    public long[] getEndTrimmedTimes() {
        return endTrimmedTimes;
    }

    public File getFile() {
        return source.getFile();
    }

    public float getGain() {
        return gain;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public long getStartTrackMs() {
        return startTrackMs;
    }

    public long[] getStartTrimmedTimes() {
        return startTrimmedTimes;
    }

    public int getTakeId() {
        return takeId;
    }

    public boolean isSourceManaged() {
        return source.isManaged();
    }

    public void setSource(AudioSource source) {
        this.source = source;
    }

    public void setEndTrimmedTimes(long[] endTrimmedTimes) {
        this.endTrimmedTimes = endTrimmedTimes;
    }

    public void setMuted(boolean muted) {
        this.isMuted = muted;
    }

    public void setStartTrackMs(long startTrackMs) {
        this.startTrackMs = startTrackMs;
    }

    public void setStartTrimmedTimes(long[] startTrimmedTimes) {
        this.startTrimmedTimes = startTrimmedTimes;
    }

    @Override
    public String toString() {
        // The labels keep the m-prefixed names, and the source is printed through its own
        // toString.
        return "AudioTake{" +
                "mTakeId=" + takeId +
                ", mFile='" + source + '\'' +
                ", mIsMuted=" + isMuted +
                ", mGain=" + gain +
                ", mStartTrackMs=" + startTrackMs +
                ", mStartTrimmedTimeList=" + Arrays.toString(startTrimmedTimes) +
                ", mEndTrimmedTimeList=" + Arrays.toString(endTrimmedTimes) +
                '}';
    }
}
