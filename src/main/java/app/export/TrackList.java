package app.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a sequential list of {@link MediaTrack} segments.
 *
 * Tracks are chained in order: each track's startOffset begins where the
 * previous track ends. When tracks are inserted, removed, or
 * trimmed, subsequent tracks are re-linked automatically.
 *
 * All mutation methods re-chain offsets from the change point so the caller
 * never needs to track cumulative durations.
 */
public final class TrackList {
    private final List<MediaTrack> tracks = new ArrayList<>();

    /**
     * Re-links offsets starting from {@code fromIndex} inclusive.
     */
    private void relinkFrom(int fromIndex) {
        // Index 0 has no predecessor and starts at 0. An index at or past the end is ignored,
        // such as after removing the last track.
        if (fromIndex < 0 || fromIndex >= tracks.size()) return;
        for (int i = fromIndex; i < tracks.size(); i++) {
            tracks.get(i).chainAfter(getTrack(i - 1));
        }
    }

    /**
     * Inserts a track at the given index.
     * Re-chains all subsequent tracks.
     */
    public void insertTrack(MediaTrack track, int index) {
        tracks.add(index, track);
        // Relinks the inserted track and every track after it.
        relinkFrom(index);
    }

    /**
     * Removes the track at the given index.
     * Re-chains all subsequent tracks.
     */
    public void removeTrack(int index) {
        tracks.remove(index);
        // After removal, the next track sits at index and chains after index - 1.
        relinkFrom(index);
    }

    /**
     * Updates the crop window for track at the given index.
     */
    public void setTrackWindow(int index, long windowStart, long windowEnd) {
        MediaTrack track = tracks.get(index);
        track.setWindow(windowStart, windowEnd);
        // The track's own start is unchanged, so relinking starts with the track after it.
        relinkFrom(index + 1);
    }

    /**
     * Find the exact track number that hits the specified global position
     */
    public int findTrackIndexAt(long globalPosition) {
        // Sums window lengths instead of reading offsets. For example, with windows 3000 and 2000,
        // position 2999 gives 0, 3000 gives 1, and 9000 is clamped to 1. An empty list returns -1.
        long accumulated = 0;
        for (int i = 0; i < tracks.size(); i++) {
            accumulated += tracks.get(i).getWindowLength();
            if (globalPosition < accumulated) {
                return i;
            }
        }
        return tracks.size() - 1;
    }

    /**
     * Finds the track index by the track ID.
     *
     * @return Track index, or -1 if not found
     */
    public int indexOfTrackId(int trackId) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getTrackId() == trackId) {
                return i;
            }
        }
        return -1;
    }

    /** Checks if a specified track ID exists in this list */
    public boolean containsTrackId(int trackId) {
        for (MediaTrack track : tracks) {
            if (track.getTrackId() == trackId) {
                return true;
            }
        }
        return false;
    }

    /** Returns expected track duration. */
    public long getTrackDuration(int index) {
        // Returns the full nominal length, not the trimmed window. An out-of-range index throws,
        // unlike getTrack, which returns null.
        return tracks.get(index).getTotalDuration();
    }

    public MediaTrack getTrack(int index) {
        return (index >= 0 && index < tracks.size()) ? tracks.get(index) : null;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isEmpty() {
        return tracks.isEmpty();
    }

    public boolean isPastEnd(int index) {
        return index >= tracks.size();
    }

    /** Clears all tracks from the list */
    public void clear() {
        tracks.clear();
    }

    /** Returns a snapshot copy of the tracks. */
    public List<MediaTrack> copyTracks() {
        // The list is new but holds the same MediaTrack objects, so later window changes show up
        // in the copy's elements.
        return new ArrayList<>(tracks);
    }

}
