/*
 * Mutable holder of a media source and track groups; reset clears both to null.
 */
package app.media.player;

import e0.m_2;
import S.o_2;

public final class PlayerState {
    public o_2 trackGroups;
    public m_2 mediaSource;

    public void reset() {
        mediaSource = null;
        trackGroups = null;
    }
}
