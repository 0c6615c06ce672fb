package app.media.player;

import S.y_2;

public interface PlaybackTimeline {
    void setPlaybackParameters(y_2 playbackParameters);

    y_2 getPlaybackParameters();

    /**
     * Reports not live unless an implementation overrides it.
     */
    default boolean isLive() {
        return false;
    }

    long getDurationUs();
}
