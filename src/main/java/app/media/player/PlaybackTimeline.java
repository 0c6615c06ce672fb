/*
 * Playback timeline contract that holds PlaybackParameters and a duration; isLive is false unless
 * an implementation overrides it.
 */
package app.media.player;

import androidx.media3.common.PlaybackParameters;

public interface PlaybackTimeline {
    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    default boolean isLive() {
        return false;
    }

    long getDurationUs();
}
