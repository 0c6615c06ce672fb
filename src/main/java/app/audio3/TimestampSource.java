package app.audio3;

import android.media.AudioTimestamp;

/**
 * Supplies an audio timestamp.
 */
public interface TimestampSource {
    AudioTimestamp getTimestamp();

    /**
     * Declares no members.
     */
    interface Marker {
    }
}
