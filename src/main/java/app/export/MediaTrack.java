package app.export;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Represents a single video clip file in the clip list.
 * Holds the track's position in the sequential offset chain and nominal duration.
 * Each clip in the list corresponds to one MediaTrack.
 */
public final class MediaTrack {
    private final int trackId;
    private final Path filePath;
    private final long totalDuration;

    /** Start offset in global time (accumulated from previous tracks). */
    private long startOffset = 0;

    // --- Time window (crop) ---
    private long windowStart;
    private long windowEnd;

    public MediaTrack(int trackId, Path filePath, long totalDuration) {
        // Checks the file system at construction; a missing path or a directory throws.
        if (!Files.isRegularFile(filePath)) {
            throw new IllegalArgumentException("Invalid filePath: " + filePath);
        }
        this.trackId = trackId;
        this.filePath = filePath;
        this.totalDuration = totalDuration;
        this.windowStart = 0;
        // The default window covers the whole track, so the window length starts equal to
        // totalDuration.
        this.windowEnd = totalDuration;
    }

    public int getTrackId() {
        return trackId;
    }

    public Path getFilePath() {
        return filePath;
    }

    /** Nominal full-length duration of this track. */
    public long getTotalDuration() {
        return totalDuration;
    }

    public long getStartOffset() {
        return startOffset;
    }

    /**
     * This is the end in global time. For example, startOffset 5000 with window 2000..7000 gives
     * 10000.
     */
    public long getEndOffset() {
        return startOffset + getWindowLength();
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    /** Play duration of the time-window picked subclip (trim). */
    public long getWindowLength() {
        return windowEnd - windowStart;
    }

    /**
     * Chains this track's start offset to begin at the end of {@code previous}, or at 0 when null.
     */
    public void chainAfter(MediaTrack previous) {
        // Only this track's offset changes. Later tracks need their own chainAfter, which
        // TrackList.relinkFrom performs.
        this.startOffset = previous == null ? 0 : previous.getEndOffset();
    }

    /**
     * Sets the play start and end as crop
     */
    public void setWindow(long windowStart, long windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

}
