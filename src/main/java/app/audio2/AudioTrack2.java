/*
 * Stores a track's mix settings (mute, solo, gain, reverb, trim, band and channel indexes)
 * together with its list of takes. The take-level setters find a take by id through findTake and
 * do nothing when no take has that id; setTake is the only one that adds a take when the id is
 * missing. The takes list is a CopyOnWriteArrayList, so the stream and loop readers here work on a
 * snapshot while other threads change it.
 */
package app.audio2;

import app.audio.format.Strength;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A track that holds a list of takes.
 */
public final class AudioTrack2 {
    public final int trackId;
    /**
     * getTakes hands out this live list and not a copy, so changes a caller makes show up in the
     * track.
     */
    public final List<AudioTake> takes = new CopyOnWriteArrayList<>();
    public boolean hasOwnFile;
    public boolean isMuted;
    public boolean isSoloed = false;
    public int priority;
    public int order;
    public float gain = 1.0f;
    public long startTrackMs;
    public long[] startTrimmedTimeList;
    public long[] endTrimmedTimeList;
    public float reverbSend;
    public Strength reverbLevel = Strength.STRONG;
    public int trimStart;
    public int trimEnd;
    public int channelIndex;
    public int bandIndex;
    public boolean reverbEnabled = false;

    /**
     * A null source gives a track with hasOwnFile false and no takes. A non-null source sets
     * hasOwnFile true and adds a take with id 0.
     */
    public AudioTrack2(int trackId, ImportedSource audioSource) {
        this.trackId = trackId;
        this.hasOwnFile = audioSource != null;
        if (audioSource != null) {
            this.takes.add(new AudioTake(audioSource));
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setHasOwnFile(boolean hasOwnFile) {
        this.hasOwnFile = hasOwnFile;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    public void setSoloed(boolean isSoloed) {
        this.isSoloed = isSoloed;
    }

    public void setTakeMuted(int takeId, boolean isMuted) {
        final AudioTake no = findTake(takeId);
        if (no != null) {
            no.setMuted(isMuted);
        }
    }


    public void setBandIndex(int bandIndex) {
        this.bandIndex = bandIndex;
    }

    public void setTrim(int start, int end) {
        this.trimStart = start;
        this.trimEnd = end;
    }

    public void setReverbSend(float send) {
        this.reverbSend = send;
    }

    public void setReverbLevel(Strength level) {
        this.reverbLevel = level;
    }

    /**
     * The int position is widened to long to match AudioTake.
     */
    public void setTakeStartTrackMs(int takeId, int startTrackMs) {
        final AudioTake no = findTake(takeId);
        if (no != null) {
            no.setStartTrackMs(startTrackMs);
        }
    }

    public void setStartTrackMs(long startTrackMs) {
        this.startTrackMs = startTrackMs;
    }

    public void setStartTrimmedTimes(long[] startTrimmedTimeList) {
        this.startTrimmedTimeList = startTrimmedTimeList;
    }

    /**
     * Both int arrays are copied into new long arrays; a null array throws NullPointerException
     * from Arrays.stream before anything is stored.
     */
    public void setTakeTrimmedTimes(int takeId, int[] startTrimmedTimeList, int[] endTrimmedTimeList) {
        final AudioTake no = findTake(takeId);
        if (no != null) {
            no.setStartTrimmedTimes(Arrays.stream(startTrimmedTimeList).asLongStream().toArray());
            no.setEndTrimmedTimes(Arrays.stream(endTrimmedTimeList).asLongStream().toArray());
        }
    }

    /**
     * Replaces the source of an existing take, and otherwise appends a new take with that id, so
     * calling it twice with the same id never creates a duplicate.
     */
    public void setTake(int takeId, SourceTarget source) {
        final AudioTake no = findTake(takeId);
        if (no == null) {
            this.takes.add(new AudioTake(takeId, source));
        } else {
            no.setSource(source);
        }
    }

    public void clearTakes() {
        this.takes.clear();
    }

    /**
     * Scans in list order and returns the first take whose id matches, so a duplicate id resolves
     * to the earliest take; returns null when none matches.
     */
    public final AudioTake findTake(int takeId) {
        for (final Object take : takes) {
            if (((AudioTake) take).getTakeId() == takeId) {
                return (AudioTake) take;
            }
        }
        return null;
    }

    public List<AudioTake> getTakes() {
        return takes;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public long[] getEndTrimmedTimes() {
        return endTrimmedTimeList;
    }

    public int getPriority() {
        return priority;
    }

    public int getOrder() {
        return order;
    }

    public float getGain() {
        return gain;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public int getTrimEnd() {
        return trimEnd;
    }

    public int getBandIndex() {
        return bandIndex;
    }

    public int getTrimStart() {
        return trimStart;
    }

    public float getReverbSend() {
        return reverbSend;
    }

    public Strength getReverbLevel() {
        return reverbLevel;
    }

    public long[] getStartTrimmedTimes() {
        return startTrimmedTimeList;
    }

    public int getTrackId() {
        return trackId;
    }

    public boolean hasOwnFile() {
        return hasOwnFile;
    }

    public boolean isReverbEnabled() {
        return reverbEnabled;
    }

    @Override
    public String toString() {
        return "AudioTrack{" +
                "mTrackId=" + trackId +
                ", mHasOwnFile=" + hasOwnFile +
                ", mIsMuted=" + isMuted +
                ", mGain=" + gain +
                ", mReverbSend=" + reverbSend +
                ", mStartTrackMs=" + startTrackMs +
                ", mStartTrimmedTimeList=" + Arrays.toString(startTrimmedTimeList) +
                ", mEndTrimmedTimeList=" + Arrays.toString(endTrimmedTimeList) +
                ", mAudioTakes=" + takes +
                '}';
    }


    public boolean isSoloed() {
        return isSoloed;
    }

    /**
     * An empty take list gives true, because allMatch holds for no elements.
     */
    public boolean allTakesManaged() {
        return takes.stream().allMatch((Predicate<AudioTake>) AudioTake::isSourceManaged);
    }

    public void removeTake(int takeId) {
        // Removes every take with this id, not only the first one.
        takes.removeIf((Predicate<AudioTake>) take -> take.getTakeId() == takeId);
    }

    public void setReverbEnabled(boolean reverbEnabled) {
        this.reverbEnabled = reverbEnabled;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public void setEndTrimmedTimes(long[] endTrimmedTimeList) {
        this.endTrimmedTimeList = endTrimmedTimeList;
    }

}
