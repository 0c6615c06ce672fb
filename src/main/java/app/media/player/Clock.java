/*
 * Playback clock contract: start, read or seek a microsecond position, add listeners and compute a
 * rate.
 */
package app.media.player;

import S.r_2;

public interface Clock {
    void start();

    long getPositionUs();

    void seekTo(long positionUs);

    void addListener(r_2.g_2 listener);

    float computeRate(long mediaClockPositionUs, long sampleTimeUs);
}
